/*
 * Serves recent-search suggestions under AUTHORITY, the same constants SearchableActivity uses
 * when it saves each query.
 */
package com.elnelor;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.elnelor.SuggestionProvider";
    /**
     * Records only the query text, with no second line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
