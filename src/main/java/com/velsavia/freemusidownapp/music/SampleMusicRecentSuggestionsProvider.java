/*
 * Search suggestions that merge three cursors in order: fixed popular keywords when the query is
 * empty, the stored recent queries, and keywords fetched online when the query is not empty. Each
 * builder takes a fresh history cursor only for its column layout, fills a MatrixCursor with those
 * columns and closes the source. query needs selectionArgs with at least one element, whose first
 * entry is the typed text. The online lookup calls HttpHelper.get on the calling thread, and any
 * failure there yields fewer rows or none rather than an error.
 */
package com.velsavia.freemusidownapp.music;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class SampleMusicRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    /**
     * The authority is the class's full name, so the manifest's provider entry must declare the
     * same string.
     */
    public final static String authority = SampleMusicRecentSuggestionsProvider.class.getName();

    public SampleMusicRecentSuggestionsProvider() {
        // DATABASE_MODE_QUERIES stores only each query's text, with no second line.
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each builder gets its own super.query result because it closes that cursor; the cursor
        // placed between them in the merge stays open for the MergeCursor.
        Cursor internetSuggestions = buildOnlineSuggestions(super.query(uri, projection, selection, selectionArgs, sortOrder), selectionArgs[0]);
        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{buildPredefinedSuggestions(super.query(uri, projection, selection, selectionArgs, sortOrder), selectionArgs[0])
                ,super.query(uri, projection, selection, selectionArgs, sortOrder), internetSuggestions});

        return mergeCursor;
    }

    private Cursor buildPredefinedSuggestions(Cursor cursor, String query) {
        MatrixCursor extras = new MatrixCursor(cursor.getColumnNames());
        // Popular keywords are offered only before anything is typed; with a query, the result has
        // the columns but no rows.
        if (query == null || query.length() == 0) { // if user is not searching
            int colFormatIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            int colIcon1Index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int colTextIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int suggestionIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            int idIndex = cursor.getColumnIndex(StringLoader.getDecodedString(getContext(), R.string.suggestions_id));
            int colCount = cursor.getColumnCount();

            String[] popularKeywords;
            String locale = Locale.getDefault().getCountry();
            // The country code is compared in lower case with the locale_string_turkey resource; a
            // match puts one extra keyword first, giving six rows instead of five.
            if (locale != null && locale.toLowerCase(Locale.ENGLISH).equals(StringLoader.getDecodedString(getContext(), R.string.locale_string_turkey))) {
                popularKeywords = new String[]{
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_turkey),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_musics),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_this_week),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_latest),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_pop),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_hiphop)

                };
            } else {
                popularKeywords = new String[]{
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_musics),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_this_week),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_latest),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_pop),
                        StringLoader.getDecodedString(getContext(), R.string.str_search_predefined_popular_hiphop)
                };
            }
            for (int i = 0; i < popularKeywords.length; i++) {
                Object[] row = new Object[colCount];
                // Columns missing from the history cursor get index -1 and are left unset.
                if (colFormatIndex >= 0) {
                    row[colFormatIndex] = 0;
                }
                if (colIcon1Index >= 0) {
                    row[colIcon1Index] = R.mipmap.ic_launcher;
                }
                if (colTextIndex >= 0) {
                    row[colTextIndex] = popularKeywords[i];
                }
                if (suggestionIndex >= 0) {
                    row[suggestionIndex] = popularKeywords[i];
                }
                // Ids run from 0 to the list length minus one, so five keywords get ids 0 to 4.
                row[idIndex] = i;
                extras.addRow(row);
            }
        }
        // The history cursor gave only its columns, so it is closed here.
        cursor.close();
        return extras;
    }

    private Cursor buildOnlineSuggestions(Cursor cursor, String query) {
        MatrixCursor extras = new MatrixCursor(cursor.getColumnNames());
        int colFormatIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int colIcon1Index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int colTextIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int suggestionIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int idIndex = cursor.getColumnIndex(StringLoader.getDecodedString(getContext(), R.string.suggestions_id));

        int colCount = cursor.getColumnCount();
        String[] onlineKeywords;
        ArrayList<String> onlineKeywordsList = new ArrayList<>();

        try {
            if (query != null && !query.isEmpty()) {
                // The typed text is URL-encoded and placed into the suggestions_url format string.
                String url = String.format(StringLoader.getDecodedString(getContext(), R.string.suggestions_url), Uri.encode(query));

                String response = HttpHelper.get(url);

                if (response != null && !response.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(response);

                    // Only a response array with at least two elements is used, and its second
                    // element holds the keyword strings; for example, ["abc", ["abc one", "abc
                    // two"]] gives two keywords.
                    if (jsonArray.length() > 1) {
                        jsonArray = jsonArray.getJSONArray(1);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each keyword is lowercased with the device's default locale before
                            // display.
                            onlineKeywordsList.add(jsonArray.getString(i).toLowerCase(Locale.getDefault()));
                        }
                        onlineKeywords = new String[]{};
                        // toArray returns a new array of the list's size, because the empty seed
                        // has no room.
                        onlineKeywords = onlineKeywordsList.toArray(onlineKeywords);

                        // ids count down, and only move on once a row was added
                        int id = Integer.MAX_VALUE;

                        for (String keyword : onlineKeywords) {
                            try {
                                Object[] row = new Object[colCount];

                                if (colFormatIndex >= 0) {
                                    row[colFormatIndex] = 0;
                                }

                                if (colIcon1Index >= 0) {
                                    // Online rows use the platform search icon, which sets them
                                    // apart from the launcher icon on predefined rows.
                                    row[colIcon1Index] = android.R.drawable.ic_search_category_default;
                                }

                                if (colTextIndex >= 0) {
                                    row[colTextIndex] = keyword;
                                }
                                if (suggestionIndex >= 0) {
                                    row[suggestionIndex] = keyword;
                                }
                                // For example, two keywords get ids Integer.MAX_VALUE and
                                // Integer.MAX_VALUE - 1, far from the predefined ids 0 to 5.
                                row[idIndex] = id;
                                extras.addRow(row);
                                id--;

                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // The history cursor gave only its columns, so it is closed here.
        cursor.close();
        return extras;
    }
}
