/*
 * Base for the UI tests. Before each test it starts MainActivity, waits past the delayed first
 * refresh and runs the main looper, leaving main and controller ready. The static helpers drive
 * views, snackbars and the looper. The instance helpers open the drawer, mount storage, read the
 * saved gid and run the save dialog. Work done on background threads is awaited by polling with
 * waitFor.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.quavedex.wheeler.data.WheelerContract;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts MainActivity as the app builds it and drives it as a user would.
 */
abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startMain() throws Exception {
        // A throwaway start first: in a cold JVM the real start would outlast the 200 ms before
        // the first refresh, which would then take the saved state before the tabs exist.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // setup() runs create, start, resume and the first layout, so all views exist when the
        // test body begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the first refresh of the saved state comes 200 ms after the start
        Thread.sleep(300);
        // Runs what was posted during the sleep, including the first refresh that has come due by
        // then.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper up to now, so the work that clicks post takes
        // effect before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background loaders, tasks and query handlers finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times 10 ms apart, about 3 seconds in all. Each poll runs the looper so
        // results posted back from background threads get delivered. The assert after the loop
        // makes one last check and fails with a message.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String snackbar(Activity activity) {
        TextView view = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Returns null when no snackbar is showing, so tests can assert that none appeared.
        return view == null ? null : view.getText().toString();
    }

    static void snackbarAction(Activity activity) {
        // Clicks the snackbar's action button, e.g. Continue, and runs what it posts.
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    /** Mounts the app's external storage, where the photos go. */
    File mountPictures() {
        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Marks that directory's storage as mounted, so code that checks the storage state sees it
        // as usable.
        ShadowEnvironment.setExternalStorageState(pictures, Environment.MEDIA_MOUNTED);
        return pictures;
    }

    /** Taps the drawer's Wheelsets item and gives the intent it starts for a result. */
    Intent openWheelsets() {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.nav_wheelsets, 0);
        idle();
        // The drawer starts the wheelsets screen for a result, so the intent is taken from the
        // for-result queue.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The gid of the wheelset the main screen shows. */
    String savedGid() {
        Cursor cursor = main.getContentResolver().query(
                ContentUris.withAppendedId(WheelerContract.WheelsetsTable.CONTENT_URI, main.getWheelsetId()),
                null, null, null, null);
        // Needs a saved wheelset: with no row, moveToFirst returns false and getString throws.
        cursor.moveToFirst();
        String gid = cursor.getString(cursor.getColumnIndex("gid"));
        cursor.close();
        return gid;
    }

    String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    AlertDialog saveDialog() {
        // Call this only after the save action has opened the dialog. With no fragment under this
        // tag, getDialog is called on null and throws NullPointerException.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("SaveWheelsetDialog")).getDialog();
    }

    /** Saves the wheelset under the name through the save action's dialog. */
    void save(String name) {
        shadowOf(main).clickMenuItem(R.id.action_save);
        idle();
        AlertDialog dialog = saveDialog();
        ((EditText) dialog.findViewById(R.id.newName)).setText(name);
        // The positive button runs SaveWheelsetDialog.save, which writes through the provider
        // before the next idle returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
