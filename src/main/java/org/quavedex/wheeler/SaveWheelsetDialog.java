/*
 * Asks for a name in an alert dialog and, on Save, writes the wheelset row and its calculator
 * items through the content resolver, then reports to the host activity. onCreateDialog reads the
 * wheelset id from the arguments and, for a saved wheelset, loads its name and gid. save then
 * either updates that row or inserts a new one, and replaces the wheelset's items row. The
 * arguments carry the description and, under key "0", a bundle of calculator values. The host
 * activity must implement WheelsetListener.
 */
package org.quavedex.wheeler;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.quavedex.wheeler.data.WheelerContract;

import java.util.UUID;

/**
 * Saves the wheelset state given in the arguments under a name: a new wheelset, or the loaded one
 * ("current-wheelset-id") again. The host learns the result through WheelsetListener.
 */
public class SaveWheelsetDialog extends DialogFragment {

    /**
     * Calculator values copied as doubles. Each name is both the bundle key and the items column
     * it fills.
     */
    private static final String[] DOUBLE_COLUMNS = {"erd", "offset", "left_flange_diameter",
            "right_flange_diameter", "left_flange_distance", "right_flange_distance", "hub_length",
            "spoke_hole"};
    private static final String[] INT_COLUMNS = {"spoke_num", "left_intersections", "right_intersections"};

    private EditText nameField;
    /**
     * Stays -1 for a new wheelset until save inserts its row. A positive value means the row
     * already exists and save updates it.
     */
    private long wheelsetId = -1;
    /**
     * The gid read from the loaded row. It is null for a new wheelset until save generates one.
     */
    private String gid;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
        nameField = (EditText) view.findViewById(R.id.newName);

        // A loaded wheelset keeps its gid and offers its name again.
        wheelsetId = getArguments().getLong("current-wheelset-id", -1);
        if (wheelsetId > 0) {
            Cursor cursor = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(WheelerContract.WheelsetsTable.CONTENT_URI, wheelsetId),
                    new String[]{"name", "gid"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // On re-creation the edit field brings back its own text, so the stored name
                    // is appended only when there is no saved state, which keeps it from being
                    // doubled.
                    if (savedInstanceState == null) {
                        nameField.append(cursor.getString(0));
                    }
                    gid = cursor.getString(1);
                }
                cursor.close();
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.title_save)
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        save();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create();
    }

    private void save() {
        final String name = nameField.getText().toString();
        // An empty name shows a message and writes nothing to the database.
        if (TextUtils.isEmpty(name)) {
            MessageUtil.showMessage(this, R.string.name_is_mandatory, Snackbar.LENGTH_LONG, 0, null);
            return;
        }

        final Bundle state = getArguments();
        final ContentResolver resolver = getActivity().getContentResolver();
        final ContentValues wheelset = new ContentValues();
        wheelset.put("name", name);
        wheelset.put("description", state.getString("description"));
        // A gid is generated only when none was loaded. An update leaves the stored gid untouched
        // because the column is not in the values.
        if (TextUtils.isEmpty(gid)) {
            gid = UUID.randomUUID().toString();
            wheelset.put("gid", gid);
        }

        if (wheelsetId > 0) {
            resolver.update(ContentUris.withAppendedId(WheelerContract.WheelsetsTable.CONTENT_URI, wheelsetId),
                    wheelset, null, null);
        } else {
            // date_created is set only on insert, so later updates keep the first save time.
            wheelset.put("date_created", System.currentTimeMillis());
            Uri uri = resolver.insert(WheelerContract.WheelsetsTable.CONTENT_URI, wheelset);
            // parseId takes the last path segment of the uri the provider returns, e.g.
            // .../wheelsets/7 gives 7. Later saves from this dialog then update that row.
            wheelsetId = ContentUris.parseId(uri);
        }

        // The calculator inputs replace the wheelset's items row.
        final String[] args = {Long.toString(wheelsetId)};
        // Deleting first keeps one items row per wheelset: each save replaces the row instead of
        // adding another.
        resolver.delete(WheelerContract.ItemsTable.CONTENT_URI, "wheelset_id = ?", args);
        final ContentValues items = new ContentValues();
        items.put("wheelset_id", wheelsetId);
        final Bundle calc = state.getBundle("0");
        if (calc != null) {
            for (String key : DOUBLE_COLUMNS) {
                // Keys absent from the bundle are left out of the values, so those columns are
                // stored as NULL rather than 0.
                if (calc.containsKey(key)) {
                    items.put(key, calc.getDouble(key));
                }
            }
            for (String key : INT_COLUMNS) {
                if (calc.containsKey(key)) {
                    items.put(key, calc.getInt(key));
                }
            }
        }
        resolver.insert(WheelerContract.ItemsTable.CONTENT_URI, items);

        // The cast throws ClassCastException if the host activity does not implement
        // WheelsetListener.
        final WheelsetListener listener = (WheelsetListener) getActivity();
        listener.setWheelsetId(wheelsetId);
        listener.setSubtitle(name);
        listener.setGid(gid);
        // These calls run only after the database writes. The host therefore gets the final id,
        // name and gid together with the cleared unsaved mark.
        listener.markSaved();
    }
}
