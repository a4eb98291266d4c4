/*
 * Runs a content provider that stores suggestion scoring tables and answers ranked suggestion
 * queries. The five table URIs (contacts, data and group scoreboards, config, thresholds) are read
 * through SQLiteQueryBuilder over views that SuggestionsDatabaseHelper supplies. Updates and
 * deletes on those URIs first query the matching rows and then change each row by its _id through
 * mDb. Contact and data suggestion URIs run in two stages: a grouped join over the cached
 * suggestions view keeps the best-scoring row per contact, then the collected ids are looked up
 * again in ContactsContract with the caller's projection, selection and sort order. Group
 * suggestion URIs stop after the first stage, and every entry point relies on mDbHelper having
 * been set by onCreate.
 */
package com.motorola.blur.provider.suggestions;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SuggestionsProvider extends SQLiteContentProvider {
    private static final String TAG = SuggestionsProvider.class.getSimpleName();

    /**
     * Maps each fixed path under the suggestions authority to one of the codes below. An unmatched
     * URI yields UriMatcher.NO_MATCH, which every switch in this class sends to a default branch
     * that throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes come in families of hundreds, with sub-paths in the tens: contacts is 1300 and
     * contacts/update to contacts/global are 1310 to 1360. The switches only compare codes for
     * equality, so the spacing has no effect on behaviour, but each code must stay unique.
     */
    private static final int CONTACTS_SCOREBOARD = 1000;
    private static final int SUGGESTION_CONFIG = 1100;
    private static final int SUGGESTION_THRESHOLDS = 1200;
    private static final int SUGGESTION_CONTACTS = 1300;
    private static final int SUGGESTION_CONTACTS_UPDATE = 1310;
    private static final int SUGGESTION_CONTACTS_CLEANUP = 1320;
    private static final int SUGGESTION_CONTACTS_TEXT = 1330;
    private static final int SUGGESTION_CONTACTS_PHONE = 1340;
    private static final int SUGGESTION_CONTACTS_EMAIL = 1350;
    private static final int SUGGESTION_CONTACTS_GLOBAL = 1360;
    private static final int DATA_SCOREBOARD = 1400;
    private static final int SUGGESTION_DATA = 1500;
    private static final int SUGGESTION_DATA_UPDATE = 1510;
    private static final int SUGGESTION_DATA_CLEANUP = 1520;
    private static final int SUGGESTION_DATA_TEXT = 1530;
    private static final int SUGGESTION_DATA_PHONE = 1540;
    private static final int SUGGESTION_DATA_EMAIL = 1550;
    private static final int SUGGESTION_DATA_GLOBAL = 1560;
    private static final int SUGGESTION_GROUPS = 1600;
    private static final int SUGGESTION_GROUPS_CALENDAR = 1610;
    private static final int SUGGESTION_GROUPS_LOCATION = 1620;
    private static final int GROUPS_SCOREBOARD = 1630;
    private static final int SUGGESTION_GROUPS_UPDATE = 1640;
    private static final int SUGGESTION_GROUPS_CLEANUP = 1650;
    
    /**
     * This clause has one placeholder. The suggestion cases join two copies with " OR " so that a
     * plain mimetype and its "_frequent" variant are matched together, and they supply one
     * argument per copy.
     */
    private static final String SELECT_SUGGESTION_MIMETYPE = "suggestion_mimetype=?";

    /**
     * Set by initialize during onCreate. If it ends up null, onCreate returns false and every
     * other method here would fail on first use.
     */
    private SuggestionsDatabaseHelper mDbHelper;
    
    static {
        // No pattern uses # or * wildcards, so only these exact paths match. The id-suffixed URI
        // that insertInTransaction returns, such as contacts_scoreboard/42, matches no code here.
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts_scoreboard", 
        		CONTACTS_SCOREBOARD);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data_scoreboard", 
        		DATA_SCOREBOARD);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "suggestion_config", 
        		SUGGESTION_CONFIG);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "suggestion_thresholds", 
        		SUGGESTION_THRESHOLDS);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts",
                SUGGESTION_CONTACTS);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts/update",
                SUGGESTION_CONTACTS_UPDATE);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts/cleanup",
                SUGGESTION_CONTACTS_CLEANUP);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts/text",
                SUGGESTION_CONTACTS_TEXT);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts/phone",
                SUGGESTION_CONTACTS_PHONE);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts/email",
                SUGGESTION_CONTACTS_EMAIL);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "contacts/global",
                SUGGESTION_CONTACTS_GLOBAL);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data",
                SUGGESTION_DATA);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data/update",
                SUGGESTION_DATA_UPDATE);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data/cleanup",
                SUGGESTION_DATA_CLEANUP);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data/text",
                SUGGESTION_DATA_TEXT);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data/phone",
                SUGGESTION_DATA_PHONE);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data/email",
                SUGGESTION_DATA_EMAIL);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "data/global",
                SUGGESTION_DATA_GLOBAL);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "group_scoreboard",
                GROUPS_SCOREBOARD);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "groups",
                SUGGESTION_GROUPS);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "groups/calendar",
                SUGGESTION_GROUPS_CALENDAR);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "groups/location",
                SUGGESTION_GROUPS_LOCATION);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "groups/update",
                SUGGESTION_GROUPS_UPDATE);
        sUriMatcher.addURI("com.motorola.blur.suggestions", "groups/cleanup",
                SUGGESTION_GROUPS_CLEANUP);
     
    }

    /**
     * Stores the SQL "fromField AS toField" under the key toField, so a projection that asks for
     * toField selects fromField renamed. For example, addProjection(map, "id", "_id") puts "_id AS
     * id".
     */
    private static void addProjection(HashMap<String, String> map,
            String toField, String fromField) {
        map.put(toField, fromField + " AS "  + toField);
    }
    /**
     * Every map below maps its column names to themselves. Its main effect is that
     * SQLiteQueryBuilder rejects any projected column that is not a key, and the
     * *UpdateOrDeleteQuery COLUMNS arrays must stay within these keys.
     */
    public static final HashMap<String, String> sContactsScoreboardProjectionMap;

    static {
        // contacts_scoreboard view
        sContactsScoreboardProjectionMap = new HashMap<String, String>();
        sContactsScoreboardProjectionMap.put("_id", "_id");
        sContactsScoreboardProjectionMap.put("contact_id", "contact_id");
        sContactsScoreboardProjectionMap.put("rule_mimetype", "rule_mimetype");
    }

    /**
     * Used for data_scoreboard queries. Adds data_id to the contacts scoreboard columns.
     */
    public static final HashMap<String, String> sDataScoreboardProjectionMap;

    static {
        // data_scoreboard view
        sDataScoreboardProjectionMap = new HashMap<String, String>();
        sDataScoreboardProjectionMap.put("_id", "_id");
        sDataScoreboardProjectionMap.put("data_id", "data_id");
        sDataScoreboardProjectionMap.put("contact_id", "contact_id");
        sDataScoreboardProjectionMap.put("rule_mimetype", "rule_mimetype");
    }

    /**
     * Used for suggestion_config queries, including the row lookup in
     * updateOrDeleteSuggestionConfig.
     */
    public static final HashMap<String, String> sSuggestionConfigProjectionMap;

    static {
        // suggestion_config view
        sSuggestionConfigProjectionMap = new HashMap<String, String>();
        sSuggestionConfigProjectionMap.put("_id", "_id");
        sSuggestionConfigProjectionMap.put("suggestion_mimetype", "suggestion_mimetype");
        sSuggestionConfigProjectionMap.put("rule_mimetype", "rule_mimetype");
        sSuggestionConfigProjectionMap.put("rule_score", "rule_score");
    }

    /**
     * Used for suggestion_thresholds queries and for the row lookup before updating or deleting
     * thresholds.
     */
    public static final HashMap<String, String> sSuggestionThresholdsProjectionMap;

    static {
        // suggestion_thresholds view
        sSuggestionThresholdsProjectionMap = new HashMap<String, String>();
        sSuggestionThresholdsProjectionMap.put("_id", "_id");
        sSuggestionThresholdsProjectionMap.put("suggestion_mimetype", "suggestion_mimetype");
        sSuggestionThresholdsProjectionMap.put("threshold", "threshold");
    }

    /**
     * Keys match the output columns of the derived table built by
     * setTablesAndProjectionMapForCachedSuggestions. MAX_score is the alias of the MAX(score)
     * aggregate, not a stored column.
     */
    public static final HashMap<String, String> sSuggestionContactsSuggestionsProjectionMap;

    static {
        // cached_suggestions view
        sSuggestionContactsSuggestionsProjectionMap = new HashMap<String, String>();
        sSuggestionContactsSuggestionsProjectionMap.put("contact_id", "contact_id");
        sSuggestionContactsSuggestionsProjectionMap.put("data_id", "data_id");
        sSuggestionContactsSuggestionsProjectionMap.put("MAX_score","MAX_score");
    }

    /**
     * Used for group_scoreboard queries and for the row lookup in updateOrDeleteGroupsScoreboard.
     */
    public static final HashMap<String, String> sGroupScoreboardProjectionMap;

    static {
        // group_scoreboard view
        sGroupScoreboardProjectionMap = new HashMap<String, String>();
        sGroupScoreboardProjectionMap.put("_id", "_id");
        sGroupScoreboardProjectionMap.put("group_id", "group_id");
        sGroupScoreboardProjectionMap.put("rule_mimetype", "rule_mimetype");
    }

    /**
     * Keys match the columns selected by the outer SELECT in
     * setTablesAndProjectionMapForCachedGroupsSuggestions.
     */
    public static final HashMap<String, String> sSuggestionGroupsSuggestionsProjectionMap;
    static {
        // cached group suggestions view
        sSuggestionGroupsSuggestionsProjectionMap = new HashMap<String, String>();
        sSuggestionGroupsSuggestionsProjectionMap.put("group_id", "group_id");
        sSuggestionGroupsSuggestionsProjectionMap.put("suggestion_mimetype", "suggestion_mimetype");
        sSuggestionGroupsSuggestionsProjectionMap.put("MAX_score","MAX_score");
    }
    /**
     * super.onCreate() runs before initialize so that the helper can be read back. Any
     * RuntimeException, including a failed cast of the helper, is logged, and the provider then
     * reports a failed start by returning false.
     */
    @Override
    public boolean onCreate() {
    	super.onCreate();
        try {
            return initialize();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot start provider", e);
        }
        return false;
    }

    /**
     * Reads the helper through the base class and casts it to SuggestionsDatabaseHelper. Returns
     * true only if a helper is present.
     */
    private boolean initialize() {
        mDbHelper = (SuggestionsDatabaseHelper) getDatabaseHelper();
        return mDbHelper != null;
    }

    /**
     * Only the five table URIs can be deleted; suggestion, update and cleanup paths throw
     * UnsupportedOperationException. The result is the number of rows removed, summed over the
     * rows that the selection matched.
     */
    @Override
    protected int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs) {
        final int match = sUriMatcher.match(uri);
        int count = 0;
        // mDb must be assigned before dispatch because the updateOrDelete* helpers write through
        // mDb, not through a local database.
        mDb = mDbHelper.getWritableDatabase();

        switch (match) {
            case CONTACTS_SCOREBOARD:
                 // values is null for a delete. The helpers never touch it in that case because
                 // isDelete is tested first.
                 count = updateOrDeleteContactsScoreboard(uri, null, selection,
                        selectionArgs, true);
                break;
            case DATA_SCOREBOARD:
                count = updateOrDeleteDataScoreboard(uri, null, selection,
                        selectionArgs, true);
               break;
            case SUGGESTION_CONFIG:
                count = updateOrDeleteSuggestionConfig(uri, null, selection,
                        selectionArgs, true);
               break;
            case SUGGESTION_THRESHOLDS:
                count = updateOrDeleteSuggestionThresholds(uri, null, selection,
                        selectionArgs, true);
               break;
            case GROUPS_SCOREBOARD:
                count = updateOrDeleteGroupsScoreboard(uri, null, selection,
                        selectionArgs, true);
               break;
            default: 
                throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
        }
        return count; 
    }

    /**
     * Supplies SuggestionsDatabaseHelper.getInstance(context). The narrowed return type matches
     * the cast that initialize applies to the helper.
     */
    @Override
    protected SuggestionsDatabaseHelper getDatabaseHelper(Context context) {
        return SuggestionsDatabaseHelper.getInstance(context);
    }

    /**
     * Each table URI hands values to its own insert method on mDbHelper, which returns the new row
     * id. Suggestion URIs cannot be inserted into and throw.
     */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        long rowId;
        switch(sUriMatcher.match(uri)) {
            case CONTACTS_SCOREBOARD:
                rowId = mDbHelper.contactsScoreboardInsert(values); 
            break;
            case DATA_SCOREBOARD:
                rowId = mDbHelper.dataScoreboardInsert(values); 
            break;
            case SUGGESTION_CONFIG:
                rowId = mDbHelper.suggestionConfigInsert(values); 
            break;
            case SUGGESTION_THRESHOLDS:
                rowId = mDbHelper.suggestionThresholdsInsert(values); 
            break;
            case GROUPS_SCOREBOARD:
                rowId = mDbHelper.groupScoreboardInsert(values); 
            break;
            default: 
                throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
        }
        // A negative row id reports a failed insert as null. Otherwise the id is appended to the
        // request URI, so row 42 on contacts_scoreboard yields contacts_scoreboard/42.
        return (rowId < 0) ? null : ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * One notification on Suggestions.AUTHORITY_URI is sent whatever table changed. This is the
     * same URI that every query cursor here registers with setNotificationUri.
     */
    @Override
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(Suggestions.AUTHORITY_URI, null);
    }
    
    /**
     * Table URIs are updated row by row through the updateOrDelete* helpers. The update paths
     * rebuild cached suggestion data through mDbHelper and ignore values, selection and arguments.
     * Any other URI throws UnsupportedOperationException.
     */
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final int match = sUriMatcher.match(uri);
        int count = 0;
        mDb = mDbHelper.getWritableDatabase();

        switch (match) {
            case CONTACTS_SCOREBOARD:
                count = updateOrDeleteContactsScoreboard(uri, values, selection,
                        selectionArgs, false);
                break;
            case DATA_SCOREBOARD:
                count = updateOrDeleteDataScoreboard(uri, values, selection,
                        selectionArgs, false);
                break;
            case SUGGESTION_CONFIG:
                count = updateOrDeleteSuggestionConfig(uri, values, selection,
                        selectionArgs, false);
                break;
            case SUGGESTION_THRESHOLDS:
                count = updateOrDeleteSuggestionThresholds(uri, values, selection,
                        selectionArgs, false);
                break;
            // contacts/update and data/update share one cache, so both call
            // updateCachedSuggestions. The count returned is whatever that helper reports.
            case SUGGESTION_CONTACTS_UPDATE:
            case SUGGESTION_DATA_UPDATE:
                count = mDbHelper.updateCachedSuggestions(mDb);
                break;
            // Group suggestions have their own cache, which updateCachedGroupSuggestions rebuilds
            // with the same writable mDb.
            case SUGGESTION_GROUPS_UPDATE:
                count = mDbHelper.updateCachedGroupSuggestions(mDb);
                break;
            case SUGGESTION_CONTACTS_CLEANUP:
            case SUGGESTION_DATA_CLEANUP:
                Log.i(TAG, "TODO - SUGGESTION_CONTACTS_CLEANUP not implemented (TBD)");
                break;
            case SUGGESTION_GROUPS_CLEANUP:
                break;
            case GROUPS_SCOREBOARD:
                count = updateOrDeleteGroupsScoreboard(uri, values, selection,
                        selectionArgs, false);
                break;
            default: 
                throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
        }
        return count; 
    }

    /**
     * Finds the target rows by running query() on the same URI with the caller's selection, so the
     * selection is evaluated against the contacts scoreboard view and its projection map. It then
     * deletes or updates each row in the contacts_scoreboard table by _id and sums the per-row
     * counts.
     */
    private int updateOrDeleteContactsScoreboard(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean isDelete) {
        int count = 0;

        // The order of the tests matters: for a delete, values is null and must not be
        // dereferenced. An update with empty values does nothing and returns 0.
        if (isDelete || values.size() > 0) {
            // Because this goes through query(), a LIMIT parameter on the URI also caps how many
            // rows are changed. For example, LIMIT=2 touches at most two rows.
            Cursor c = query(uri, ContactsScoreboardUpdateOrDeleteQuery.COLUMNS, selection,
                    selectionArgs, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        if (isDelete) {
                            long contactsScoreboardId = c.getLong(ContactsScoreboardUpdateOrDeleteQuery._ID);
                            count += mDb.delete("contacts_scoreboard", "_id" + " =?", 
                                    new String[] { String.valueOf(contactsScoreboardId) });
                        } else {
                            // The caller's mimetype string is replaced by the id that
                            // getMimeTypeId resolves. This changes values in place, so on the
                            // second and later rows rule_mimetype is gone and the stored
                            // rule_mimetype_id is reused.
                            String mimeType = values.getAsString("rule_mimetype");
                            if (!TextUtils.isEmpty(mimeType)) {
                                values.put("rule_mimetype_id",
                                        mDbHelper.getMimeTypeId(mimeType));
                                values.remove("rule_mimetype");
                            }
                            // Each update targets one row by _id, so count ends up as the number
                            // of matched rows that were actually updated.
                            count += mDb.update("contacts_scoreboard", values,
                                    "_id" + " =?", 
                                    new String[] { String.valueOf(c.getLong(ContactsScoreboardUpdateOrDeleteQuery._ID)) });
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * Uses the same query-then-change-by-_id pattern on the data_scoreboard table. rule_mimetype
     * is likewise turned into rule_mimetype_id once and then reused for the following rows.
     */
    private int updateOrDeleteDataScoreboard(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean isDelete) {
        int count = 0;

        if (isDelete || values.size() > 0) {
            Cursor c = query(uri, DataScoreboardUpdateOrDeleteQuery.COLUMNS, selection,
                    selectionArgs, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        if (isDelete) {
                            long dataScoreboardId = c.getLong(DataScoreboardUpdateOrDeleteQuery._ID);
                            count += mDb.delete("data_scoreboard", "_id" + " =?", 
                                    new String[] { String.valueOf(dataScoreboardId) });
                        } else {
                            String mimeType = values.getAsString("rule_mimetype");
                            if (!TextUtils.isEmpty(mimeType)) {
                                values.put("rule_mimetype_id",
                                        mDbHelper.getMimeTypeId(mimeType));
                                values.remove("rule_mimetype");
                            }
                            count += mDb.update("data_scoreboard", values,
                                            "_id" + " =?", 
                                            new String[] { 
                                                String.valueOf(c.getLong(DataScoreboardUpdateOrDeleteQuery._ID)) 
                                            });
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * The config rows carry two mimetypes, so both suggestion_mimetype and rule_mimetype are
     * replaced by their ids before the per-row update. Each is replaced only when present and
     * non-empty.
     */
    private int updateOrDeleteSuggestionConfig(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean isDelete) {
        int count = 0;

        if (isDelete || values.size() > 0) {
            Cursor c = query(uri, SuggestionConfigUpdateOrDeleteQuery.COLUMNS, selection,
                    selectionArgs, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        if (isDelete) {
                            long suggestionConfigId = c.getLong(SuggestionConfigUpdateOrDeleteQuery._ID);
                            count += mDb.delete("suggestion_config", "_id" + " =?", 
                                    new String[] { String.valueOf(suggestionConfigId) } );
                        } else {
                            // If the caller sends only rule_mimetype, this branch is skipped and
                            // the row's suggestion mimetype id is left unchanged.
                            String SuggestionMimeType = values.getAsString("suggestion_mimetype");
                            if (!TextUtils.isEmpty(SuggestionMimeType)) {
                                values.put("suggestion_mimetype_id",
                                        mDbHelper.getMimeTypeId(SuggestionMimeType));
                                values.remove("suggestion_mimetype");
                            }
                            String RuleMimeType = values.getAsString("rule_mimetype");
                            if (!TextUtils.isEmpty(RuleMimeType)) {
                                values.put("rule_mimetype_id",
                                        mDbHelper.getMimeTypeId(RuleMimeType));
                                values.remove("rule_mimetype");
                            }
                            count += mDb.update("suggestion_config", values,
                                                "_id" + " =?", 
                                                new String[] { String.valueOf(
                                                c.getLong(SuggestionConfigUpdateOrDeleteQuery._ID))});
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * Thresholds key on the suggestion mimetype only, so that is the single name converted to an
     * id before each per-_id update.
     */
    private int updateOrDeleteSuggestionThresholds(Uri uri, ContentValues values,
            String selection, String[] selectionArgs, boolean isDelete) {
        int count = 0;

        if (isDelete || values.size() > 0) {
            Cursor c = query(uri, SuggestionThresholdsUpdateOrDeleteQuery.COLUMNS, selection,
                    selectionArgs, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        if (isDelete) {
                            long suggestionThresholdsId = c.getLong(SuggestionThresholdsUpdateOrDeleteQuery._ID);
                            count += mDb.delete("suggestion_thresholds",
                                    "_id" + " =?", 
                                    new String[] { String.valueOf(suggestionThresholdsId) } );

                        } else {
                            String mimeType = values.getAsString("suggestion_mimetype");
                            if (!TextUtils.isEmpty(mimeType)) {
                                values.put("suggestion_mimetype_id",
                                        mDbHelper.getMimeTypeId(mimeType));
                                values.remove("suggestion_mimetype");
                            }
                            count += mDb.update("suggestion_thresholds", values,
                                            "_id" + " =?", 
                                            new String[] { 
                                                String.valueOf(
                                                        c.getLong(SuggestionThresholdsUpdateOrDeleteQuery._ID)) 
                                            });
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * Same pattern as the other scoreboards, applied to the group_scoreboard table. Unlike them,
     * this method has no null check on the lookup cursor before iterating.
     */
    private int updateOrDeleteGroupsScoreboard(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean isDelete) {
        int count = 0;

        if (isDelete || values.size() > 0) {
            Cursor c = query(uri, GroupScoreboardUpdateOrDeleteQuery.COLUMNS, selection,
                    selectionArgs, null);
            try {
                while (c.moveToNext()) {
                    if (isDelete) {
                        long groupScoreboardId = c.getLong(GroupScoreboardUpdateOrDeleteQuery._ID);
                        count += mDb.delete("group_scoreboard",
                                "_id" + " =?", 
                                new String[] { String.valueOf(groupScoreboardId) } );

                    } else {
                        String mimeType = values.getAsString("rule_mimetype");
                        if (!TextUtils.isEmpty(mimeType)) {
                            values.put("rule_mimetype_id",
                                    mDbHelper.getMimeTypeId(mimeType));
                            values.remove("rule_mimetype");
                        }
                        count += mDb.update("group_scoreboard", values,
                                        "_id" + " =?", 
                                        new String[] { 
                                            String.valueOf(
                                                    c.getLong(GroupScoreboardUpdateOrDeleteQuery._ID)) 
                                        });
                    }
                }
            } finally {
                c.close();
            }
        }
        return count;
    }

    /**
     * Returns a directory type for the table URIs and for the two group suggestion paths. The
     * contacts and data suggestion paths, the groups root and the update and cleanup paths are not
     * listed here and throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        int match = sUriMatcher.match(uri);
        switch (match) {
            case CONTACTS_SCOREBOARD:
                return "vnd.android.cursor.dir/blur_table_contacts_scoreboard";
            case DATA_SCOREBOARD:
                return "vnd.android.cursor.dir/blur_table_data_scoreboard";
            case SUGGESTION_CONFIG:
                return "vnd.android.cursor.dir/blur_table_suggestion_config";
            case SUGGESTION_THRESHOLDS:
                return "vnd.android.cursor.dir/blur_table_suggestion_thresholds";
            case SUGGESTION_GROUPS_CALENDAR:
                return "vnd.android.cursor.dir/blur_suggestion_calendar";
            case SUGGESTION_GROUPS_LOCATION:
                return "vnd.android.cursor.dir/blur_suggestion_location";
            case GROUPS_SCOREBOARD:
                return "vnd.android.cursor.dir/blur_table_group_scoreboard";
            default:
                throw new IllegalArgumentException(mDbHelper.exceptionMessage(uri));
        }
    }

    /**
     * Table URIs only configure qb and then fall through to the shared query at the end of the
     * method. Every suggestion URI builds its own joined query and returns early. The LIMIT
     * parameter always applies to the first query that runs, which for the contacts and data paths
     * is the ranking query, not the final ContactsContract lookup.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] suggestionArgs = null;
        Cursor c;
        String groupBy = null;
        String limit = getLimit(uri);
        int match = sUriMatcher.match(uri);
        // sb is fresh for each call because the setTables* helpers append to it rather than
        // replace its contents.
        StringBuilder sb = new StringBuilder();
        StringBuilder sbSelectSuggestions;

        switch (match) {
            case CONTACTS_SCOREBOARD: 
                sb.append(mDbHelper.getContactsScoreboardView());
                qb.setTables(sb.toString());
                qb.setProjectionMap(sContactsScoreboardProjectionMap);
            break;

            case DATA_SCOREBOARD: 
                sb.append(mDbHelper.getDataScoreboardView());
                qb.setTables(sb.toString());
                qb.setProjectionMap(sDataScoreboardProjectionMap);
            break;

            case SUGGESTION_CONFIG: 
                sb.append(mDbHelper.getSuggestionConfigView());
                qb.setTables(sb.toString());
                qb.setProjectionMap(sSuggestionConfigProjectionMap);
            break;

            case SUGGESTION_THRESHOLDS: 
                sb.append(mDbHelper.getSuggestionThresholdsView());
                qb.setTables(sb.toString());
                qb.setProjectionMap(sSuggestionThresholdsProjectionMap);
            break;

            // An empty where and null arguments leave out the WHERE clause, so every suggestion
            // mimetype competes for each contact's best score.
            case SUGGESTION_CONTACTS:
                c = queryCachedContact(db, qb, sb, "", suggestionArgs, limit);
                // The caller's projection, selection, arguments and sort order are applied only in
                // this second stage, against ContactsContract.Contacts.
                return queryContactsSuggestions(c, projection, selection, selectionArgs, sortOrder);

            // The clause expands to "suggestion_mimetype=? OR suggestion_mimetype=?" with the text
            // and text_frequent types. queryCachedContact doubles these two arguments to four for
            // the two subqueries.
            case SUGGESTION_CONTACTS_TEXT: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                    {"vnd.android.cursor.dir/blur_suggestion_text",
                        "vnd.android.cursor.dir/blur_suggestion_text_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryContactsSuggestions(c, projection, selection, selectionArgs, sortOrder);

            case SUGGESTION_CONTACTS_PHONE: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                    {"vnd.android.cursor.dir/blur_suggestion_phone", 
                        "vnd.android.cursor.dir/blur_suggestion_phone_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryContactsSuggestions(c, projection, selection, selectionArgs, sortOrder);

            case SUGGESTION_CONTACTS_EMAIL: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                    {"vnd.android.cursor.dir/blur_suggestion_email",
                        "vnd.android.cursor.dir/blur_suggestion_email_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryContactsSuggestions(c, projection, selection, selectionArgs, sortOrder);

            case SUGGESTION_CONTACTS_GLOBAL: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                        {"vnd.android.cursor.dir/blur_suggestion_global",
                        "vnd.android.cursor.dir/blur_suggestion_global_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryContactsSuggestions(c, projection, selection, selectionArgs, sortOrder);
            
            // Same ranking as the contacts cases, with identical mimetype filters, but the second
            // stage collects data_id values and queries ContactsContract.Data.
            case SUGGESTION_DATA:
                c = queryCachedContact(db, qb, sb, "", suggestionArgs, limit);
                return queryDataSuggestions(c, projection, selection, selectionArgs, sortOrder);
                
            case SUGGESTION_DATA_TEXT: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                    {"vnd.android.cursor.dir/blur_suggestion_text",
                        "vnd.android.cursor.dir/blur_suggestion_text_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryDataSuggestions(c, projection, selection, selectionArgs, sortOrder);

            case SUGGESTION_DATA_PHONE: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                    {"vnd.android.cursor.dir/blur_suggestion_phone", 
                        "vnd.android.cursor.dir/blur_suggestion_phone_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryDataSuggestions(c, projection, selection, selectionArgs, sortOrder);

            case SUGGESTION_DATA_EMAIL: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                    {"vnd.android.cursor.dir/blur_suggestion_email", 
                            "vnd.android.cursor.dir/blur_suggestion_email_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryDataSuggestions(c, projection, selection, selectionArgs, sortOrder);

            case SUGGESTION_DATA_GLOBAL: 
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                sbSelectSuggestions.append(" OR ")
                    .append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                        {"vnd.android.cursor.dir/blur_suggestion_global",
                        "vnd.android.cursor.dir/blur_suggestion_global_frequent"};
                c = queryCachedContact(db, qb, sb, sbSelectSuggestions.toString(), 
                                suggestionArgs, limit);
                return queryDataSuggestions(c, projection, selection, selectionArgs, sortOrder);

            // The groups root uses a null where, so all mimetypes are ranked. The caller's
            // selection and arguments filter the joined rows, while the projection is fixed to
            // CachedGroupSuggestionsQuery.COLUMNS and rows are ordered by MAX_score descending.
            case SUGGESTION_GROUPS:
                setTablesAndProjectionMapForCachedGroupsSuggestions(qb, mDbHelper, sb, null);
                c = qb.query(db, CachedGroupSuggestionsQuery.COLUMNS, selection, selectionArgs,
                        null, null, CachedGroupSuggestionsQuery.COLUMN_MAX_SCORE + " DESC", limit);
                if (c != null) {
                    c.setNotificationUri(getContext().getContentResolver(), Suggestions.AUTHORITY_URI);
                }
                return c;
            // Calendar and location use a single placeholder with one argument, and the caller's
            // projection, selection, arguments and sort order are not passed on.
            case SUGGESTION_GROUPS_CALENDAR:
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                        {"vnd.android.cursor.dir/blur_suggestion_calendar"};
                return queryCachedGroups(db, qb, sb, sbSelectSuggestions.toString(),  
                        suggestionArgs, limit);
            case SUGGESTION_GROUPS_LOCATION:
                sbSelectSuggestions = new StringBuilder();
                sbSelectSuggestions.append(SELECT_SUGGESTION_MIMETYPE);
                suggestionArgs = new String[]
                        {"vnd.android.cursor.dir/blur_suggestion_location"};
                return queryCachedGroups(db, qb, sb, sbSelectSuggestions.toString(),  
                        suggestionArgs, limit);
            case GROUPS_SCOREBOARD: 
                sb.append(mDbHelper.getGroupScoreboardView());
                qb.setTables(sb.toString());
                qb.setProjectionMap(sGroupScoreboardProjectionMap);
            break;

            default: 
                throw new IllegalArgumentException(mDbHelper.exceptionMessage(uri));        
        }

        // Only the table URIs reach this point. groupBy is always null here, and the caller's
        // projection is checked against the projection map chosen above.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null, 
                sortOrder, limit); 
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), Suggestions.AUTHORITY_URI);
        }
        return c;
    }

        /**
         * Perform a query on the contacts using the composed contact_id's 
         * given in the input suggestions cursor.
         * 
         *   SELECT [projection]
         *           FROM [contacts]
         *           WHERE in_visible_group <> ?  
         *           AND ([selection])
         *           AND _id IN (?,?,..)
         *           ORDER BY [sortOrder]
         */
        private Cursor queryContactsSuggestions(Cursor suggestionCursor, String[] projection,
                String extraSelection, String[] selectionArgs, String sortOrder) 
        {
            // collect all contact ids 
            ArrayList<Long> contactIds = new ArrayList<Long> (suggestionCursor.getCount());
            // The input cursor is always closed here, even when reading fails.
            try {
                // The ids are collected in ranking order, highest MAX_score first, but the final
                // cursor is ordered by the caller's sortOrder, not by score.
                while (suggestionCursor.moveToNext()) {
                    contactIds.add(suggestionCursor.getLong(CachedSuggestionsQuery.CONTACT_ID));
                }
            } finally {
                suggestionCursor.close();
            }
            
            // build the new query:
            // SELECT [projection] FROM [contacts] 
            //         WHERE ([selection]) AND _id IN [contact_id]
            String contactSelection = new StringBuilder()
                            .append(Contacts.IN_VISIBLE_GROUP).append("<>?")
                            .append(" AND (").append(extraSelection == null ? 1 : extraSelection).append(")")
                            .append(" AND ").append(Contacts._ID)
                            .append(" IN ").append(PhoenixCompliantHelper.buildValueList(contactIds))
                            .toString();
            // The visibility placeholder comes first in contactSelection, so its argument "0" is
            // put before the caller's arguments. With caller arguments {"x"}, the query receives
            // {"0", "x"}, which keeps only contacts whose in_visible_group is not 0.
            String[] queryArgs = insertSelectionArg(selectionArgs, String.valueOf(0));
            // A null extraSelection becomes the always-true "(1)", so the id list and the
            // visibility test still apply.
            Cursor phoenixCompliantCursor = getContext().getContentResolver()
                                .query(Contacts.CONTENT_URI,
                                            projection,
                                            contactSelection,
                                            queryArgs,
                                            sortOrder);
            // The resolver cursor is passed, together with the context, to
            // PhoenixCompliantHelper.CopyTable.copyCursor, and its result is what the caller
            // receives.
            return PhoenixCompliantHelper.CopyTable.copyCursor(getContext(), phoenixCompliantCursor);
        }

    /**
     * Perform a query on the data using the composed data_id's 
     * given in the input suggestions cursor.
     * 
     *   SELECT [projection]
     *           FROM [data]
     *           WHERE in_visible_group <> ?  
     *           AND ([selection])
     *           AND _id IN (?,?,..)
     *           ORDER BY [sortOrder]
     */
    private Cursor queryDataSuggestions(Cursor suggestionCursor, String[] projection,
            String extraSelection, String[] selectionArgs, String sortOrder) 
    {
        // collect all data ids 
        ArrayList<Long> dataIds = new ArrayList<Long> (suggestionCursor.getCount());
        try {
            // The input cursor is closed in finally, so it is released even if reading a row
            // throws.
            while (suggestionCursor.moveToNext()) {
                // Rows with a null data_id are skipped, so the IN list holds only real ids.
                if (!suggestionCursor.isNull(CachedSuggestionsQuery.DATA_ID)) {
                    dataIds.add(suggestionCursor.getLong(CachedSuggestionsQuery.DATA_ID));
                }
            }
        } finally {
            suggestionCursor.close();
        }

        // build the new query:
        // SELECT [projection] FROM [data] 
        //         WHERE ([selection]) AND _id IN [data_id]
        String dataSelection = new StringBuilder()
                        .append(Data.IN_VISIBLE_GROUP).append("<>?")
                        .append(" AND (").append(extraSelection == null ? 1 : extraSelection).append(")")
                        .append(" AND ").append(Data._ID)
                        .append(" IN ").append(PhoenixCompliantHelper.buildValueList(dataIds))
                        .toString();
        // As in the contacts variant, "0" leads the argument array to match the
        // Data.IN_VISIBLE_GROUP placeholder that starts dataSelection.
        String[] queryArgs = insertSelectionArg(selectionArgs, String.valueOf(0));
        // This runs against ContactsContract.Data, so projection, selection and sortOrder must use
        // Data columns, not Contacts columns.
        Cursor phoenixCompliantCursor = getContext().getContentResolver()
                            .query(Data.CONTENT_URI,
                                        projection,
                                        dataSelection,
                                        queryArgs,
                                        sortOrder);
        return PhoenixCompliantHelper.CopyTable.copyCursor(getContext(), phoenixCompliantCursor);
    }

    /**
     * Apply the best matching suggestions for contacts:
     * 
     *   SELECT [data_id],[contact_id],[MAX_score]  FROM
     *   (
     *      SELECT [contact_id],MAX([score]) AS MAX_score FROM
     *          [cached_suggestions_view]
     *             WHERE [selection]
     *      GroupBy contact_id
     *   ) AS max_table 
     *       INNER JOIN
     *   (
     *      SELECT * FROM
     *          [cached_suggestions_view]
     *             WHERE [selection]
     *   ) AS data_table
     *   ON max_table.MAX_score=data_table.score AND max_table.contact_id=data_table.contact_id
     * @param where: the suggestion mimetype part of a where 
     *          clause to operate on the relations between the rules.
     * @param whereArgs: the suggestion mimetype arguments of a where 
     *          clause to operate on the relations between the rules.
     */
    private Cursor queryCachedContact(SQLiteDatabase db, SQLiteQueryBuilder qb, 
            StringBuilder sb, String where, String[] whereArgs, String limit) 
    {
        Cursor c;
        String groupBy = "contact_id";

        // the where clause is used twice in the statement, so the arguments are doubled
        if (whereArgs != null && whereArgs.length > 0) {
            String[] doubleWhereArgs = null;
            // The where clause appears once in max_table and once in data_table, and its
            // placeholders bind in that order. The arguments {A, B} are rebuilt by prepending in
            // reverse: the first pass gives [A, B] and the second gives [A, B, A, B].
            for (int wArgs=0;wArgs<2;wArgs++) {
                 for (int i=whereArgs.length-1;i>=0;i--){
                    doubleWhereArgs = prependSelectArg(whereArgs[i], doubleWhereArgs);
                }
            }
            whereArgs = doubleWhereArgs;
        }

        // The groupBy of contact_id is used twice: inside max_table to find each contact's top
        // score, and again on the outer query so the join yields one row per contact even when
        // several data rows share that top score.
        setTablesAndProjectionMapForCachedSuggestions(qb, mDbHelper, sb, where, groupBy);
        String sortOrder = CachedSuggestionsQuery.COLUMN_MAX_SCORE + " DESC";
        // The selection is null because all filtering lives inside the table expression. whereArgs
        // still bind to its placeholders, and the sort by MAX_score descending combined with limit
        // keeps the best N contacts.
        c = qb.query(db, CachedSuggestionsQuery.COLUMNS, null, whereArgs, groupBy, null, sortOrder, limit);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), Suggestions.AUTHORITY_URI);
        }
        return c;
    }

    /**
     * Appends a parenthesised derived table to sb and installs it, with the matching projection
     * map, on qb. For example, if contact 7 has data rows 11 and 12 scoring 3 and 5, max_table
     * yields (7, 5) and the join keeps data row 12. The method is public and static, so another
     * caller must pass an empty sb.
     */
    public static void setTablesAndProjectionMapForCachedSuggestions(SQLiteQueryBuilder qb,
            SuggestionsDatabaseHelper dbHelper, StringBuilder sb, String where, String groupBy) 
    {
        sb.append("(")
            .append("SELECT ")
            .append("data_id").append(",")
            .append("max_table.").append("contact_id").append(" AS ")
                .append("contact_id").append(",")
            .append(CachedSuggestionsQuery.COLUMN_MAX_SCORE);
        
        sb.append(" FROM ");
        sb.append("(")
            .append("SELECT ").append("contact_id").append(",")
                .append("MAX(").append("score").append(") AS ")
                .append(CachedSuggestionsQuery.COLUMN_MAX_SCORE)
            .append(" FROM (").append(dbHelper.getCachedSuggestionsView()).append(")");
        // TextUtils.isEmpty tests for null before trim runs, so a null, empty or blank where
        // produces no WHERE clause and no placeholders.
        if (!TextUtils.isEmpty(where) && !TextUtils.isEmpty(where.trim())) {
            sb.append(" WHERE ").append(where);
        }
        // groupBy is inserted as raw SQL, so it must name a column of the cached suggestions view.
        sb.append(" GROUP BY ").append(groupBy);
        sb.append(") AS max_table");
                    
        // Joining on both score and contact_id restores data_id, which the aggregate subquery
        // cannot return, by matching the rows that hold the maximum.
        sb.append(" INNER JOIN ");
        sb.append("("); 
        sb.append("SELECT * FROM (")
            .append(dbHelper.getCachedSuggestionsView())
            .append(")");
        if (!TextUtils.isEmpty(where) && !TextUtils.isEmpty(where.trim())) {
            sb.append(" WHERE ").append(where);
        }
        sb.append(") AS data_table");

        sb.append(" ON ")
                .append("max_table.").append(CachedSuggestionsQuery.COLUMN_MAX_SCORE)
                .append("=")
                .append("data_table.").append("score")
                .append(" AND ").append("max_table.").append("contact_id")
                .append("=").append("data_table.").append("contact_id");
        sb.append(")");
        // The string built so far becomes the FROM expression. Reusing qb or sb after this call
        // would append to or replace it.
        qb.setTables(sb.toString());

        qb.setProjectionMap(
                sSuggestionContactsSuggestionsProjectionMap);

    }

    /**
     * Apply the best matching suggestions for groups:
     * 
     *   SELECT [group_id],[suggestion_mimetype],[MAX_score]  FROM
     *   (
     *      SELECT [group_id],[suggestion_mimetype],MAX([score]) AS MAX_score FROM
     *          [cached_group_suggestions_view]
     *             WHERE [selection]
     *      Group by [group_id]
     *   ) AS max_table 
     *       INNER JOIN
     *   (
     *          [cached_group_suggestions_view]
     *   ) AS data_table
     *   ON max_table.MAX_score=data_table.score AND max_table.group_id=data_table.group_id
     * @param where: the suggestion mimetype part of a where 
     *          clause to operate on the relations between the rules.
     * @param whereArgs: the suggestion mimetype arguments of a where 
     *          clause to operate on the relations between the rules.
     */
    private Cursor queryCachedGroups(SQLiteDatabase db, SQLiteQueryBuilder qb, 
            StringBuilder sb, String where, String[] whereArgs, String limit) 
    {
        Cursor c;

        // The group where has a single placeholder because only max_table filters by mimetype,
        // which is why whereArgs are passed as they are, without doubling.
        setTablesAndProjectionMapForCachedGroupsSuggestions(qb, mDbHelper, sb, where);
        String sortOrder = CachedGroupSuggestionsQuery.COLUMN_MAX_SCORE + " DESC";
        // groupBy is null here, so unlike the contact query there is no outer grouping to collapse
        // joined rows that tie on score.
        c = qb.query(db, CachedGroupSuggestionsQuery.COLUMNS, null, whereArgs, null, null, sortOrder, limit);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), Suggestions.AUTHORITY_URI);
        }
        return c;
    }

    /**
     * Builds the group ranking table: max_table takes MAX(score) per group_id under the optional
     * where, then joins back to the full cached group view on score and group_id. The outer SELECT
     * takes group_id and suggestion_mimetype from max_table.
     */
    public static void setTablesAndProjectionMapForCachedGroupsSuggestions(SQLiteQueryBuilder qb,
            SuggestionsDatabaseHelper dbHelper, StringBuilder sb, String where) 
    {
        String groupBy = "group_id";
        sb.append("(")
            .append("SELECT ")
            .append("max_table.").append("group_id").append(" AS ")
                .append("group_id").append(",")
            .append("max_table.").append("suggestion_mimetype").append(" AS ")
                .append("suggestion_mimetype").append(",")
            .append(CachedGroupSuggestionsQuery.COLUMN_MAX_SCORE);
        
        sb.append(" FROM ");
        sb.append("(")
            .append("SELECT ").append("group_id").append(",")
                .append("suggestion_mimetype").append(",")
                .append("MAX(").append("score").append(") AS ")
                .append(CachedGroupSuggestionsQuery.COLUMN_MAX_SCORE)
            .append(" FROM (").append(dbHelper.getCachedGroupSuggestionsView()).append(")");
        // A null or blank where, as passed for the groups root, leaves max_table unfiltered.
        if (!TextUtils.isEmpty(where) && !TextUtils.isEmpty(where.trim())) {
            sb.append(" WHERE ").append(where);
        }
        sb.append(" GROUP BY ").append(groupBy);
        sb.append(") AS max_table");
                    
        // data_table is the unfiltered view, so the where clause and its argument count apply only
        // to max_table.
        sb.append(" INNER JOIN ");
        sb.append("(")
            .append(dbHelper.getCachedGroupSuggestionsView())
            .append(") AS data_table");
        sb.append(" ON ")
                .append("max_table.").append(CachedGroupSuggestionsQuery.COLUMN_MAX_SCORE)
                .append("=")
                .append("data_table.").append("score")
                .append(" AND ").append("max_table.").append("group_id")
                .append("=").append("data_table.").append("group_id");
        sb.append(")");
        qb.setTables(sb.toString());

        qb.setProjectionMap(
                sSuggestionGroupsSuggestionsProjectionMap);
    }

    /**
     * Returns a new array with arg at index 0 and the caller's arguments after it, and turns a
     * null arg into an empty string. For example, null arguments with "0" give {"0"}, and {"a",
     * "b"} give {"0", "a", "b"}.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        if (arg == null) {
            arg = "";
        }
        if (selectionArgs == null) {
            return new String[] { arg };
        } else {
            int newLength = selectionArgs.length + 1;
            String[] newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
            return newSelectionArgs;
        }
    }
    /**
     * Reads the LIMIT query parameter and normalises it through int parsing, so "007" becomes "7".
     * Negative values such as "-1", non-numbers and values beyond int range such as "99999999999"
     * are logged and yield null, meaning no limit.
     */
    private String getLimit(Uri uri) {
        String limitParam = getQueryParameter(uri, "LIMIT");
        if (limitParam != null) {
            try {
                int l = Integer.parseInt(limitParam);
                if (l < 0) {
                    Log.w(TAG, "Invalid limit parameter: " + limitParam);
                    return null;
                }
                return String.valueOf(l);
            } catch (NumberFormatException ex) {
                Log.w(TAG, "Invalid limit parameter: " + limitParam);
                return null;
            }
        }
        return null;
    }
    /**
     * Returns the decoded value of the given query parameter, or null if absent.
     */
    static String getQueryParameter(Uri uri, String parameter) {
        // Works on the encoded query and decodes only the value that it extracts, so escaped
        // characters in other parameters cannot break the search.
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        int queryLength = query.length();
        int parameterLength = parameter.length();
        int index = 0;
        // Searches for the name as a substring and accepts the first match that is followed by
        // '='. In "LIMITS=4&LIMIT=2", the match at 0 is followed by 'S', so the search resumes at
        // 5 and returns "2".
        do {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }
            index += parameterLength;
            // A name at the very end of the query has no '=' after it, so the result is null
            // rather than an index past the end.
            if (queryLength == index) {
                return null;
            }
            if (query.charAt(index) == '=') {
                index++;
                break;
            }
        } while (true);
        // The value runs up to the next '&' or to the end of the query. In "a=1&LIMIT=20", the
        // value starts at index 10 and "20" is returned.
        int ampIndex = query.indexOf('&', index);
        String value = ampIndex == -1 ? query.substring(index) : query.substring(index, ampIndex);
        return Uri.decode(value);
    }
    /**
     * COLUMNS is the projection used for the row lookup before an update or delete, and _ID is its
     * index for reading each row's key. Both must stay consistent with
     * sContactsScoreboardProjectionMap.
     */
    private interface ContactsScoreboardUpdateOrDeleteQuery {
        String[] COLUMNS = { "_id",
                "contact_id",
                "rule_mimetype"
        };

        int _ID = 0;
        int CONTACT_ID = 1;
        int MIMETYPE = 2;
    }

    /**
     * The row-lookup projection for data_scoreboard. The index constants follow the order of
     * COLUMNS, with _id at 0.
     */
    private interface DataScoreboardUpdateOrDeleteQuery {
        String[] COLUMNS = { "_id",
                "data_id",
                "contact_id",
                "rule_mimetype"
        };

        int _ID = 0;
        int DATA_ID = 1;
        int CONTACT_ID = 2;
        int MIMETYPE = 3;
    }

    /**
     * The row-lookup projection for suggestion_config. Every name must be a key of
     * sSuggestionConfigProjectionMap, or the lookup query throws.
     */
    private interface SuggestionConfigUpdateOrDeleteQuery {
        String[] COLUMNS = { "_id",
                "suggestion_mimetype",
                "rule_mimetype",
                "rule_score"
        };

        int _ID = 0;
        int SUGGESTION_MIMETYPE = 1;
        int RULE_MIMETYPE = 2;
        int RULE_SCORE = 3;
    }

    /**
     * The row-lookup projection for suggestion_thresholds. Only _id is needed to address each row
     * in the per-row update or delete.
     */
    private interface SuggestionThresholdsUpdateOrDeleteQuery {
        String[] COLUMNS = { "_id",
                "suggestion_mimetype",
                "threshold"
        };

        int _ID = 0;
        int SUGGESTION_MIMETYPE = 1;
        int THRESHOLD = 2;
    }

    /**
     * The row-lookup projection for group_scoreboard, read through sGroupScoreboardProjectionMap.
     */
    private interface GroupScoreboardUpdateOrDeleteQuery {
        String[] COLUMNS = { "_id",
                "group_id",
                "rule_mimetype"
        };

        int _ID = 0;
        int GROUP_ID = 1;
        int MIMETYPE = 2;
    }
    /**
     * CONTACT_ID and DATA_ID follow the COLUMNS order; queryContactsSuggestions and
     * queryDataSuggestions read the suggestion cursor through them.
     */
    private interface CachedSuggestionsQuery {
        String[] COLUMNS = { "contact_id",
                "data_id",
                "MAX_score"
        };

        /**
         * Used both as the SQL alias of MAX(score) in the joined table and in the sort clause, so
         * it must equal the MAX_score key in sSuggestionContactsSuggestionsProjectionMap.
         */
        String COLUMN_MAX_SCORE = "MAX_score";
        int CONTACT_ID = 0;
        int DATA_ID = 1;
        int SUGGESTION_MIMETYPE = 2;
        int SCORE = 3;
    }

    /**
     * The fixed projection for the group suggestion queries. The alias in COLUMN_MAX_SCORE must
     * match the one that setTablesAndProjectionMapForCachedGroupsSuggestions writes.
     */
    private interface CachedGroupSuggestionsQuery {
        String[] COLUMNS = { "group_id",
                "suggestion_mimetype",
                "MAX_score"
        };

        String COLUMN_MAX_SCORE = "MAX_score";
        int GROUP_ID = 0;
        int SUGGESTION_MIMETYPE = 1;
        int SCORE = 2;
    }
    /**
     * @param value to be prepended
     * @param selectArgs existing arguments, may be null
     * @return a new array with the value prepended to the given arguments
     */
    private static final String[] prependSelectArg(String value, String[] selectArgs) {
        // A null value becomes an empty string. Each call allocates a one-element-larger array, so
        // the caller must use the returned array rather than the one it passed in.
        if (value == null) {
            value = "";
        }
        if (selectArgs == null) {
            selectArgs = new String[1];
        } else {
            String[] newSelectArgs = new String[selectArgs.length + 1];
            System.arraycopy(selectArgs, 0, newSelectArgs, 1, selectArgs.length);
            selectArgs = newSelectArgs;
        }
        selectArgs[0] = value;
        return selectArgs;
    }       
}
