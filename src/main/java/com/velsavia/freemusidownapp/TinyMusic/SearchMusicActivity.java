/*
 * Turns a launch intent, or a later search intent, into a term and runs it. The term is either the
 * standard search query or the "searchTerm" extra. search saves the term to the recent-suggestions
 * provider and passes it to the SearchMusicView fragment from the layout. The menu sorts that
 * fragment's results or selects them all. The fragment calls back onPlayRequested and
 * onDownloadRequested, which start playback through MainMusicActivity or start
 * SongDownloadService.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.fragments.SearchMusicView;
import com.velsavia.freemusidownapp.TinyMusic.provider.MusicSearchSuggestionProvider;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService;

/**
 * Online song search: searches for the "searchTerm" extra, or the query of a search intent, and
 * keeps each query for the search box's suggestions. The results are one app-wide list, so one
 * search screen shows them: a new search reaches the one showing.
 */
public class SearchMusicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before search runs, because results() finds the fragment by
        // R.id.search_fragment inside it; without it the lookup gives null and startSearch throws
        // NullPointerException.
        setContentView(R.layout.search_main_musiactivity);
        search(getIntent());
    }

    /** A search from this screen's own box reaches it here, as the screen is single-top. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this search, not the one the
        // activity was created with.
        setIntent(intent);
        search(intent);
    }

    private void search(Intent intent) {
        // An ACTION_SEARCH intent gives its text under SearchManager.QUERY, and any other intent
        // is read for "searchTerm". An intent with neither yields null, so nothing is saved or
        // searched.
        String term = Intent.ACTION_SEARCH.equals(intent.getAction()) ? intent.getStringExtra(SearchManager.QUERY) : intent.getStringExtra("searchTerm");
        if (term != null) {
            // The authority and mode passed here must match how the suggestion provider is set up,
            // or saved queries never come back as suggestions; the null second argument means no
            // second suggestion line.
            new SearchRecentSuggestions(this, "com.velsavia.freemusidownapp.TinyMusic.provider.MusicSearchSuggestionProvider",
                    MusicSearchSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(term, null);
            results().startSearch(term);
        }
    }

    /**
     * Looked up on every call instead of being kept in a field, so it always returns the fragment
     * that currently sits in the container.
     */
    private SearchMusicView results() {
        return (SearchMusicView) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_results_musi, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to mark the event consumed; unknown items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.sort_by_title:
                results().sortResults(SearchMusicView.SORT_BY_TITLE);
                return true;
            case R.id.sort_by_bitrate:
                results().sortResults(SearchMusicView.SORT_BY_BITRATE);
                return true;
            case R.id.sort_by_size:
                results().sortResults(SearchMusicView.SORT_BY_SIZE);
                return true;
            case R.id.select_all_results:
                results().addAllToSelection();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Plays the queue's current song, which the search view has just set.
     */
    public void onPlayRequested() {
        MainMusicActivity.playCurrentSong(this);
    }

    public void onDownloadRequested() {
        startService(new Intent(this, SongDownloadService.class));
    }
}
