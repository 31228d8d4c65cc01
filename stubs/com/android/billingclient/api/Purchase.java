/*
 * Stand-in for Play Billing's Purchase (not served here): the signed purchase JSON, its
 * signature, and the product id read from the JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Unlike Play Billing's Purchase, only the product id is read from the JSON; there is no purchase
 * token, order id or state.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = new JSONObject(originalJson).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
