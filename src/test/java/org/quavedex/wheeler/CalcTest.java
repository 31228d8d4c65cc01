/*
 * Exercises the calculator tab through real clicks on MainActivity. It covers the tab setup, the
 * results dialog and its warnings, the rating prompt, clear, new, the unsaved mark in the title
 * and sharing. fillExample types one complete symmetric wheel, and calculate clicks the button and
 * runs the looper. Results are read from the dialog that ResultsDialog shows. Spoke count and
 * crossings stay at their defaults, 32 and 3, as the share text confirms.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The calculator, run from MainActivity as the app builds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalcTest extends AppTest {

    private void type(int id, String text) {
        type(main, id, text);
    }

    /**
     * Same flange diameter and distance on both sides and no offset, so both sides come out equal
     * at 292.14 mm.
     */
    private void fillExample() {
        type(R.id.calcErd, "600");
        type(R.id.calcOld, "100");
        type(R.id.calcFlangeDiamLeft, "50");
        type(R.id.calcFlangeDiamRight, "50");
        type(R.id.calcFlangeDistanceLeft, "15");
        type(R.id.calcFlangeDistanceRight, "15");
        type(R.id.calcSpokeHole, "2.6");
    }

    /**
     * Clicks the button, then runs the looper so the dialog or snackbar it posts is present.
     */
    private void calculate() {
        main.findViewById(R.id.doCalc).performClick();
        idle();
    }

    private AlertDialog resultsDialog() {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ResultsDialog.class.getSimpleName());
        // Null when no results dialog has been shown, which tests use to check that a warning held
        // it back.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String snackbar() {
        return snackbar(main);
    }

    @Test
    public void startShowsTheThreeTabsUnderTheAppName() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Wheelset", pager.getAdapter().getPageTitle(0));
        assertEquals("Note", pager.getAdapter().getPageTitle(1));
        assertEquals("Photo", pager.getAdapter().getPageTitle(2));
        // Three children means every page is created at start, not only the current page and its
        // neighbour.
        assertEquals(3, pager.getChildCount());
        assertTrue(main.findViewById(R.id.pager_title_tripe).isShown());
        assertTrue(main.findViewById(R.id.calcErd).isShown());
        assertEquals("Wheeler", title());
    }

    @Test
    public void calculateShowsBothSidesExactAndRounded() {
        fillExample();
        calculate();
        AlertDialog dialog = resultsDialog();
        assertNotNull(dialog);
        assertEquals("292.14", text(dialog.getWindow().getDecorView(), R.id.leftExactValue));
        // The rounded field shows 292.14 as 292.
        assertEquals("292", text(dialog.getWindow().getDecorView(), R.id.leftRoundedValue));
        assertEquals("292.14", text(dialog.getWindow().getDecorView(), R.id.rightExactValue));
        assertEquals("292", text(dialog.getWindow().getDecorView(), R.id.rightRoundedValue));
    }

    @Test
    public void calculateMessages() {
        // With every field empty the calculator stops at the data-not-enough snackbar.
        calculate();
        assertEquals(main.getString(R.string.msg_data_not_enough), snackbar());
        assertNull(resultsDialog());

        // an offset with the right flange distance unset: only the left side, after Continue
        fillExample();
        type(R.id.calcOffset, "2");
        type(R.id.calcFlangeDistanceRight, "");
        calculate();
        assertEquals(main.getString(R.string.msg_set_both_distances), snackbar());
        assertNull(resultsDialog());
        snackbarAction(main);
        View results = resultsDialog().getWindow().getDecorView();
        assertEquals("292.14", text(results, R.id.leftExactValue));
        assertEquals("", text(results, R.id.rightExactValue));
        // The results are closed first, so the next calculate opens a fresh dialog.
        resultsDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // an offset with equal distances
        type(R.id.calcFlangeDistanceRight, "15");
        calculate();
        // With the offset still 2, equal flange distances give a different warning, and its action
        // again leads on to the results.
        assertEquals(main.getString(R.string.msg_both_distances_equal), snackbar());
        snackbarAction(main);
        assertNotNull(resultsDialog());
    }

    @Test
    public void fifteenthCloseAsksForRatingAndOpensTheStore() {
        // With this set, startActivity throws for any intent that resolves to no activity, so only
        // the web intent registered below can start.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=org.quavedex.wheeler"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web uri gets a handler; nothing is registered for any other view intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);

        fillExample();
        for (int close = 1; close <= 15; close++) {
            // Checked before each calculation: the prompt must not appear after any of the first
            // fourteen closes.
            assertNull(main.getSupportFragmentManager().findFragmentByTag("RateDialogFragment"));
            calculate();
            // Each close counts through the negative button. After the fifteenth close the rating
            // dialog is expected.
            resultsDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        DialogFragment rate = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("RateDialogFragment");
        assertNotNull(rate);
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // market:// has no app here, so the web page opens
        Intent started = shadowOf(main).getNextStartedActivity();
        // Compared by data uri, so the check holds whichever component the started intent names.
        assertEquals(web.getData(), started.getData());
    }

    @Test
    public void clearEmptiesTheCalculatorAndTheNote() {
        fillExample();
        ((Spinner) main.findViewById(R.id.calcNumberSpokes)).setSelection(2);
        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals("", ((EditText) main.findViewById(R.id.calcErd)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.calcSpokeHole)).getText().toString());
        // Clear returns the spoke spinner to position 4 whatever it was set to; here it had been
        // set to 2.
        assertEquals(4, ((Spinner) main.findViewById(R.id.calcNumberSpokes)).getSelectedItemPosition());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // The Note tab is shown first so its description field exists, and clear then empties it
        // too.
        type(R.id.description, "Rear wheel");
        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals("", ((EditText) main.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void titleMarksUnsavedChanges() {
        assertEquals("Wheeler", title());
        type(R.id.calcErd, "600");
        assertEquals("*Wheeler", title());
        // Emptying the only changed field removes the star, so the mark follows the inputs rather
        // than any edit.
        type(R.id.calcErd, "");
        assertEquals("Wheeler", title());
        ((Spinner) main.findViewById(R.id.calcIntersectionsLeft)).setSelection(1);
        // A spinner selection reaches its listener through the looper, so the title is read only
        // after idle.
        idle();
        assertEquals("*Wheeler", title());
    }

    @Test
    public void newWheelsetClearsAllTabs() {
        fillExample();
        type(R.id.description, "Rear wheel");
        // The subtitle is set directly, to check that New removes it along with the inputs.
        main.setSubtitle("Old wheel");
        shadowOf(main).clickMenuItem(R.id.action_new);
        idle();
        assertEquals("", ((EditText) main.findViewById(R.id.calcErd)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.description)).getText().toString());
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals("Wheeler", title());
        // -1 is the id of an unsaved wheelset, the same value SaveWheelsetDialog treats as new.
        assertEquals(-1, main.getWheelsetId());
    }

    @Test
    public void shareSendsInputsAndResults() {
        shadowOf(main).clickMenuItem(R.id.action_share);
        idle();
        // While no app handles plain-text sends, sharing only shows this message.
        assertEquals(main.getString(R.string.msg_app_not_available), snackbar());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        // The type must be text/plain for this handler to match the send intent that sharing
        // builds.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        fillExample();
        shadowOf(main).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, and the send intent travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Rim ERD: 600.0 mm"));
        assertTrue(text, text.contains("Flange distance (left/right): 15.0 mm/15.0 mm"));
        assertTrue(text, text.contains("Number of spokes: 32"));
        assertTrue(text, text.contains("Crossings (left/right): 3/3"));
        assertTrue(text, text.contains("Spoke length (left/right): 292.14 mm/292.14 mm"));
        assertTrue(text, text.contains("Rounded spoke length (left/right): 292 mm/292 mm"));
        // Java string concatenation writes a null value as "null", so this catches any field left
        // unset in the text.
        assertFalse(text, text.contains("null"));
    }
}
