/*
 * Robolectric tests that drive MainActivity's photo tab against a per-test pictures folder: the
 * storage permission request, the add-photo button, the camera intent and its result, and the
 * gallery's thumbnails, selection mode and delete. Photos sit under pictures/<gid>/, so each test
 * saves a wheelset before it adds or shows a photo. grant() plays the user allowing storage,
 * writeJpeg plays the camera by writing a small JPEG, and layOut forces the RecyclerView to build
 * its item views so thumbnails can be clicked.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The photo tab and its gallery, with the host's parts played by the test: the storage
 * permission, the external storage and the camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoTest extends AppTest {

    /**
     * Folder returned by mountPictures, replaced before every test; a wheelset's photos live in
     * its gid subfolder.
     */
    private File pictures;

    @Before
    public void mount() {
        pictures = mountPictures();
        // each test has its own storage folder, while FileProvider keeps the first one it saw
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Grants the permission on the shadow application only; no permission result is delivered, so
     * tests that need one call onRequestPermissionsResult themselves.
     */
    private void grant() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private RecyclerView gallery() {
        return (RecyclerView) main.findViewById(R.id.photo_gallery);
    }

    /**
     * Searches the attached fragments for the PhotoFragment to reach its GalleryAdapter, whose
     * actionMode field the tests read directly; returns null when no PhotoFragment is attached.
     */
    private GalleryAdapter adapter() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoFragment) {
                return ((PhotoFragment) fragment).getAdapter();
            }
        }
        return null;
    }

    /**
     * Creates missing parent folders first, then compresses a blank 8 by 8 bitmap at quality 90,
     * which is enough for the gallery to list a .jpg file.
     */
    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Lays the gallery out, so that its thumbnails exist. */
    private void layOut() throws Exception {
        // Measures at exactly 720 by 1000 pixels and lays out, retried by waitFor until there is
        // one child per adapter item, so getChildAt(0) and getChildAt(1) exist.
        waitFor(() -> {
            gallery().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            gallery().layout(0, 0, 720, 1000);
            return gallery().getChildCount() == gallery().getAdapter().getItemCount();
        });
    }

    @Test
    public void photoTabRequestsPermissionAndAGrantLoadsThePhotos() throws Exception {
        // The photo has to be in the saved wheelset's gid folder before the tab opens, so that the
        // later grant has something to load.
        save("Open Pro rear");
        writeJpeg(new File(pictures, savedGid() + "/1.jpg"));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Selecting the third page makes the photo tab ask for the storage permission with request
        // code 99; until it is answered the gallery stays empty.
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(0, gallery().getAdapter().getItemCount());

        grant();
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; after it the tab loads the one
        // photo written above.
        main.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{0});
        idle();
        assertEquals(1, gallery().getAdapter().getItemCount());
    }

    @Test
    public void addPhotoAsksToSaveFirstOrForThePermission() {
        // Without the permission the button shows a snackbar whose action opens the app's system
        // settings screen.
        main.findViewById(R.id.add_photo_fab).performClick();
        idle();
        assertEquals("I don`t have permission", snackbar(main));
        snackbarAction(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // With the permission but no saved wheelset, the snackbar asks to save first and its
        // action opens the save dialog.
        grant();
        main.findViewById(R.id.add_photo_fab).performClick();
        idle();
        assertEquals(main.getString(R.string.msg_should_be_saved), snackbar(main));
        snackbarAction(main);
        assertNotNull(saveDialog());
    }

    @Test
    public void cameraResultAddsThePhoto() throws Exception {
        grant();
        save("Open Pro rear");
        String gid = savedGid();

        // The click starts an image capture whose output uri comes from the app's FileProvider:
        // the second-to-last path segment is the wheelset's gid and the last one is a .jpg file
        // name.
        main.findViewById(R.id.add_photo_fab).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.quavedex.wheeler.fileprovider", output.getAuthority());
        List<String> segments = output.getPathSegments();
        assertEquals(gid, segments.get(segments.size() - 2));
        assertTrue(output.getLastPathSegment().endsWith(".jpg"));

        // the camera writes the photo and answers
        writeJpeg(new File(pictures, gid + "/" + output.getLastPathSegment()));
        // RESULT_OK makes the tab reload, and it finds the file written just above.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, gallery().getAdapter().getItemCount());

        Thread.sleep(2);
        main.findViewById(R.id.add_photo_fab).performClick();
        capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled capture adds nothing, so the count stays at one.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(1, gallery().getAdapter().getItemCount());

        // the app is re-created while the camera is in front, and the result comes to the new one
        Thread.sleep(2);
        main.findViewById(R.id.add_photo_fab).performClick();
        capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // After recreate the old activity is gone, so main is fetched again from the controller;
        // the new instance must still accept the result of a capture started by the old one.
        main.recreate();
        idle();
        main = controller.get();
        waitFor(() -> gallery().getAdapter().getItemCount() == 1);
        // The photo is written to the file named in the capture started before recreation.
        writeJpeg(new File(pictures, gid + "/" + ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(2, gallery().getAdapter().getItemCount());

        // with the storage unmounted there is nowhere to put a photo
        ShadowEnvironment.setExternalStorageState(pictures, Environment.MEDIA_UNMOUNTED);
        // With the storage unmounted the button only shows msg_no_storage and starts no camera.
        main.findViewById(R.id.add_photo_fab).performClick();
        idle();
        assertEquals(main.getString(R.string.msg_no_storage), snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void galleryOpensSelectsAndDeletesPhotos() throws Exception {
        grant();
        save("Open Pro rear");
        File first = new File(pictures, savedGid() + "/1.jpg");
        File second = new File(pictures, savedGid() + "/2.jpg");
        writeJpeg(first);
        writeJpeg(second);
        // Starting a new wheelset clears the screen; the result below, carrying the saved id under
        // wheelset_id, loads it back as the wheelsets list would, and its two photos fill the
        // gallery.
        long id = main.getWheelsetId();
        main.startNewWheelset();
        shadowOf(main).receiveResult(openWheelsets(), Activity.RESULT_OK, new Intent().putExtra("wheelset_id", id));
        waitFor(() -> gallery().getAdapter().getItemCount() == 2);
        layOut();

        View thumbnail = gallery().getChildAt(0).findViewById(R.id.thumbnail);
        // A tap opens the photo through ACTION_VIEW with a FileProvider content uri and the
        // read-grant flag, so the viewer may read the file.
        thumbnail.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("org.quavedex.wheeler.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith(".jpg"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The action mode's title is the selection count: a long click starts it at 1, a tap on
        // another thumbnail adds it (2), a long click on a selected one removes it (1), and
        // tapping the last selected one ends the mode.
        thumbnail.performLongClick();
        assertEquals("1", adapter().actionMode.getTitle().toString());
        gallery().getChildAt(1).findViewById(R.id.thumbnail).performClick();
        assertEquals("2", adapter().actionMode.getTitle().toString());
        gallery().getChildAt(1).findViewById(R.id.thumbnail).performLongClick();
        assertEquals("1", adapter().actionMode.getTitle().toString());
        thumbnail.performClick();
        assertNull(adapter().actionMode);

        thumbnail.performLongClick();
        // item1 deletes the selection; which of the two files goes is not fixed, so the checks
        // only require exactly one to remain.
        adapter().actionMode.getMenu().performIdentifierAction(R.id.item1, 0);
        idle();
        assertEquals(1, gallery().getAdapter().getItemCount());
        assertFalse(first.exists() && second.exists());
        assertTrue(first.exists() || second.exists());
    }
}
