/*
 * Initializes the Mobile Ads SDK once per process, before any activity requests an ad.
 */
package org.quavedex.wheeler;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

/**
 * Main class for Wheeler application.
 */
public class WheelerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
	}
}
