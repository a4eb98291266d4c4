/*
 * Stand-in of the device's contacts provider (ContactsContract.AUTHORITY), for the tests and the
 * example only: the app does not ship it. It keeps a contacts table and a data table in its own
 * in-memory SQLite database, takes inserts to fill them, and answers a query on
 * Contacts.CONTENT_URI or Data.CONTENT_URI by running the caller's projection, selection,
 * arguments and sort order on them. Only the columns that SuggestionsProvider and its clients
 * read are kept.
 */
package devicecontacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, in_visible_group INTEGER,"
                + " display_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " in_visible_group INTEGER, mimetype TEXT, data1 TEXT)");
        return true;
    }

    /** contacts or data, the first segment of content://com.android.contacts/contacts and /data. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("contacts") && !table.equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete both throw here, unlike the platform's contacts provider, which
        // changes rows; getType below also gives null where that provider names the contacts and
        // data types.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
