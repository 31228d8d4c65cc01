/*
 * Stand-in for Google Mobile Ads' AdListener (not served here): the ad view's load callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
