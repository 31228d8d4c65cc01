/*
 * Shows a dialog asking whether to rate the app. The positive button opens the store listing and
 * the negative button only dismisses it, and each choice logs its own analytics event.
 */
package org.quavedex.wheeler;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Dialog asking the user to rate this app in Google Play.
 */
public class RateDialogFragment extends android.support.v4.app.DialogFragment {

    private FirebaseAnalytics analytics;
    /**
     * Tries the market: scheme first and falls back to the web store page when no app handles it.
     * If neither can open, the exception is reported to Firebase Crash instead of being thrown.
     */
    private void openPlayStore() {
        analytics.logEvent("rate_app_yes", null);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getActivity().getPackageName())));

        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));

            } catch (ActivityNotFoundException ee) {
                FirebaseCrash.report(ee);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final android.support.v4.app.FragmentActivity activity = getActivity();
        // Set here, before either button can call openPlayStore or log an event.
        analytics = FirebaseAnalytics.getInstance(activity);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        return builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_request, null))
                    .setTitle(R.string.rate_request_title)
                    .setNegativeButton(R.string.rate_request_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logEvent("rate_app_no", null);
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.rate_request_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStore();
                            dialog.dismiss();
                        }
                    }).create();
    }
}
