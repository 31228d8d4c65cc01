/*
 * Stand-in for Play Billing's BillingFlowParams (not served here): the stand-in's purchase flow
 * ends unpurchased whatever it asks for, so nothing of it is kept.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
