/*
 * Registers a recent-search suggestions provider under its fully qualified class name as
 * authority, storing only the query text of each search.
 */
package com.velsavia.freemusidownapp.TinyMusic.provider;

import android.content.SearchRecentSuggestionsProvider;

public class MusicSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	
	public MusicSearchSuggestionProvider() {
		setupSuggestions("com.velsavia.freemusidownapp.TinyMusic.provider.MusicSearchSuggestionProvider", DATABASE_MODE_QUERIES);
	}
}
