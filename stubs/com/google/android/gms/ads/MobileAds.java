/*
 * Stand-in for Google Mobile Ads' MobileAds (not served here): initialising only records the app id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "initialized for " + applicationId);
    }
}
