/*
 * Serves the contract's uris from one SQLite database. Each call first maps the uri to a table
 * with table(), then narrows the selection with where() and whereArgs(). An id uri adds "_id = ?"
 * bound to its last path segment, and a search uri wraps the caller's MATCH selection in a
 * subquery on the fts4 table. Triggers keep the search table in step with wheelsets and remove a
 * deleted wheelset's items. Queries register on the root uri and every write notifies it, so any
 * change reaches every open cursor.
 */
package org.quavedex.wheeler.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the wheelsets, their calculator items and a full-text index of their names and notes.
 * Every change is notified on {@link WheelerContract#CONTENT_URI}.
 */
public class WheelerProvider extends ContentProvider {

    private static final int WHEELSETS = 1;
    private static final int WHEELSET_ID = 2;
    private static final int ITEMS = 3;
    private static final int SEARCH = 4;

    /**
     * A uri that matches no pattern gives NO_MATCH, which table() turns into
     * IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(WheelerContract.AUTHORITY, "wheelsets", WHEELSETS);
        // The # pattern accepts only digits, so whereArgs can pass the last segment straight
        // through as the row id.
        MATCHER.addURI(WheelerContract.AUTHORITY, "wheelsets/#", WHEELSET_ID);
        MATCHER.addURI(WheelerContract.AUTHORITY, "items", ITEMS);
        MATCHER.addURI(WheelerContract.AUTHORITY, "search", SEARCH);
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "wheeler.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE wheelsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " description TEXT, gid TEXT, date_created INTEGER)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, wheelset_id INTEGER,"
                    + " erd REAL, offset REAL, left_flange_diameter REAL, right_flange_diameter REAL,"
                    + " left_flange_distance REAL, right_flange_distance REAL, hub_length REAL,"
                    + " spoke_hole REAL, spoke_num INTEGER, left_intersections INTEGER,"
                    + " right_intersections INTEGER)");
            // The fts4 table shares row ids with wheelsets through docid, which the triggers below
            // set to the wheelset _id.
            db.execSQL("CREATE VIRTUAL TABLE wheelsets_search USING fts4(name, description)");
            db.execSQL("CREATE TRIGGER wheelsets_inserted AFTER INSERT ON wheelsets BEGIN"
                    + " INSERT INTO wheelsets_search (docid, name, description)"
                    + " VALUES (new._id, new.name, new.description); END");
            db.execSQL("CREATE TRIGGER wheelsets_updated AFTER UPDATE ON wheelsets BEGIN"
                    + " UPDATE wheelsets_search SET name = new.name, description = new.description"
                    + " WHERE docid = new._id; END");
            // Deleting a wheelset also removes its search entry and its items rows, so callers
            // never delete items separately.
            db.execSQL("CREATE TRIGGER wheelsets_deleted AFTER DELETE ON wheelsets BEGIN"
                    + " DELETE FROM wheelsets_search WHERE docid = old._id;"
                    + " DELETE FROM items WHERE wheelset_id = old._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists.
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Gives the table of a uri; a wheelset id uri narrows the selection to that row.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case WHEELSETS:
            case WHEELSET_ID:
            // A search uri reads the wheelsets table itself, so results carry the normal wheelset
            // columns. where() limits them to the ids that match.
            case SEARCH:
                return "wheelsets";
            case ITEMS:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case WHEELSET_ID:
                return DatabaseUtils.concatenateWhere(selection, "_id = ?");
            // A null selection returns every wheelset. Otherwise "MATCH ?" becomes "_id IN (SELECT
            // docid FROM wheelsets_search WHERE wheelsets_search MATCH ?)", and the caller's args
            // are bound unchanged.
            case SEARCH:
                // The selection is "MATCH ?", applied to the full-text table.
                return selection == null ? null
                        : "_id IN (SELECT docid FROM wheelsets_search WHERE wheelsets_search " + selection + ")";
            default:
                return selection;
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) == WHEELSET_ID) {
            // The id goes after the caller's args, matching the "_id = ?" that concatenateWhere
            // placed last. For .../wheelsets/7 with no args, the result is {"7"}.
            return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        return selectionArgs;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(WheelerContract.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on the same root uri that every write notifies, so a change to any table
        // marks this cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), WheelerContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // Search and id uris are rejected for insert; only the two tables accept new rows.
        if (match != WHEELSETS && match != ITEMS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // A failed insert returns null and sends no notification.
        if (id == -1) {
            return null;
        }
        notifyChange();
        // For example, row 7 inserted into wheelsets gives .../wheelsets/7.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Notifies only when rows actually changed, so a delete or update that matches nothing
        // triggers no reloads.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }
}
