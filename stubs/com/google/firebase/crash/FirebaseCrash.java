/*
 * Stand-in for Firebase Crash reporting (not served here): reports go to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
