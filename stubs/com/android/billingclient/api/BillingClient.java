// Stand-in for Play Billing's BillingClient, which is not served to this build. It is a store that
// answers UNPAID: it connects, a purchases query finds nothing owned, and a purchase flow ends with
// USER_CANCELED. Answers come on the main looper, like the real client's. The one way to make it
// answer paid is the test hook setOwnedForTest(productId), which only tests call (and reset with
// null); then a query finds that product owned and a purchase flow for it ends OK.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** The product that the stand-in reports as owned; null (never set by the app) is unpaid. */
    private static String ownedForTest;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test hook: makes every stand-in client answer that productId is owned, or with null, that
     * nothing is owned again. Only tests call it.
     */
    public static void setOwnedForTest(String productId) {
        ownedForTest = productId;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    /**
     * productType is ignored, so the owned product is reported for any type asked. Play Billing's
     * query returns only purchases of the requested type.
     */
    public void queryPurchasesAsync(String productType, final PurchasesResponseListener responseListener) {
        final BillingResult result = result(BillingResponseCode.OK);
        final List<Purchase> purchases = new ArrayList<>();
        if (ownedForTest != null) {
            purchases.add(new Purchase(ownedForTest, Purchase.PurchaseState.PURCHASED));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /**
     * Starts a purchase flow. The flow's end goes to the PurchasesUpdatedListener: USER_CANCELED
     * unless a test has set the product as owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.getProductId();
        final boolean owned = ownedForTest != null && ownedForTest.equals(productId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (owned) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                            Collections.singletonList(new Purchase(productId, Purchase.PurchaseState.PURCHASED)));
                } else {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds with no listener and without enablePendingPurchases, whereas Play Billing's
         * build() throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
