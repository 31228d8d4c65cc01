/*
 * Shows the help_text string in a padded text view inside a scroll view, so text longer than the
 * screen can be scrolled.
 */
package org.quavedex.wheeler;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows how to use the calculator.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.help_text);
        text.setPadding(32, 32, 32, 32);
        // A ScrollView takes one direct child, and the help text view is that child.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
