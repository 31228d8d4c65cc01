/*
 * Stand-in for Play Billing's BillingClient (not served here). No store is reached and the user
 * has paid for nothing: setup succeeds, no purchases are owned, and a purchase flow ends
 * unpurchased. Only a test's own call to setOwnedPurchases hands it purchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int USER_CANCELED = 1;
        int OK = 0;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static List<Purchase> ownedPurchases = Collections.emptyList();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the purchases the user owns from now on.
     */
    public static void setOwnedPurchases(List<Purchase> purchases) {
        ownedPurchases = new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers on the main thread after the caller returns, as a store connection would.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * skuType is ignored here, so every owned purchase comes back; the real client returns only
     * that type's purchases.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedPurchases));
    }

    /**
     * Nothing can be bought here: every flow ends as if the user cancelled it.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, unlike the real builder, which throws
         * IllegalArgumentException when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
