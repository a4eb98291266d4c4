/*
 * Each test registers a fresh contacts provider and clears the five client tables through the
 * suggestions authority, then works only through ContentResolver calls. The tests cover round
 * trips on each table, cache refreshes through the .../update paths with scores traced by hand,
 * and reads of suggested contacts, data rows and groups. They also cover getType, change
 * notifications and refused URIs. Helper methods build URIs and ContentValues and collect one
 * cursor column into a list.
 */
package com.motorola.blur.provider.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import devicecontacts.DeviceContactsProvider;

/** What clients do with the provider, each through ContentResolver calls on its authority. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsProviderTest {
    /**
     * Suggestion types: the tests expect groups/calendar, groups/location, contacts/text and
     * contacts/phone to select rows of these.
     */
    static final String CALENDAR = "vnd.android.cursor.dir/blur_suggestion_calendar";
    static final String LOCATION = "vnd.android.cursor.dir/blur_suggestion_location";
    static final String TEXT = "vnd.android.cursor.dir/blur_suggestion_text";
    static final String PHONE = "vnd.android.cursor.dir/blur_suggestion_phone_frequent";
    /**
     * Rule types only need to match between config rows and scoreboard rows; any name works.
     */
    static final String CALL = "vnd.test/call";
    static final String SMS = "vnd.test/sms";

    private ContentResolver mResolver;

    static Uri uri(String path) {
        return Uri.withAppendedPath(Suggestions.AUTHORITY_URI, path);
    }

    /**
     * Pairs alternate key and value. Every value is put as a String, numbers included, so SQLite's
     * INTEGER column affinity turns them back into integers. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * The helper lives as long as the process: each test starts from empty tables, and a new
     * stand-in of the device's contacts provider.
     */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The cache tables are not cleared here, because each .../update refills them. mimetypes
        // keeps its ids across tests, which no test depends on, since every lookup goes by name.
        for (String table : new String[] { "contacts_scoreboard", "data_scoreboard",
                "group_scoreboard", "suggestion_config", "suggestion_thresholds" }) {
            mResolver.delete(uri(table), null, null);
        }
    }

    static List<String> column(Cursor c, String column) {
        List<String> result = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow makes a missing column fail the test rather than read
                // column -1.
                result.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** insert, query on a mime type name, update that name, delete: as a client does. */
    private void assertTableRoundTrip(String table, String mimeTypeColumn, ContentValues row) {
        Uri uri = uri(table);
        row.put(mimeTypeColumn, CALL);
        Uri inserted = mResolver.insert(uri, row);
        assertNotNull(inserted);
        row.put(mimeTypeColumn, SMS);
        mResolver.insert(uri, row);

        // Two rows exist, CALL then SMS. Selecting by name through the view finds only the first,
        // and the rename touches one row. Ordering by _id then gives mail before SMS, and deleting
        // without a selection removes both.
        String[] call = { CALL };
        String byName = mimeTypeColumn + "=?";
        assertEquals(List.of(inserted.getLastPathSegment()),
                column(mResolver.query(uri, null, byName, call, null), "_id"));
        assertEquals(1, mResolver.update(uri, values(mimeTypeColumn, "vnd.test/mail"), byName, call));
        assertEquals(List.of("vnd.test/mail", SMS),
                column(mResolver.query(uri, null, null, null, "_id"), mimeTypeColumn));
        assertEquals(2, mResolver.delete(uri, null, null));
        assertEquals(0, mResolver.query(uri, null, null, null, null).getCount());
    }

    @Test
    public void startsFromTheManifestOnAClientsFirstCall() {
        Cursor c = mResolver.query(uri("contacts_scoreboard"), null, null, null, null);
        assertNotNull(c);
        // Three columns, as in contacts_scoreboard_view: _id, contact_id and rule_mimetype.
        assertEquals(3, c.getColumnCount());
        c.close();
    }

    @Test
    public void contactsScoreboard() {
        assertTableRoundTrip("contacts_scoreboard", "rule_mimetype", values("contact_id", 7));
    }

    @Test
    public void dataScoreboard() {
        assertTableRoundTrip("data_scoreboard", "rule_mimetype", values("data_id", 70, "contact_id", 7));
    }

    @Test
    public void groupScoreboard() {
        assertTableRoundTrip("group_scoreboard", "rule_mimetype", values("group_id", 3));
    }

    @Test
    public void suggestionConfig() {
        assertTableRoundTrip("suggestion_config", "suggestion_mimetype",
                values("rule_mimetype", CALL, "rule_score", 5));
    }

    @Test
    public void suggestionThresholds() {
        assertTableRoundTrip("suggestion_thresholds", "suggestion_mimetype", values("threshold", 5));
    }

    private void configure(String suggestion, String rule, int score) {
        mResolver.insert(uri("suggestion_config"), values("suggestion_mimetype", suggestion,
                "rule_mimetype", rule, "rule_score", score));
    }

    private void threshold(String suggestion, int threshold) {
        mResolver.insert(uri("suggestion_thresholds"),
                values("suggestion_mimetype", suggestion, "threshold", threshold));
    }

    private void events(String scoreboard, int count, Object... row) {
        for (int i = 0; i < count; i++) {
            mResolver.insert(uri(scoreboard), values(row));
        }
    }

    private void groupEvents(int groupId, String rule, int count) {
        events("group_scoreboard", count, "group_id", groupId, "rule_mimetype", rule);
    }

    /** Rows of groups/..., as "group_id:suggestion_mimetype:MAX_score". */
    private List<String> groups(String path) {
        return groups(uri(path));
    }

    private List<String> groups(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                // Reads the first three columns by position, so it depends on the column order the
                // groups paths return, not on column names.
                rows.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void contactsUpdateCachesEachContactAndDataRowThatReachesItsThreshold() {
        // Contact 1 scores 2 x 2 = 4 and is cached; contact 2 scores 2, under 4, and is dropped;
        // data row 10 scores 4 and is cached. Both updates are expected to report those 2 rows.
        configure(CALENDAR, CALL, 2);
        threshold(CALENDAR, 4);
        events("contacts_scoreboard", 2, "contact_id", 1, "rule_mimetype", CALL);
        events("contacts_scoreboard", 1, "contact_id", 2, "rule_mimetype", CALL);
        events("data_scoreboard", 2, "data_id", 10, "contact_id", 2, "rule_mimetype", CALL);

        assertEquals(2, mResolver.update(uri("contacts/update"), new ContentValues(), null, null));
        assertEquals(2, mResolver.update(uri("data/update"), new ContentValues(), null, null));
    }

    @Test
    public void groupsUpdateAndQueryGiveTheBestGroupsFirst() {
        // There are no thresholds, so every score is kept: group 2 has 2 x 3 = 6, group 1 has 3,
        // and group 3 has 1 for LOCATION. The expected order is highest score first, and LIMIT=1
        // keeps only group 2.
        configure(CALENDAR, CALL, 3);
        configure(LOCATION, SMS, 1);
        groupEvents(1, CALL, 1);
        groupEvents(2, CALL, 2);
        groupEvents(3, SMS, 1);

        assertEquals(3, mResolver.update(uri("groups/update"), null, null, null));
        assertEquals(List.of("2:" + CALENDAR + ":6", "1:" + CALENDAR + ":3", "3:" + LOCATION + ":1"),
                groups("groups"));
        assertEquals(List.of("2:" + CALENDAR + ":6", "1:" + CALENDAR + ":3"), groups("groups/calendar"));
        assertEquals(List.of("3:" + LOCATION + ":1"), groups("groups/location"));
        Uri best = uri("groups/calendar").buildUpon().appendQueryParameter("LIMIT", "1").build();
        assertEquals(List.of("2:" + CALENDAR + ":6"), groups(best));
    }

    @Test
    public void twoRulesAddUpAndAScoreUnderItsThresholdIsDropped() {
        // Group 1 scores CALL 3 + SMS 2 = 5, which meets the threshold; group 2 scores 3 and is
        // dropped.
        configure(CALENDAR, CALL, 3);
        configure(CALENDAR, SMS, 2);
        threshold(CALENDAR, 5);
        groupEvents(1, CALL, 1);
        groupEvents(1, SMS, 1);
        groupEvents(2, CALL, 1);

        assertEquals(1, mResolver.update(uri("groups/update"), null, null, null));
        assertEquals(List.of("1:" + CALENDAR + ":5"), groups("groups"));
    }

    @Test
    public void contactsGiveTheSuggestedVisibleContactsWithTheClientsQuery() {
        String[] names = { "Ann", "Bob", "Cy", "Dee" };
        for (int id = 1; id <= 4; id++) {
            // Cy, id 3, is the only contact not in a visible group.
            mResolver.insert(Contacts.CONTENT_URI, values("_id", id, "in_visible_group",
                    id == 3 ? 0 : 1, "display_name", names[id - 1]));
        }
        configure(TEXT, CALL, 1);
        configure(PHONE, SMS, 1);
        // TEXT scores are Ann 2, Bob 1 and Cy 3; PHONE has Dee 1. Cy's row is cached, but the
        // tests expect it never to be shown.
        events("contacts_scoreboard", 2, "contact_id", 1, "rule_mimetype", CALL);
        events("contacts_scoreboard", 1, "contact_id", 2, "rule_mimetype", CALL);
        events("contacts_scoreboard", 3, "contact_id", 3, "rule_mimetype", CALL);
        events("contacts_scoreboard", 1, "contact_id", 4, "rule_mimetype", SMS);
        mResolver.update(uri("contacts/update"), null, null, null);

        String[] projection = { "display_name" };
        assertEquals(List.of("Dee", "Bob", "Ann"), column(mResolver.query(uri("contacts"),
                projection, null, null, "display_name DESC"), "display_name"));
        assertEquals(List.of("Bob"), column(mResolver.query(uri("contacts/text"), projection,
                "display_name<>?", new String[] { "Ann" }, null), "display_name"));
        assertEquals(List.of("Dee"), column(mResolver.query(uri("contacts/phone"), projection,
                null, null, null), "display_name"));
        // The two best cached: Cy, who is not in a visible group, and Ann.
        Uri best = uri("contacts/text").buildUpon().appendQueryParameter("LIMIT", "2").build();
        // So LIMIT is expected to apply to the cached scores before the visibility filter, which
        // leaves one name out of the two.
        assertEquals(List.of("Ann"), column(mResolver.query(best, projection, null, null, null),
                "display_name"));
        // The client's selection stays one condition, whatever it joins with OR.
        assertEquals(List.of("Ann"), column(mResolver.query(uri("contacts"), projection,
                "display_name=? OR display_name=?", new String[] { "Ann", "Cy" }, null),
                "display_name"));
        // A device without a contacts provider gives no rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
        assertEquals(0, mResolver.query(uri("contacts"), projection, null, null, null).getCount());
    }

    @Test
    public void dataGiveTheSuggestedDataRowsAndSkipCachedContacts() {
        for (int id = 1; id <= 3; id++) {
            // Data rows 11 to 13 belong to contacts 1 to 3, each with one CALL event; row 13 is
            // not in a visible group.
            mResolver.insert(Data.CONTENT_URI, values("_id", 10 + id, "contact_id", id,
                    "in_visible_group", id == 3 ? 0 : 1, "mimetype", "vnd.test/phone",
                    "data1", "555-" + id));
            events("data_scoreboard", 1, "data_id", 10 + id, "contact_id", id, "rule_mimetype", CALL);
        }
        // Contact 4 has a cached score of its own but no data row, so data/phone must not list it.
        events("contacts_scoreboard", 1, "contact_id", 4, "rule_mimetype", CALL);
        configure(PHONE, CALL, 1);
        mResolver.update(uri("data/update"), null, null, null);

        assertEquals(List.of("555-2", "555-1"), column(mResolver.query(uri("data/phone"),
                new String[] { "data1" }, null, null, "data1 DESC"), "data1"));
        // 555-3 stays out even though the selection names it, because row 13 is not visible.
        assertEquals(List.of("555-1"), column(mResolver.query(uri("data/phone"),
                new String[] { "data1" }, "data1=? OR data1=?", new String[] { "555-1", "555-3" },
                null), "data1"));
    }

    @Test
    public void getTypeAnswersForTheTablesAndTheTypedGroups() {
        // Table paths are expected to report vnd.android.cursor.dir/blur_table_ followed by the
        // table name.
        assertEquals("vnd.android.cursor.dir/blur_table_contacts_scoreboard",
                mResolver.getType(uri("contacts_scoreboard")));
        assertEquals(CALENDAR, mResolver.getType(uri("groups/calendar")));
    }

    @Test
    public void eachWriteNotifiesObserversOfTheAuthority() {
        List<Uri> changes = new ArrayList<>();
        mResolver.registerContentObserver(Suggestions.AUTHORITY_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        // Each write changes one row: the insert adds it, the update without a selection rewrites
        // it, and the delete removes it. All three are expected to notify the authority URI
        // itself, not the table URI.
        Uri table = uri("contacts_scoreboard");
        mResolver.insert(table, values("contact_id", 1, "rule_mimetype", CALL));
        mResolver.update(table, values("contact_id", 2), null, null);
        mResolver.delete(table, null, null);
        assertEquals(List.of(Suggestions.AUTHORITY_URI, Suggestions.AUTHORITY_URI,
                Suggestions.AUTHORITY_URI), changes);
    }

    @Test
    public void refusesWhatNoPathServes() {
        assertRefused(() -> mResolver.query(uri("nothing"), null, null, null, null));
        Uri row = mResolver.insert(uri("contacts_scoreboard"), values("contact_id", 1));
        // The URI of a single inserted row, which is expected to take no inserts.
        assertRefused(() -> mResolver.insert(row, values("contact_id", 2)));
        assertRefused(() -> mResolver.delete(uri("groups"), null, null));
        assertRefused(() -> mResolver.getType(uri("contacts")));
        // An unknown column makes the helper's insert fail with -1; the test expects null back
        // rather than an exception.
        assertNull(mResolver.insert(uri("contacts_scoreboard"), values("no_such_column", 1)));
        // A path that serves no update is expected to return 0 instead of throwing.
        assertEquals(0, mResolver.update(uri("data/cleanup"), null, null, null));
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so a call that is
            // not refused still fails the test.
            fail("not refused");
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // The prefix is the text of the helper's exceptionMessage.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown or unsupported URI: "));
        }
    }
}
