/*
 * Lets the user edit the name of one wheelset. The id comes from the arguments set by newInstance
 * and is kept in the saved state. On first creation the current name is loaded into the field
 * through a token-1 query, and the positive button writes the field back through a token-2 update
 * on the same row URI. The handler gets the EditText as the cookie of the query and the Activity
 * as the cookie of the update.
 */
package org.quavedex.wheeler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.quavedex.wheeler.data.WheelerContract.WheelsetsTable;

/**
 * Change name of current wheelset.
 */
public class RenameDialogFragment extends android.support.v4.app.DialogFragment {

    private EditText nameField;
    /**
     * Stays -1 until read from the arguments or the saved state. Renaming and loading happen only
     * while it is above 0.
     */
    private long wheelsetId = -1;
    private RenameQueryHandler queryHandler;

    public static RenameDialogFragment newInstance(long id) {
        RenameDialogFragment frag = new RenameDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong("wheelsetId", id);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * An empty name shows a message and writes nothing. Whether the update worked is checked in
     * onUpdateComplete.
     */
    private void rename() {
        if (wheelsetId > 0) {
            final String newName = nameField.getText().toString();
            if (!TextUtils.isEmpty(newName)) {
                final Uri uri = ContentUris.withAppendedId(WheelsetsTable.CONTENT_URI, wheelsetId);
                final ContentValues cv = new ContentValues();
                cv.put("name", newName);
                // The activity is the cookie so that the failure snackbar can find its coordinator
                // view after this dialog has closed.
                queryHandler.startUpdate(2, getActivity(), uri, cv, null, null);
            } else {
                MessageUtil.showMessage(this, R.string.name_is_mandatory,
                        Snackbar.LENGTH_LONG, 0, null);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved state takes priority over the arguments.
        if (savedInstanceState != null) {
            wheelsetId = savedInstanceState.getLong("wheelsetId", -1);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                wheelsetId = bundle.getLong("wheelsetId", -1);
            }
        }
        // Created here because onCreateDialog, which runs after onCreate, starts the query with
        // it.
        queryHandler = new RenameQueryHandler(getActivity().getContentResolver());
        super.onCreate(savedInstanceState);
    }

    /**
     * Static, so it holds no reference to the fragment. Everything it touches comes through the
     * cookie.
     */
    private static class RenameQueryHandler extends AsyncQueryHandler {

        RenameQueryHandler(ContentResolver cr) {
            super(cr);
        }

        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            if (1 == token) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (!TextUtils.isEmpty(name)) {
                            ((EditText) cookie).append(name);
                        }
                    }
                    cursor.close();
                }
            }
        }

        protected void onUpdateComplete(int token, Object cookie, int result) {
            if (2 == token) {
                // result is the number of rows updated, so both 0 and more than 1 are reported as
                // a failure.
                if (result != 1) {
                    MessageUtil.showSnackbar(((Activity) cookie)
                            .findViewById(R.id.coordinator), R.string.msg_rename_failed,
                            Snackbar.LENGTH_LONG, 0, null);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
        builder.setView(view);
        nameField = (EditText) view.findViewById(R.id.newName);

        // Skipped on recreation, because the query appends and would add the name again to the
        // field's restored text.
        if (wheelsetId > 0 && savedInstanceState == null) {
            final Uri uri = ContentUris.withAppendedId(WheelsetsTable.CONTENT_URI, wheelsetId);
            queryHandler.startQuery(1, nameField, uri,
                    new String[]{"name"}, null, null, null);
        }

        builder.setTitle(R.string.title_rename)
            .setPositiveButton(R.string.label_change, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rename();
                }
            })
            .setNegativeButton(R.string.label_cancel, null);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Makes the soft keyboard show as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("wheelsetId", wheelsetId);
        super.onSaveInstanceState(outState);
    }
}
