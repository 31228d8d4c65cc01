/*
 * Shows a list of image files as thumbnails and lets the user select some of them for deletion.
 * Each row's image is decoded on a background AsyncTask, scaled down to about 400 by 400. The view
 * meanwhile holds a placeholder ThumbnailDrawable that points weakly at its task, so a recycled
 * view can find, keep or cancel the load already running in it. The photos list fixes the adapter
 * positions, and selectedFiles is shared by the click listeners, bindThumbnail and the action-mode
 * callback. While the contextual action mode is open, its title string holds the selection count,
 * and closing the mode clears actionMode, refreshes the selected rows and empties the selection.
 */
package org.quavedex.wheeler;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Its order gives the adapter positions. setPhotos and addPhoto append to it, and it shrinks
     * only through setPhotos(null) or a successful delete in the action mode.
     */
    private List<File> photos = new ArrayList<>();

    /**
     * Files chosen in the action mode, keyed by File rather than by row, so bindThumbnail can
     * re-highlight a file when its row is recycled into a different holder.
     */
    private List<File> selectedFiles = new ArrayList<>();
    MainActivity activity;
    private android.support.v7.view.ActionMode.Callback actionModeCallback;
    /**
     * Non-null exactly while the contextual mode is shown. Both click listeners branch on it, and
     * onDestroyActionMode sets it back to null.
     */
    android.support.v7.view.ActionMode actionMode = null;

    class GalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        /**
         * Set only by highlight and unhighlight, so it matches whether the tint is applied. The
         * listeners read it to decide whether a tap selects or deselects.
         */
        boolean selected = false;

        GalleryViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * activity must be assigned before initActionModeCallback, because that method looks up the
     * floating button through activity.findViewById. Passing null, as PhotoFragment does, starts
     * the adapter empty.
     */
    GalleryAdapter(File[] photos, final MainActivity context) {
        setPhotos(photos);
        this.activity = context;
        initActionModeCallback();
    }

    /**
     * A non-null array is appended to the current photos, and nothing is cleared first. A null
     * array clears both lists but skips the notifyDataSetChanged() call.
     */
    void setPhotos(File[] photos) {
        if (photos == null) {
            selectedFiles.clear();
            this.photos.clear();
        } else {
            // The array's order becomes the display order after whatever photos are already held.
            Collections.addAll(this.photos, photos);
            GalleryAdapter.this.notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createGalleryViewHolder(viewGroup, viewType);
    }

    public GalleryViewHolder createGalleryViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.gallery_item, viewGroup, false);
        return new GalleryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns GalleryViewHolder.
        bindThumbnail((GalleryViewHolder) viewHolder, position);
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * request, so the decoded image never drops below the requested size. Example: a 4000x3000
     * image with a 400x400 request gives halves of 2000 and 1500; 2 passes, 4 passes, 8 fails
     * (1500/8 = 187), so it returns 4 and the image decodes at 1000x750. An image no larger than
     * the request returns 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Runs on the task's background thread. The first pass only fills outWidth and outHeight
     * without allocating pixels, and the second pass decodes at the chosen sample size.
     * BitmapFactory returns null for a file it cannot decode.
     */
    private Bitmap decodeSampledBitmap(String path,
                                               int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void highlight(GalleryViewHolder holder) {
        holder.selected = true;
        holder.thumbnail.setColorFilter(0x33FF0000);
    }

    private void unhighlight(GalleryViewHolder holder) {
        holder.selected = false;
        holder.thumbnail.setColorFilter(null);
    }

    /**
     * Returns false only when the view's placeholder belongs to a task for this same path. A task
     * for another path is cancelled first. A task's path is only set once its background work
     * starts, so a task still queued counts as different. After a load finishes, the placeholder
     * has been replaced, so taskFromView finds nothing and a rebind reloads.
     */
    private boolean needsReload(String url, ImageView imageView) {
        final ThumbnailLoadTask thumbnailLoadTask = taskFromView(imageView);
        if (thumbnailLoadTask != null) {
            if (thumbnailLoadTask.path != null && thumbnailLoadTask.path.equals(url)) {
                return false;
            } else {
                thumbnailLoadTask.cancel(true);
                return true;
            }
        }
        return true;
    }

    /**
     * Everything below, listeners and highlight included, runs only when a new load is started.
     * The placeholder goes into the view before execute so that taskFromView can link the view to
     * this task while it runs. The listeners capture this photo and holder, so each rebind of a
     * recycled view replaces them.
     */
    public void bindThumbnail(GalleryViewHolder holder, int position) {
        final File photo = photos.get(position);
        final String path = photo.getAbsolutePath();
        if (needsReload(path, holder.thumbnail)) {
            ThumbnailLoadTask task = new ThumbnailLoadTask(holder.thumbnail);
            ThumbnailDrawable drawable = new ThumbnailDrawable(activity.getResources(), null, task);
            holder.thumbnail.setImageDrawable(drawable);
            task.execute(path);
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // The selection count is kept only as the string given to actionMode.setTitle and
                    // read back from actionMode.getTitle(). It must stay a plain decimal number or
                    // Integer.valueOf throws.
                    if (actionMode == null) {
                        // The first long press opens the mode and selects this photo. Later long
                        // presses toggle, for example from title "3" down to "2".
                        actionMode = activity.startSupportActionMode(actionModeCallback);
                        selectedFiles.add(photo);
                        actionMode.setTitle("1");
                        highlight(holder);

                    } else {
                        if (holder.selected) {
                            selectedFiles.remove(photo);
                            unhighlight(holder);
                            Integer value = Integer.valueOf(actionMode.getTitle().toString()) - 1;
                            // Deselecting the last item calls finish() instead of writing "0".
                            if (value == 0) {
                                actionMode.finish();
                            } else {
                                actionMode.setTitle(value.toString());
                            }
                        } else {
                            selectedFiles.add(photo);
                            highlight(holder);
                            actionMode.setTitle(Integer.toString(Integer.valueOf(actionMode.getTitle().toString()) + 1));
                        }
                    }
                    return true;
                }
            });
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside the action mode, a tap opens the file in an external viewer through
                    // a content URI. It uses the same provider authority that PhotoFragment uses
                    // for captures, and grants read access for that URI.
                    if (actionMode == null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = FileProvider.getUriForFile(activity,
                                activity.getApplicationContext().getPackageName() + ".fileprovider", photo);
                        intent.setDataAndType(uri, "image/*");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } else {
                        // In the action mode, a tap toggles the selection exactly like a long
                        // press. Removing the last selection, with title "1", finishes the mode.
                        if (holder.selected) {
                            selectedFiles.remove(photo);
                            unhighlight(holder);
                            int value = Integer.valueOf(actionMode.getTitle().toString()) - 1;
                            if (value == 0) {
                                actionMode.finish();
                            } else {
                                actionMode.setTitle(Integer.toString(value));
                            }
                        } else {
                            selectedFiles.add(photo);
                            actionMode.setTitle(Integer.toString(Integer.valueOf(actionMode.getTitle().toString()) + 1));
                            highlight(holder);
                        }
                    }
                }
            });
            // A recycled holder keeps the tint from its previous file, so it is set again from
            // selectedFiles.
            if (selectedFiles.contains(photo)) {
                highlight(holder);
            } else {
                unhighlight(holder);
            }
        }
    }

    /**
     * A null file is ignored. Only the single new last position is notified.
     */
    void addPhoto(File photo) {
        if (photo != null) {
            photos.add(photo);
            GalleryAdapter.this.notifyItemInserted(photos.size() - 1);
        }
    }

    /**
     * Returns null for a null view, for any drawable that is not a placeholder (as after the
     * loaded bitmap replaced it), or when the task's weak reference has been cleared.
     */
    private static ThumbnailLoadTask taskFromView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                return ((ThumbnailDrawable) drawable).getTask();
            }
        }
        return null;
    }

    private void initActionModeCallback() {
        // The button is looked up once, from the activity's view tree, and may be null; both uses
        // check for that.
        final View fab = activity.findViewById(R.id.add_photo_fab);
        actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.gallery_context, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                // Hides the button while the mode is shown. Returning false tells the framework
                // the menu was not changed.
                if (fab != null) {
                    fab.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item1:
                        // The index is taken before each removal, so it is still right for that
                        // file even though later positions shift. A file whose delete fails stays
                        // in both lists.
                        for (File file : selectedFiles) {
                            if (file.delete()) {
                                int position = GalleryAdapter.this.photos.indexOf(file);
                                GalleryAdapter.this.notifyItemRemoved(position);
                                GalleryAdapter.this.photos.remove(file);
                            }
                        }
                        // Only the files that failed to delete stay selected, so the method that
                        // nulls actionMode refreshes their rows and finds no deleted files to look up.
                        selectedFiles.retainAll(GalleryAdapter.this.photos);
                        // finish() leads to onDestroyActionMode, which resets the mode and the
                        // remaining selection.
                        actionMode.finish();
                        break;
                }
                return false;
            }
            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
                if (fab != null) {
                    fab.setVisibility(View.VISIBLE);
                }
                // notifyItemChanged only marks the rows. They are rebound on a later layout pass,
                // after the clear below, so bindThumbnail finds them unselected and removes their
                // tint.
                actionMode = null;
                for (File file : selectedFiles) {
                    int position = GalleryAdapter.this.photos.indexOf(file);
                    GalleryAdapter.this.notifyItemChanged(position);
                }
                selectedFiles.clear();
            }
        };
    }

    /**
     * A placeholder with no bitmap whose role is to carry a weak link to the task loading into its
     * view. Being weak, the link does not keep the task reachable.
     */
    private class ThumbnailDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailLoadTask> task;

        ThumbnailDrawable(Resources res, Bitmap bitmap, ThumbnailLoadTask task) {
            super(res, bitmap);
            this.task = new WeakReference<>(task);
        }

        ThumbnailLoadTask getTask() {
            return task.get();
        }
    }

    /**
     * Holds its view weakly, so a view that is dropped while the decode runs is not kept
     * reachable. Its path is what needsReload compares against.
     */
    private class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
        String path;
        private final WeakReference<ImageView> imageViewRef;

        ThumbnailLoadTask(ImageView imageView) {
            this.imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        protected Bitmap loadBitmap(String... params) {
            // Written on the background thread when the work starts, and read by needsReload on
            // the main thread.
            path = params[0];
            return GalleryAdapter.this.decodeSampledBitmap(path, 400, 400);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            displayBitmap(bitmap);
        }

        protected void displayBitmap(Bitmap bitmap) {
            // A cancelled task throws its result away.
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewRef.get() != null) {
                if (bitmap != null) {
                    final ImageView imageView = imageViewRef.get();
                    final ThumbnailLoadTask thumbnailLoadTask = taskFromView(imageView);
                    // Change bitmap only if this task is still associated with the view
                    if (this == thumbnailLoadTask) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
}
