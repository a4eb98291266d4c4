/*
 * Fills the device contacts with three visible contacts, configures one rule and one threshold,
 * and records call events. It then refreshes the cache through contacts/update and prints the
 * count and the names that contacts/text returns. It asserts nothing, so it fails only if a call
 * throws.
 */
package com.motorola.blur.provider.suggestions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicecontacts.DeviceContactsProvider;

/**
 * The README's start: a client app in Robolectric, the host, which creates the provider on the
 * first call. The device's contacts are the stand-in in stubs/. Run it with
 * mvn -B -q test -Dtest=SuggestionsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsExample {
    /**
     * The suggestion type that the rule and threshold are stored under; contacts/text is the path
     * the example reads it back through.
     */
    private static final String TEXT = "vnd.android.cursor.dir/blur_suggestion_text";
    private static final String CALL = "vnd.example/call";

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String path) {
        return Uri.withAppendedPath(Suggestions.AUTHORITY_URI, path);
    }

    @Test
    public void suggestContactsToText() {
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        String[] names = { "Ann", "Bob", "Cy" };
        for (int id = 1; id <= names.length; id++) {
            ContentValues contact = new ContentValues();
            // Ids are set by hand so that contact_id values 1 to 3 in the call events below match
            // Ann, Bob and Cy.
            contact.put("_id", id);
            contact.put("in_visible_group", 1);
            contact.put("display_name", names[id - 1]);
            mResolver.insert(Contacts.CONTENT_URI, contact);
        }

        // Each call adds 1 to a contact's score for texting; 2 are needed to be suggested.
        ContentValues rule = new ContentValues();
        rule.put("suggestion_mimetype", TEXT);
        rule.put("rule_mimetype", CALL);
        rule.put("rule_score", 1);
        mResolver.insert(uri("suggestion_config"), rule);
        ContentValues threshold = new ContentValues();
        threshold.put("suggestion_mimetype", TEXT);
        threshold.put("threshold", 2);
        mResolver.insert(uri("suggestion_thresholds"), threshold);

        // Ann was called three times, Bob twice, Cy once.
        for (long contactId : new long[] { 1, 1, 1, 2, 2, 3 }) {
            ContentValues call = new ContentValues();
            call.put("contact_id", contactId);
            call.put("rule_mimetype", CALL);
            mResolver.insert(uri("contacts_scoreboard"), call);
        }

        // contacts/update takes no values or selection; the tests expect its result to be the
        // number of cached rows.
        int cached = mResolver.update(uri("contacts/update"), null, null, null);
        System.out.println("cached suggestions: " + cached);
        try (Cursor c = mResolver.query(uri("contacts/text"), new String[] { "display_name" },
                null, null, "display_name")) {
            while (c.moveToNext()) {
                System.out.println("suggested to text: " + c.getString(0));
            }
        }
    }
}
