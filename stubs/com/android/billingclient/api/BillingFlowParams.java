/*
 * Stand-in for Play Billing's BillingFlowParams (not served here): the product and its type.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String type;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
