/*
 * Shows the photo folder of the wheelset open in MainActivity and adds new camera captures to it.
 * loadPhotos asks for the wheelset row through PhotoQueryHandler. The query result rebuilds the
 * adapter from the folder named by the row's gid under MessageUtil.getPicturesDir. takePhoto sends
 * the camera a provider URI for a new timestamped file in that folder, and onActivityResult turns
 * the URI back into a file to append. Both loading and capture need storage permission, and when
 * it is missing the user is offered either a permission request or the app's settings screen.
 */
package org.quavedex.wheeler;

import android.Manifest;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.quavedex.wheeler.data.WheelerContract.WheelsetsTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the photos of the current wheelset and takes new ones.
 */
public class PhotoFragment extends android.support.v4.app.Fragment {

    /**
     * Created in onCreateView together with recyclerView, so loadPhotos must not run before the
     * view exists.
     */
    private PhotoQueryHandler queryHandler;
    /**
     * Set in onAttach, before any other callback uses it.
     */
    private MainActivity activity;
    private GalleryAdapter adapter;
    /**
     * Folder name of the current wheelset under the pictures directory. It is set by setGid or by
     * a finished query, and takePhoto uses it for new files.
     */
    private String gid;
    /**
     * Written to the saved state under "gid" and cleared by resetAdapter.
     */
    private String savedGid;
    private RecyclerView recyclerView;
    Uri photoUri;

