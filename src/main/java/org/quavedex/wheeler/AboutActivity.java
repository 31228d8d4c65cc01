/*
 * Builds one padded text view from the about_text string, filled with the app name and the
 * installed version name, and makes it the whole screen without any layout resource.
 */
package org.quavedex.wheeler;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty when the package lookup fails, so the text still shows, only without a
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        TextView text = new TextView(this);
        text.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        text.setPadding(32, 32, 32, 32);
        setContentView(text);
    }
}
