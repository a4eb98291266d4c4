/*
 * Holds only the authority URI; clients and tests reach each table or suggestion path by appending
 * a path to it.
 */
package com.motorola.blur.provider.suggestions;

import android.net.Uri;

/**
 * The contract of SuggestionsProvider: the URI of its authority, which every write notifies and
 * every cursor it returns watches.
 */
public final class Suggestions {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.motorola.blur.suggestions");

    private Suggestions() {
    }
}
