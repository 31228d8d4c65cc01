/*
 * Lists saved wheelsets from a full-text search table, filters them as the user types, and returns
 * the tapped row's id to the caller. Every text change restarts loader 1, which builds a prefix
 * query from the search field and hands its cursor to the list adapter. A modal multi-select
 * renames one wheelset or deletes several, each in a background task that removes its picture
 * folder and then its row, stopping first when pictures exist and storage permission is missing.
 * Stored ids and a shared flag let a later grant retry the batch and show the permission message
 * once per batch.
 */
package org.quavedex.wheeler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.quavedex.wheeler.data.WheelerContract;

import java.io.File;

public class WheelsetsActivity extends BillingBaseActivity implements NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, AdapterView.OnItemClickListener {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private EditText searchField;
    private ListView wheelsetsList;
    private SimpleCursorAdapter adapter;
    private AdView adView;

    boolean loading = false;
    /**
     * Reset by deleteSelectedWheelsets before its tasks start; only onPostExecute sets it.
     */
    private boolean deleteBlocked = false;
    /**
     * Empty until the first delete; a permission grant re-deletes exactly these ids.
     */
    private long[] checkedIds = new long[0];

    private void showRenameDialog(long id) {
        // A negative id means use the first checked row; the action mode passes −1 only while
        // rename is visible, which needs exactly one checked row.
        RenameDialogFragment.newInstance(id < 0 ? wheelsetsList.getCheckedItemIds()[0] : id).show(getSupportFragmentManager(), RenameDialogFragment.class.getSimpleName());
    }

    private String buildSearchQuery() {
        // Null for an empty field, which onCreateLoader treats like an empty query.
        String query = null;
        String terms = searchField.getText().toString();

        if (!TextUtils.isEmpty(terms)) {
            boolean quotes = false;
            // Splits on single spaces and appends * to each word for a prefix match, so "road
            // disc" becomes "road* disc*". Words containing a double quote are dropped and one
            // snackbar says so; if every word is dropped the result is empty and the loader lists
            // all rows.
            String[] keywords = terms.split(" ");

            StringBuilder sb = new StringBuilder();
            for (String key : keywords) {
                if (key.contains("\"")) {
                    quotes = true;
                } else {
                    sb.append(key).append("* ");
                }
            }

            if (quotes) {
                Snackbar.make(findViewById(R.id.coordinator), R.string.double_quotes_skipped, Snackbar.LENGTH_SHORT).show();
            }

            query = sb.toString().trim();
        }
        return query;
    }

    private void deleteSelectedWheelsets() {
        // Permission is read once on the main thread and passed to every task as a long, since the
        // task takes only Long arguments.
        long granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deleteBlocked = false;

        // One task per id; each reports its own outcome to onPostExecute.
        for (long id : checkedIds) {
            new DeleteWheelsetTask().execute(id, granted);
        }
    }

