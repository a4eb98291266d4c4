/*
 * Subclasses supply the database helper, which onCreate keeps, and the three write hooks. Insert,
 * update and delete each run their hook inside inTransaction, which opens the writable database,
 * and only then call notifyChange. The database is opened on the first write, not in onCreate, and
 * mDb is set to it before each hook runs so the hook can use it. A write before onCreate fails,
 * since the helper is still null.
 */
package com.motorola.blur.provider.suggestions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.function.Supplier;

/**
 * A content provider over one SQLite database: each insert, update and delete runs in a single
 * transaction on the helper's writable database, and observers are told once it is committed,
 * when something changed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;
    /**
     * Null until the first insert, update or delete; after that, the database of the latest write.
     */
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null result counts as nothing inserted: the transaction still commits, but no one is
        // notified.
        Uri result = inTransaction(() -> insertInTransaction(uri, values));
        if (result != null) {
            notifyChange();
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return notifyIfChanged(
                inTransaction(() -> updateInTransaction(uri, values, selection, selectionArgs)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return notifyIfChanged(inTransaction(() -> deleteInTransaction(uri, selection, selectionArgs)));
    }

    /**
     * Only a positive count notifies, so an update or delete that matches no rows stays silent.
     */
    private int notifyIfChanged(int count) {
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private <T> T inTransaction(Supplier<T> work) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        mDb = db;
        db.beginTransaction();
        try {
            // If the work throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back; the exception then leaves insert, update or delete before any notification.
            T result = work.get();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
