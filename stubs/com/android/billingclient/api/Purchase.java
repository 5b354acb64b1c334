// Stand-in for Play Billing's Purchase, which is not served to this build: the products of one
// purchase and its state. Only the stand-in BillingClient makes them, and only after a test has
// set its owned-product hook.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final int purchaseState;

    /**
     * Made from one product id, unlike Play Billing's Purchase, which is parsed from purchase JSON
     * and a signature.
     */
    Purchase(String productId, int purchaseState) {
        this.products = Collections.singletonList(productId);
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
