/*
 * One helper per process, made by getInstance on the application context, opens suggestions.db.
 * When the file is first created it builds eight tables and, through createView, one view for each
 * table except mimetypes. Writes to the five client tables go through the per-table insert
 * methods, which swap mime type names for ids that getMimeTypeId finds or adds.
 * updateCachedSuggestions and updateCachedGroupSuggestions empty and refill the two cache tables
 * from the scoreboards, the config and the thresholds, on whatever database the caller passes in.
 */
package com.motorola.blur.provider.suggestions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The suggestions database. Mime types are stored once, in the mimetypes table, and referred to
 * by id; each table has a view that shows them by name, which is what the provider queries. The
 * cached suggestions are rebuilt from the scoreboards by the configured rules and thresholds.
 */
public class SuggestionsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "suggestions.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by every caller in the process; getInstance is synchronized so two threads cannot
     * each build one.
     */
    private static SuggestionsDatabaseHelper sInstance;

    public static synchronized SuggestionsDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so an activity passed in
            // is not held for the life of the process.
            sInstance = new SuggestionsDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private SuggestionsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE keeps one id per name, so getMimeTypeId finds a name with a single lookup, and a
        // second insert of the same name fails.
        db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " mimetype TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE contacts_scoreboard (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, rule_mimetype_id INTEGER)");
        db.execSQL("CREATE TABLE data_scoreboard (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " data_id INTEGER, contact_id INTEGER, rule_mimetype_id INTEGER)");
        db.execSQL("CREATE TABLE group_scoreboard (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " group_id INTEGER, rule_mimetype_id INTEGER)");
        db.execSQL("CREATE TABLE suggestion_config (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " suggestion_mimetype_id INTEGER, rule_mimetype_id INTEGER, rule_score INTEGER)");
        db.execSQL("CREATE TABLE suggestion_thresholds (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " suggestion_mimetype_id INTEGER, threshold INTEGER)");
        // Both cache tables are filled only by cacheScores; cached_suggestions holds contact rows
        // with a null data_id alongside data rows.
        db.execSQL("CREATE TABLE cached_suggestions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, data_id INTEGER, suggestion_mimetype_id INTEGER,"
                + " score INTEGER)");
        db.execSQL("CREATE TABLE cached_group_suggestions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " group_id INTEGER, suggestion_mimetype_id INTEGER, score INTEGER)");

        createView(db, getContactsScoreboardView(), "contacts_scoreboard", "contact_id",
                "rule_mimetype");
        createView(db, getDataScoreboardView(), "data_scoreboard", "data_id, contact_id",
                "rule_mimetype");
        createView(db, getGroupScoreboardView(), "group_scoreboard", "group_id", "rule_mimetype");
        // For suggestion_config this runs CREATE VIEW suggestion_config_view AS SELECT
        // suggestion_config._id AS _id, rule_score, suggestion_mimetype.mimetype AS
        // suggestion_mimetype, rule_mimetype.mimetype AS rule_mimetype FROM suggestion_config LEFT
        // JOIN mimetypes AS suggestion_mimetype ON suggestion_mimetype._id =
        // suggestion_config.suggestion_mimetype_id, followed by the same join for rule_mimetype.
        createView(db, getSuggestionConfigView(), "suggestion_config", "rule_score",
                "suggestion_mimetype", "rule_mimetype");
        createView(db, getSuggestionThresholdsView(), "suggestion_thresholds", "threshold",
                "suggestion_mimetype");
        createView(db, getCachedSuggestionsView(), "cached_suggestions",
                "contact_id, data_id, score", "suggestion_mimetype");
        createView(db, getCachedGroupSuggestionsView(), "cached_group_suggestions",
                "group_id, score", "suggestion_mimetype");
    }

    /**
     * A view of table with its _id, the given columns, and each mime type column NAME as the name
     * that the table holds as NAME_id.
     */
    private static void createView(SQLiteDatabase db, String view, String table, String columns,
            String... mimeTypeColumns) {
        // _id is qualified because every joined mimetypes alias has an _id too; columns is pasted
        // in as written, so one string can list several names.
        StringBuilder select = new StringBuilder("SELECT ").append(table).append("._id AS _id, ")
                .append(columns);
        StringBuilder from = new StringBuilder(" FROM ").append(table);
        for (String name : mimeTypeColumns) {
            select.append(", ").append(name).append(".mimetype AS ").append(name);
            // Each join is aliased by the column's own name, so a table with two mime type columns
            // joins mimetypes twice without a clash; LEFT JOIN keeps rows whose id is null or
            // unknown and shows a null name for them.
            from.append(" LEFT JOIN mimetypes AS ").append(name).append(" ON ").append(name)
                    .append("._id = ").append(table).append('.').append(name).append("_id");
        }
        db.execSQL("CREATE VIEW " + view + " AS " + select + from);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * The tests expect every refused URI to give a message that starts with this text.
     */
    public String exceptionMessage(Uri uri) {
        return "Unknown or unsupported URI: " + uri;
    }

    public String getContactsScoreboardView() {
        return "contacts_scoreboard_view";
    }

    public String getDataScoreboardView() {
        return "data_scoreboard_view";
    }

    public String getGroupScoreboardView() {
        return "group_scoreboard_view";
    }

    public String getSuggestionConfigView() {
        return "suggestion_config_view";
    }

    public String getSuggestionThresholdsView() {
        return "suggestion_thresholds_view";
    }

    public String getCachedSuggestionsView() {
        return "cached_suggestions_view";
    }

    public String getCachedGroupSuggestionsView() {
        return "cached_group_suggestions_view";
    }

    /**
     * The id of a mime type name, which is added the first time it is asked for.
     */
    public long getMimeTypeId(String mimeType) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("mimetypes", new String[] { "_id" }, "mimetype=?",
                new String[] { mimeType }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("mimetype", mimeType);
        // insert returns the row id, which is the _id here because _id is the INTEGER PRIMARY KEY,
        // or -1 when the insert fails.
        return db.insert("mimetypes", null, values);
    }

    public long contactsScoreboardInsert(ContentValues values) {
        return insert("contacts_scoreboard", values, "rule_mimetype");
    }

    public long dataScoreboardInsert(ContentValues values) {
        return insert("data_scoreboard", values, "rule_mimetype");
    }

    public long groupScoreboardInsert(ContentValues values) {
        return insert("group_scoreboard", values, "rule_mimetype");
    }

    public long suggestionConfigInsert(ContentValues values) {
        return insert("suggestion_config", values, "suggestion_mimetype", "rule_mimetype");
    }

    public long suggestionThresholdsInsert(ContentValues values) {
        return insert("suggestion_thresholds", values, "suggestion_mimetype");
    }

    /**
     * Inserts the client's values, each non-empty mime type name stored as its id, as update
     * does. Returns the row id, or -1 when the row could not be inserted.
     */
    private long insert(String table, ContentValues values, String... mimeTypeColumns) {
        // A copy, so the caller's ContentValues are left unchanged.
        ContentValues row = new ContentValues(values);
        for (String name : mimeTypeColumns) {
            String mimeType = row.getAsString(name);
            // A name that is present but null or empty stays under its own key, which is not a
            // column of the table, so the insert fails and returns -1; a name that is left out
            // just leaves the id column null.
            if (!TextUtils.isEmpty(mimeType)) {
                // The id goes under name_id, the column that the table stores and the view joins
                // on.
                row.put(name + "_id", getMimeTypeId(mimeType));
                row.remove(name);
            }
        }
        return getWritableDatabase().insert(table, null, row);
    }

    /**
     * Refills the cache of contact and data suggestions: one row per contact and suggestion mime
     * type from contacts_scoreboard, and one per data row from data_scoreboard. Returns how many
     * rows are cached.
     */
    public int updateCachedSuggestions(SQLiteDatabase db) {
        // The table is emptied first so a rebuild replaces the cache instead of adding to it; the
        // count returned covers rows from both scoreboards.
        db.delete("cached_suggestions", null, null);
        cacheScores(db, "cached_suggestions", "contacts_scoreboard", "contact_id");
        // Grouping by data_id and contact_id gives one cached row per data row, together with its
        // contact.
        cacheScores(db, "cached_suggestions", "data_scoreboard", "data_id, contact_id");
        return (int) DatabaseUtils.queryNumEntries(db, "cached_suggestions");
    }

    /**
     * Refills the cache of group suggestions from group_scoreboard. Returns how many rows are
     * cached.
     */
    public int updateCachedGroupSuggestions(SQLiteDatabase db) {
        db.delete("cached_group_suggestions", null, null);
        cacheScores(db, "cached_group_suggestions", "group_scoreboard", "group_id");
        return (int) DatabaseUtils.queryNumEntries(db, "cached_group_suggestions");
    }

    /**
     * Each scoreboard row is one event of its rule mime type R. Every suggestion_config row
     * (S, R, rule_score) adds rule_score to the subject's score for S once per event of R. A
     * subject's score for S is cached when it reaches S's threshold; an S without a threshold
     * keeps all its scores.
     */
    private static void cacheScores(SQLiteDatabase db, String cache, String scoreboard,
            String subject) {
        // The inner JOIN drops scoreboard rows whose rule has no config row. Worked example: with
        // config (CALENDAR, CALL, 2) and threshold 4, a contact with two CALL events joins to two
        // rows and totals 4, so it is kept; a contact with one event totals 2 and is dropped. MAX
        // takes the highest threshold when a suggestion has several; with none, the subquery is
        // null, IFNULL yields total, and total >= total keeps the row.
        db.execSQL("INSERT INTO " + cache + " (" + subject + ", suggestion_mimetype_id, score)"
                + " SELECT " + subject + ", config.suggestion_mimetype_id,"
                + " SUM(config.rule_score) AS total"
                + " FROM " + scoreboard + " JOIN suggestion_config AS config"
                + " ON " + scoreboard + ".rule_mimetype_id = config.rule_mimetype_id"
                + " GROUP BY " + subject + ", config.suggestion_mimetype_id"
                + " HAVING total >= IFNULL((SELECT MAX(threshold) FROM suggestion_thresholds"
                + " WHERE suggestion_thresholds.suggestion_mimetype_id"
                + " = config.suggestion_mimetype_id), total)");
    }
}