    /**
     * photoUri is kept in a field, and in the saved state, because the capture result carries no
     * path. The result handler rebuilds the file from it.
     */
    private void takePhoto() {
        if (hasStoragePermission()) {
            // Without mounted storage there is no pictures folder to put the photo in.
            if (MessageUtil.getPicturesDir(getContext()) == null) {
                MessageUtil.showMessage(this, R.string.msg_no_storage, Snackbar.LENGTH_SHORT, 0, null);
                return;
            }
            // This also creates the gid folder if needed. The file itself is left for the camera
            // to write.
            photoUri = createPhotoUri(gid);
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The write grant lets the camera app write through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Request code 228 is matched in onActivityResult to pick up the new file.
            startActivityForResult(intent, 228);
        } else {
            MessageUtil.showMessage(this, R.string.msg_no_permissions,
                    Snackbar.LENGTH_SHORT, R.string.resolve_it, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When no rationale is due, the package's settings screen opens.
                                // Otherwise permission is requested directly with code 99.
                                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:org.quavedex.wheeler");
                                    intent.setData(uri);
                                    activity.startActivityForResult(intent, 98);
                                } else {
                                    android.support.v4.app.ActivityCompat
                                            .requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                                }
                            }
                    }
            );
        }
    }

    /**
     * Builds the content URI for a new file under the package name plus ".fileprovider".
     * GalleryAdapter uses this same authority when it opens photos.
     */
    private Uri createPhotoUri(String gid) {
        final Context context = getContext();
        return FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".fileprovider",
                createImageFile(gid));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_photo, container, false);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.add_photo_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View fragmentView) {
                if (hasStoragePermission()) {
                    // A wheelset id of -1 blocks capture. It shows a snackbar whose action calls
                    // saveWheelset instead.
                    if (activity.getWheelsetId() == -1) {
                        Snackbar
                            .make(fragmentView, getResources().getString(R.string.msg_should_be_saved), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.action_save), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.saveWheelset();
                                }
                            }).show();
                    } else {
                        takePhoto();
                    }
                } else {
                    MessageUtil.showSnackbarText(getView(), "I don`t have permission", Snackbar.LENGTH_SHORT,
                            "Resolve it", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:org.quavedex.wheeler");
                                        intent.setData(uri);
                                        startActivityForResult(intent, 98);
                                    } else {
                                        android.support.v4.app.ActivityCompat
                                                .requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                                    }
                                }
                            });
                }
            }
        });
        // Starts empty; the photos arrive when a query completes.
        adapter = new GalleryAdapter(null, activity);
        recyclerView = (RecyclerView) view.findViewById(R.id.photo_gallery);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);
        queryHandler = new PhotoQueryHandler(activity.getContentResolver());
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 228) {
            if (resultCode == Activity.RESULT_OK) {
                File pictures = MessageUtil.getPicturesDir(getContext());
                if (pictures != null) {
                    // Relies on the URI ending in the folder and file name that createImageFile
                    // produced. A URI ending in .../abc/123.jpg becomes pictures/abc/123.jpg.
                    // photoUri survives recreation through the saved state, so this also works
                    // after the camera was open.
                    final List<String> paths = photoUri.getPathSegments();
                    final StringBuilder sb = new StringBuilder();
                    sb.append("/").append(paths.get(paths.size() - 2)).append("/").append(paths.get(paths.size() - 1));
                    final File photo = new File(pictures, sb.toString());
                    // Only a file the camera actually wrote is added.
                    if (photo.exists()) {
                        adapter.addPhoto(photo);
                    }
                }
            }
        } else if (requestCode == 99) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // With code 99 the photos are reloaded only on RESULT_CANCELED.
                loadPhotos();
            }
        } else if (requestCode == 98) {
            // Returning from the settings screen reloads the photos only if the permission is now
            // granted.
            if (hasStoragePermission()) {
                loadPhotos();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host is not MainActivity.
        this.activity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle != null) {
            photoUri = icicle.getParcelable("photoUri");
        }
    }

    public void loadPhotos() {
        // Nothing is queried while the wheelset id is -1. The result arrives in
        // PhotoQueryHandler.onQueryComplete.
        if (activity.getWheelsetId() != -1) {
            final Uri uri = ContentUris.withAppendedId(WheelsetsTable.CONTENT_URI, activity.getWheelsetId());
            queryHandler.startQuery(30, recyclerView, uri, null, null, null, null);
        }
    }

    /**
     * Passing true to swapAdapter recycles the old adapter's existing views instead of reusing
     * them.
     */
    public void resetAdapter() {
        savedGid = null;
        adapter = new GalleryAdapter(null, activity);
        recyclerView.swapAdapter(adapter, true);
    }

    public GalleryAdapter getAdapter() {
        return adapter;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public boolean hasStoragePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public void setSavedGid(String savedGid) {
        this.savedGid = savedGid;
    }

    /**
     * Returns a path without creating the file, but the gid folder is created. The name has
     * millisecond precision, such as 17 digits followed by ".jpg".
     */
    public File createImageFile(String uniqueId) {
        final File pictures = MessageUtil.getPicturesDir(activity.getApplicationContext());
        File storageDir = new File(pictures, uniqueId);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // Locale.US keeps the digits in ASCII on every device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return new File(storageDir, timeStamp + ".jpg");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("gid", savedGid);
        outState.putParcelable("photoUri", photoUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.getString("gid");
        }
    }

    /**
     * An inner class, so it can reach the fragment's fields. AsyncQueryHandler delivers callbacks
     * on the thread that created it, here the main thread in onCreateView.
     */
    public class PhotoQueryHandler extends AsyncQueryHandler {

        public PhotoQueryHandler(ContentResolver cr) {
            super(cr);
        }

        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // A fresh adapter comes first because setPhotos appends, so each query rebuilds the
            // gallery instead of adding duplicates.
            resetAdapter();

            // Cleared first, so a failed query or an empty cursor leaves gid null and the gallery
            // empty.
            gid = null;
            if (cursor != null) { // cursor is null if query fails
                if (cursor.moveToFirst()) {
                    gid = cursor.getString(cursor.getColumnIndex("gid"));
                }
                cursor.close();
            }

            if (!TextUtils.isEmpty(gid)) {

                if (hasStoragePermission()) {
                    File pictures = MessageUtil.getPicturesDir(activity.getApplicationContext());
                    File directory = new File(pictures, gid);
                    // listFiles returns null when the folder is missing, and setPhotos(null) then
                    // clears the adapter.
                    adapter.setPhotos(directory.listFiles());
                } else {
                    adapter.setPhotos(null);
                }
                recyclerView.setAdapter(adapter);
            }
        }
    }

}
