package com.velsavia.freemusidownapp.TinyMusic;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;

import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.fragments.SearchMusicView;
import com.velsavia.freemusidownapp.TinyMusic.provider.MusicSearchSuggestionProvider;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService;

/**
 * Online song search: searches for the "searchTerm" extra, or the query of a search intent, and
 * keeps each query for the search box's suggestions.
 */
public class SearchMusicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main_musiactivity);
        Intent intent = getIntent();
        String term = Intent.ACTION_SEARCH.equals(intent.getAction()) ? intent.getStringExtra(SearchManager.QUERY) : intent.getStringExtra("searchTerm");
        if (term != null) {
            new SearchRecentSuggestions(this, "com.velsavia.freemusidownapp.TinyMusic.provider.MusicSearchSuggestionProvider",
                    MusicSearchSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(term, null);
            ((SearchMusicView) getSupportFragmentManager().findFragmentById(R.id.search_fragment)).startSearch(term);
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
