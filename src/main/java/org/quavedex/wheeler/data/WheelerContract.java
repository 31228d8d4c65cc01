/*
 * Holds the authority and the content uris that the provider matches. The root uri is the one used
 * for every change notification and every cursor. Wheelsets, their items and full-text search each
 * have their own uri under the root, and only wheelsets takes an id suffix.
 */
package org.quavedex.wheeler.data;

import android.net.Uri;

/**
 * Uris of the wheelsets content provider.
 */
public final class WheelerContract {
    public static final String AUTHORITY = "org.quavedex.wheeler.data";

    /**
     * Every change is notified on this uri, and every cursor carries it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private WheelerContract() {
    }

    /**
     * Saved wheelsets: _id, name, description, gid, date_created.
     */
    public static final class WheelsetsTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(WheelerContract.CONTENT_URI, "wheelsets");
        /**
         * Ends in a slash, so appending a row id as text gives an id uri, e.g. .../wheelsets/ plus
         * 7.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(CONTENT_URI + "/");
    }

    /**
     * The calculator inputs of each wheelset, keyed by wheelset_id.
     */
    public static final class ItemsTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(WheelerContract.CONTENT_URI, "items");
    }

    /**
     * Wheelsets found through the full-text index of their name and description; the selection
     * is "MATCH ?".
     */
    public static final class WheelsetsSearchTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(WheelerContract.CONTENT_URI, "search");
    }
}
