// Stand-in for Play Billing's BillingFlowParams, which is not served to this build: names the
// product that a purchase flow of the stand-in BillingClient is for.
package com.android.billingclient.api;

public final class BillingFlowParams {

    private final String productId;

    private BillingFlowParams(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;

        /**
         * Takes a bare product id, unlike Play Billing, whose builder takes ProductDetailsParams
         * from a product details query.
         */
        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(productId);
        }
    }
}