    /**
     * Says that storage permission is needed, offering to resolve it.
     */
    private void showDeleteBlocked() {
        final Activity activity = this;
        MessageUtil.showSnackbar(findViewById(R.id.coordinator), R.string.msg_no_permissions, Snackbar.LENGTH_SHORT, R.string.resolve_it, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no rationale is due, the user is sent to the app's details screen in system
                // settings; otherwise the permission is requested again under code 2, and a grant
                // retries the deletion.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:org.quavedex.wheeler");
                    intent.setData(uri);
                    // Code 98 is not handled by onActivityResult here, so returning from settings
                    // does not by itself retry the deletion.
                    startActivityForResult(intent, 98);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query;
        CursorLoader loader = null;

        // Only loader id 1 is known; any other id returns null.
        switch (id) {
            case 1:
                query = buildSearchQuery();

                // A null or empty query lists all rows; otherwise the query is bound to the MATCH
                // selection. Both cases sort by date_created.
                if (TextUtils.isEmpty(query)) {
                    loader = new CursorLoader(this, WheelerContract.WheelsetsSearchTable.CONTENT_URI,
                            null, null, null, "date_created");
                } else {
                    loader = new CursorLoader(this, WheelerContract.WheelsetsSearchTable.CONTENT_URI,
                            null,
                            "MATCH ?",
                            new String[] {query}, "date_created");
                }
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each new cursor replaces the old one in the adapter, which refreshes the list.
        adapter.swapCursor(data);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.nav_calculator:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP reuses the calculator if it is already in the back stack, finishing
                // the activities above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.nav_invite:
                sendInvitation();
                break;
            case R.id.nav_no_ads:
                purchaseNoAds();
                break;
            case R.id.nav_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }

        // Every item, even an unmatched one, closes the drawer and is reported as handled.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit restarts the loader so onCreateLoader rebuilds the query from the current
        // text.
        getSupportLoaderManager().restartLoader(1, null,this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    protected void onAdsRemoved() {
        // adView is assigned at the end of onCreate, after super.onCreate has already begun the
        // billing connection; while it is still null, neither the banner nor the menu item is
        // touched.
        if (adView != null) {
            adView.setVisibility(View.GONE);
            navigationView.getMenu().removeItem(R.id.nav_no_ads);
        }
    }

    @Override
    protected void onAdsRequired() {
        // Unlike onAdsRemoved this expects adView to be set; the listener set in onCreate shows
        // the view once an ad loads.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wheelsets);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);

        // Search terms field
        searchField = (EditText) findViewById(R.id.searchTerms);
        searchField.addTextChangedListener(this);

        wheelsetsList = (ListView) findViewById(R.id.wheelsetsList);
        wheelsetsList.setOnItemClickListener(this);

        // The weight lets the message fill the space the list would take in its linear parent.
        TextView emptyText = new TextView(this);
        emptyText.setText(R.string.no_wheelsets);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        emptyText.setGravity(Gravity.CENTER);

        // The empty view is also added to the list's parent at index 1, right after the list,
        // because setEmptyView only toggles visibility of a view already in the layout.
        wheelsetsList.setEmptyView(emptyText);
        ((ViewGroup) wheelsetsList.getParent()).addView(emptyText, 1);

        // Setting up multiple selection
        wheelsetsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // A long press starts a contextual action mode; getCheckedItemIds works because the cursor
        // adapter reports row ids.
        wheelsetsList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.deleteItem:
                        // Kept for the retry on a grant, after mode.finish() has cleared the list.
                        checkedIds = wheelsetsList.getCheckedItemIds();
                        deleteSelectedWheelsets();
                        mode.finish();
                        break;
                    case R.id.renameItem:
                        // −1 tells showRenameDialog to read the single checked id, so the dialog
                        // must be shown before finishing the mode clears the checks.
                        showRenameDialog(-1);
                        mode.finish();
                        break;
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.wheelsets_context, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Invalidating reruns onPrepareActionMode so the rename item follows the checked
                // count.
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Rename is offered only for exactly one checked row; delete stays visible for any
                // count.
                menu.findItem(R.id.renameItem).setVisible(wheelsetsList.getCheckedItemCount() == 1);
                return true;
            }
        });

        String[] from = {"name"};
        int[] to = {android.R.id.text1};

        // Starts with no cursor, which the loader supplies; flags 0 leaves requerying to the
        // loader. The name column fills the single text view of each activated-style row.
        adapter =
                new SimpleCursorAdapter(
                        this,
                        android.R.layout.simple_list_item_activated_1,
                        null,
                        from,
                        to,
                        0
                );

        wheelsetsList.setAdapter(adapter);
        // initLoader reuses an existing loader 1 across configuration changes instead of
        // restarting it.
        getSupportLoaderManager().initLoader(1, null, this);

        adView = (AdView) findViewById(R.id.adView);
        // The banner is shown only after an ad loads and hidden when loading fails.
        adView.setAdListener(new AdListener() {
           @Override
           public void onAdLoaded() {
               adView.setVisibility(View.VISIBLE);
           }

           @Override
           public void onAdFailedToLoad(int errorCode) {
               adView.setVisibility(View.GONE);
           }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The row id goes back under wheelset_id with RESULT_OK, and the activity closes.
        data.putExtra("wheelset_id", id);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match the drawer's state.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the one used by showDeleteBlocked; a grant reruns every id in checkedIds. Rows
        // already deleted in the first pass are no longer found, so their tasks reach only the
        // final delete call.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            deleteSelectedWheelsets();
        }
    }

    @Override
    protected void onResume() {
        // Logged on every resume, not only the first; the drawer marks this screen as current.
        analytics.logEvent("open_database", null);
        navigationView.setCheckedItem(R.id.nav_wheelsets);
        super.onResume();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private class DeleteWheelsetTask extends AsyncTask<Long, Void, Integer> {
        @Override
        protected Integer doInBackground(Long... params) {
            // The arguments are the wheelset id and the checkSelfPermission result, in that order.
            long wheelsetId = params[0];
            long granted = params[1];
            boolean permissionsDenied = granted != PackageManager.PERMISSION_GRANTED;

            ContentResolver cr = getContentResolver();
            String gid = null;

            // Getting the gid
            Cursor result = cr.query(WheelerContract.WheelsetsTable.CONTENT_URI, null,
                    "_id=?", new String[] {Long.toString(wheelsetId)}, null);

            // gid stays null when the row is missing or its gid column is null, and then no folder
            // is touched.
            if (result != null) {
                if (result.moveToFirst()) {
                    int index = result.getColumnIndex("gid");
                    if (!result.isNull(index)) {
                        gid = result.getString(index);
                    }
                }

                result.close();
            }

            // Deleting related pictures
            if (!TextUtils.isEmpty(gid)) {
                // Pictures live in a folder named after the gid under the app's pictures
                // directory.
                File root = MessageUtil.getPicturesDir(getApplicationContext());

                File folder = new File(root, gid);
                if (folder.exists()) {
                    File[] files = folder.listFiles();

                    // A folder with files and no permission returns 1 before anything is deleted,
                    // so the row is kept; an empty folder is removed even without permission.
                    if (files != null && files.length > 0) {
                        if (permissionsDenied) {
                            return 1;
                        }
                    }

                    if (files != null) {
                        for (File file : files) {
                            // Files are removed one by one before the folder, since a folder
                            // delete succeeds only when it is empty.
                            file.delete();
                        }
                    }

                    folder.delete();
                }
            }

            // The row is deleted through its id appended to the item URI; this is reached only
            // when no block was hit, and the task returns 0.
            cr.delete(Uri.withAppendedPath(
                    WheelerContract.WheelsetsTable.CONTENT_ID_URI_BASE, Long.toString(wheelsetId)), null, null);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so deleteBlocked is written there. The message shows once
            // for all the blocked rows of one deletion.
            if (result == 1 && !deleteBlocked) {
                deleteBlocked = true;
                showDeleteBlocked();
            }

            super.onPostExecute(result);
        }
    }
}
