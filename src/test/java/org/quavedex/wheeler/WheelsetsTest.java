/*
 * Robolectric tests of saved wheelsets through MainActivity, WheelsetsActivity and the content
 * provider. fill types calculator inputs into the main screen; openList builds the list activity
 * from the openWheelsets() intent and waits until it shows rows or its empty view; row reads a
 * name from the adapter's cursor; select checks rows to start the list's multi-choice action mode;
 * count returns the number of rows a uri gives. The provider tests go straight through main's
 * ContentResolver, which also records notified uris.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.wheeler.data.WheelerContract;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Saved wheelsets: save, list, search, load, rename and delete, and the provider's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WheelsetsTest extends AppTest {

    /**
     * main's resolver, created before each test and used for both the assertions and the direct
     * provider calls.
     */
    private ContentResolver resolver;

    @Before
    public void resolver() {
        resolver = main.getContentResolver();
    }

    /**
     * The spinners take positions, not values: position 5 is stored as 36 spokes, and right
     * crossing position 0 as 0 crossings.
     */
    private void fill(String erd, int spokes, String note) {
        type(main, R.id.calcErd, erd);
        type(main, R.id.calcOld, "100");
        type(main, R.id.calcSpokeHole, "2.6");
        ((Spinner) main.findViewById(R.id.calcNumberSpokes)).setSelection(spokes);
        ((Spinner) main.findViewById(R.id.calcIntersectionsRight)).setSelection(0);
        type(main, R.id.description, note);
        idle();
    }

    private WheelsetsActivity openList() throws Exception {
        // The list fills after setup returns, so the helper waits for rows or for the empty view.
        final WheelsetsActivity list = Robolectric.buildActivity(WheelsetsActivity.class, openWheelsets()).setup().get();
        waitFor(() -> list(list).getAdapter().getCount() > 0 || list(list).getEmptyView().getVisibility() == View.VISIBLE);
        return list;
    }

    private static ListView list(WheelsetsActivity activity) {
        return (ListView) activity.findViewById(R.id.wheelsetsList);
    }

    private static String row(WheelsetsActivity activity, int position) {
        Cursor cursor = (Cursor) list(activity).getAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    /**
     * setItemChecked starts the ListView's multi-choice action mode; the mode sits in the private
     * field mChoiceActionMode, read by reflection.
     */
    private static ActionMode select(WheelsetsActivity activity, int... positions) {
        for (int position : positions) {
            list(activity).setItemChecked(position, true);
        }
        return ReflectionHelpers.getField(list(activity), "mChoiceActionMode");
    }

    /**
     * Closes the cursor before returning, so repeated counts leave nothing open.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void saveStoresTheWheelsetAndUpdatesItWhenSavedAgain() {
        fill("600", 5, "Rear wheel");
        save("Open Pro rear");

        Cursor wheelset = resolver.query(WheelerContract.WheelsetsTable.CONTENT_URI, null, null, null, null);
        assertEquals(1, wheelset.getCount());
        wheelset.moveToFirst();
        long id = wheelset.getLong(wheelset.getColumnIndex("_id"));
        assertEquals("Open Pro rear", wheelset.getString(wheelset.getColumnIndex("name")));
        assertEquals("Rear wheel", wheelset.getString(wheelset.getColumnIndex("description")));
        // The gid must be non-empty, because photo folders are named after it.
        assertFalse(wheelset.getString(wheelset.getColumnIndex("gid")).isEmpty());
        assertTrue(wheelset.getLong(wheelset.getColumnIndex("date_created")) > 0);
        wheelset.close();
        Cursor items = resolver.query(WheelerContract.ItemsTable.CONTENT_URI, null, "wheelset_id = ?",
                new String[]{Long.toString(id)}, null);
        items.moveToFirst();
        assertEquals(600.0, items.getDouble(items.getColumnIndex("erd")), 0.0);
        assertEquals(36, items.getInt(items.getColumnIndex("spoke_num")));
        assertEquals(0, items.getInt(items.getColumnIndex("right_intersections")));
        items.close();

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Open Pro rear", toolbar.getSubtitle().toString());
        assertEquals("Wheeler", toolbar.getTitle().toString());
        assertEquals(id, main.getWheelsetId());

        // saved again under the name it offers: the same row
        type(main, R.id.calcErd, "601");
        assertEquals("*Wheeler", toolbar.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_save);
        idle();
        // The save dialog offers the current name; confirming it updates the same row, so both
        // tables still hold one row and the star clears.
        android.support.v7.app.AlertDialog dialog = saveDialog();
        assertEquals("Open Pro rear", ((EditText) dialog.findViewById(R.id.newName)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count(WheelerContract.WheelsetsTable.CONTENT_URI));
        assertEquals(1, count(WheelerContract.ItemsTable.CONTENT_URI));
        assertEquals("Wheeler", toolbar.getTitle().toString());

        // an empty name is refused
        main.startNewWheelset();
        save("");
        assertEquals(main.getString(R.string.name_is_mandatory), snackbar(main));
        assertEquals(1, count(WheelerContract.WheelsetsTable.CONTENT_URI));
    }

    @Test
    public void listShowsSavedWheelsetsOldestFirstAndSearchFiltersThem() throws Exception {
        // Before anything is saved the list shows its empty view with the no_wheelsets text.
        WheelsetsActivity empty = openList();
        assertEquals(View.VISIBLE, list(empty).getEmptyView().getVisibility());
        assertEquals(main.getString(R.string.no_wheelsets), ((TextView) list(empty).getEmptyView()).getText());

        save("Open Pro rear");
        // The pause makes the two date_created values differ, so the oldest-first order is fixed.
        Thread.sleep(5);
        main.startNewWheelset();
        save("Deep front");
        final WheelsetsActivity list = openList();
        assertEquals(2, list(list).getAdapter().getCount());
        assertEquals("Open Pro rear", row(list, 0));
        assertEquals("Deep front", row(list, 1));

        // Search ignores case and matches word prefixes: "open pro" keeps only "Open Pro rear".
        type(list, R.id.searchTerms, "open pro");
        waitFor(() -> list(list).getAdapter().getCount() == 1);
        assertEquals("Open Pro rear", row(list, 0));

        // A double quote in the terms is dropped with a double_quotes_skipped snackbar, and the
        // search still leaves only "Deep front".
        type(list, R.id.searchTerms, "de \"x");
        waitFor(() -> list(list).getAdapter().getCount() == 1 && "Deep front".equals(row(list, 0)));
        assertEquals(main.getString(R.string.double_quotes_skipped), snackbar(list));
    }

    @Test
    public void tappingARowLoadsTheWheelset() throws Exception {
        fill("610", 2, "Front wheel");
        type(main, R.id.calcFlangeDiamLeft, "45.5");
        save("Deep front");
        main.startNewWheelset();
        // A new wheelset clears the fields, so the values checked after loading must come from the
        // saved row.
        assertEquals("", ((EditText) main.findViewById(R.id.calcErd)).getText().toString());

        WheelsetsActivity list = openList();
        // Tapping a row finishes the list with a result; receiveResult hands that result intent to
        // main, as the system would.
        list(list).performItemClick(null, 0, list(list).getAdapter().getItemId(0));
        assertTrue(list.isFinishing());
        main.startNewWheelset();
        shadowOf(main).receiveResult(openWheelsets(), Activity.RESULT_OK,
                shadowOf(list).getResultIntent());
        final Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getSubtitle() != null);
        assertEquals("Deep front", toolbar.getSubtitle().toString());
        assertEquals("Front wheel", ((EditText) main.findViewById(R.id.description)).getText().toString());
        assertEquals("610", ((EditText) main.findViewById(R.id.calcErd)).getText().toString());
        assertEquals("45.5", ((EditText) main.findViewById(R.id.calcFlangeDiamLeft)).getText().toString());
        assertEquals(2, ((Spinner) main.findViewById(R.id.calcNumberSpokes)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) main.findViewById(R.id.calcIntersectionsRight)).getSelectedItemPosition());
        // The left crossing spinner was never set by fill, and after loading it is at position 3.
        assertEquals(3, ((Spinner) main.findViewById(R.id.calcIntersectionsLeft)).getSelectedItemPosition());
        assertEquals("Wheeler", toolbar.getTitle().toString());
    }

    @Test
    public void renameChangesTheNameAndRefusesAnEmptyOne() throws Exception {
        save("Open Pro rear");
        final WheelsetsActivity list = openList();

        // Rename is reached from the selection's action mode; its dialog fragment is found by the
        // tag RenameDialogFragment, and the name field fills later, hence the wait.
        select(list, 0).getMenu().performIdentifierAction(R.id.renameItem, 0);
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("RenameDialogFragment")).getDialog();
        final EditText name = (EditText) dialog.findViewById(R.id.newName);
        waitFor(() -> "Open Pro rear".equals(name.getText().toString()));
        name.setText("Open Pro front");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Open Pro front".equals(row(list, 0)));

        select(list, 0).getMenu().performIdentifierAction(R.id.renameItem, 0);
        idle();
        dialog = (android.app.AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("RenameDialogFragment")).getDialog();
        final EditText again = (EditText) dialog.findViewById(R.id.newName);
        waitFor(() -> again.getText().length() > 0);
        // An empty name is refused with name_is_mandatory; after a pause and idle the row still
        // has the old name.
        again.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.name_is_mandatory), snackbar(list));
        Thread.sleep(100);
        idle();
        assertEquals("Open Pro front", row(list, 0));
    }

    @Test
    public void deleteRemovesRowsAndPhotosUnlessPhotosNeedPermission() throws Exception {
        File pictures = mountPictures();
        save("Open Pro rear");
        // The photo folder is named after the saved gid, so the delete below must remove it along
        // with the rows.
        File folder = new File(pictures, savedGid());
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "1.jpg").createNewFile());

        final WheelsetsActivity list = openList();
        // Without the storage permission the delete stops at a snackbar with an action, and
        // neither the row nor the folder is removed.
        select(list, 0).getMenu().performIdentifierAction(R.id.deleteItem, 0);
        waitFor(() -> snackbar(list) != null);
        assertEquals(main.getString(R.string.msg_no_permissions), snackbar(list));
        assertNotNull(list.getWindow().getDecorView().findViewById(R.id.snackbar_action));
        assertEquals(1, count(WheelerContract.WheelsetsTable.CONTENT_URI));
        assertTrue(folder.exists());

        // Resolve asks again with code 2, and the grant deletes the rows chosen before
        shadowOf(list.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        snackbarAction(list);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(list.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting code 2 deletes the rows chosen before, their items and the photo folder.
        list.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0});
        waitFor(() -> list(list).getAdapter().getCount() == 0);
        assertEquals(0, count(WheelerContract.ItemsTable.CONTENT_URI));
        assertFalse(folder.exists());
        // the main screen showed the deleted wheelset: it is new again
        waitFor(() -> main.getWheelsetId() == -1);
        waitFor(() -> ((EditText) main.findViewById(R.id.description)).getText().length() == 0);
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        fill("600", 4, "Rear wheel");
        save("Open Pro rear");
        long id = main.getWheelsetId();
        type(main, R.id.calcErd, "605");

        // The edit to 605 was never saved; the recreated activity keeps the wheelset id and shows
        // the saved 600.
        main.recreate();
        idle();
        final MainActivity recreated = controller.get();
        assertTrue(recreated != main);
        final Toolbar toolbar = (Toolbar) recreated.findViewById(R.id.toolbar);
        assertEquals(id, recreated.getWheelsetId());
        waitFor(() -> toolbar.getSubtitle() != null);
        assertEquals("Open Pro rear", toolbar.getSubtitle().toString());
        assertEquals("600", text(recreated, R.id.calcErd));
    }

    /**
     * An unknown path under the contract uri throws IllegalArgumentException, and so does an
     * insert into a single row's uri.
     */
    @Test
    public void providerRules() {
        // uris it accepts
        try {
            resolver.query(Uri.withAppendedPath(WheelerContract.CONTENT_URI, "other"), null, null, null, null);
            assertTrue("unknown uri accepted", false);
        } catch (IllegalArgumentException expected) {
            // refused
        }
        ContentValues values = new ContentValues();
        values.put("name", "Open Pro rear");
        values.put("description", "laced by hand");
        Uri first = resolver.insert(WheelerContract.WheelsetsTable.CONTENT_URI, values);
        try {
            resolver.insert(first, values);
            assertTrue("insert into a row accepted", false);
        } catch (IllegalArgumentException expected) {
            // refused
        }
        values.put("name", "Deep front");
        values.put("description", "");
        Uri second = resolver.insert(WheelerContract.WheelsetsTable.CONTENT_URI, values);
        ContentValues item = new ContentValues();
        // The item points at the first wheelset; querying that row's uri gives exactly one row.
        item.put("wheelset_id", Long.parseLong(first.getLastPathSegment()));
        resolver.insert(WheelerContract.ItemsTable.CONTENT_URI, item);
        assertEquals(1, count(first));

        // the search selection matches word prefixes of the name and the description
        Cursor found = resolver.query(WheelerContract.WheelsetsSearchTable.CONTENT_URI, null, "MATCH ?",
                new String[]{"han*"}, "date_created");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Open Pro rear", found.getString(found.getColumnIndex("name")));
        // cursors follow every change
        assertEquals(WheelerContract.CONTENT_URI, found.getNotificationUri());
        found.close();

        // a rename is found under its new name, and a delete takes its items and index entry
        values.put("name", "Deep rear");
        // After renaming the second row, deleting the first returns 1 and takes its item; "rear*"
        // then finds only "Deep rear", so the deleted row has left the search index.
        resolver.update(second, values, null, null);
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, count(WheelerContract.ItemsTable.CONTENT_URI));
        Cursor left = resolver.query(WheelerContract.WheelsetsSearchTable.CONTENT_URI, null, "MATCH ?",
                new String[]{"rear*"}, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("Deep rear", left.getString(left.getColumnIndex("name")));
        left.close();

        // every change is notified on the contract's uri
        assertEquals(WheelerContract.CONTENT_URI, shadowOf(resolver).getNotifiedUris()
                .get(shadowOf(resolver).getNotifiedUris().size() - 1).uri);
        assertEquals(0, resolver.delete(first, null, null));
    }
}
