/*
 * Shows the songs of one album, picked by the "album_id" and "album_name" intent extras, under a
 * collapsing header with the album art. onCreate installs an empty placeholder adapter, then
 * AlbumCoverTask loads the songs and builds the real adapter on a background thread and swaps it
 * in with the art on the main thread. The songs and adapter fields are shared by the shuffle
 * button, the search filter and the reload after a deletion, and stay null until the first load
 * has finished.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.SongListAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.ShufflePlayer;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.PlaybackActivity;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * Load the details for the selected album
 */
public class AlbumDetailMusiActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {

    /**
     * Full, unfiltered song list of the album; search filters from it and shuffle plays it.
     */
    private ArrayList<Song> songs;
    /**
     * Built in AlbumCoverTask's background step; search input is ignored while it is still null.
     */
    private SongListAdapter adapter;
    private long albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_musiplayer);

        // Initialize album id
        albumId = getIntent().getExtras().getLong("album_id");
        // The launching intent must carry both extras, since getExtras() is dereferenced directly.
        String albumName = getIntent().getExtras().getString("album_name");

        // Initialize Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set album title
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle( albumName );

        // Initialize All Views
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.songList);
        recyclerView.setLayoutManager( new LinearLayoutManager( recyclerView.getContext() ) );
        recyclerView.addItemDecoration( new DividerDecoration(this) );
        // Placeholder with zero items so the list has an adapter before loading ends; with a count
        // of 0 RecyclerView never asks it for a view holder.
        recyclerView.setAdapter( new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        } );
        ImageView artView = (ImageView)findViewById(R.id.imgArt);

        // Load the album data
        AsyncTask<Void, Void, Void> loadAlbum = new AlbumCoverTask( recyclerView, artView );
        // Starts the single load for this activity instance; its results are applied in
        // AlbumCoverTask.onPostExecute.
        loadAlbum.execute();

        // Set onClick Listener
        FloatingActionButton fabShuffle = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fabShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays whatever the songs field holds at tap time, which is the full album list,
                // not the filtered view.
                ShufflePlayer.playShuffled( AlbumDetailMusiActivity.this, songs );
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_musiplayer, menu);
        // Setup search to work in ActionBar
        MenuItem menuItem = menu.findItem( R.id.action_search );
        // Both callbacks return true so the search action view is allowed to expand and collapse.
        MenuItemCompat.setOnActionExpandListener( menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        } );
        SearchView mSearchView = (SearchView)MenuItemCompat.getActionView(menuItem);

        // Each typed character then reaches onQueryTextChange, which does the filtering.
        mSearchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Returning false leaves submission to SearchView's default handling; filtering already
     * happens on every change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter == null)
            return true;
        // Filtering always starts from the full songs list, so going from "ab" back to "a" widens
        // the results again.
        adapter.setSongs( MusicUtils.filterSongs( songs, newText ) );
        return true;
    }

    /**
     * Fetches the album's songs again after a deletion so the removed song drops out of the list.
     */
    @Override
    public void onSongDeleted() {
        super.onSongDeleted();
        Log.d("Refresh", getClass().getSimpleName());

        // Reload the album's songs
        AsyncTask<Void, Void, Void> refreshAlbum = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a background thread and replaces the songs field, so later searches and
                // shuffles use the fresh list.
                songs = MediaLibrary.getInstance().listSongsInAlbum( AlbumDetailMusiActivity.this, albumId );
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread; notifyDataSetChanged makes the list rebind all visible
                // rows.
                adapter.replaceSongs( songs );
                adapter.notifyDataSetChanged();
            }
        };
        refreshAlbum.execute();
    }

    /**
     * Inner class so it can write the activity's songs and adapter fields; it keeps the two views
     * it fills once loading ends.
     */
    class AlbumCoverTask extends AsyncTask<Void, Void, Void>{

        final RecyclerView recyclerView;
        final ImageView artView;

        AlbumCoverTask(RecyclerView recyclerView, ImageView artView){
            this.recyclerView = recyclerView;
            this.artView = artView;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The query and adapter construction stay off the main thread; onPostExecute reads
            // both fields only after this returns.
            songs = MediaLibrary.getInstance().listSongsInAlbum( AlbumDetailMusiActivity.this, albumId );
            adapter = new SongListAdapter( AlbumDetailMusiActivity.this, songs, false );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Replaces the empty placeholder adapter set in onCreate.
            recyclerView.setAdapter( adapter );
            // Art is looked up by album id; the placeholder drawable shows until the image loads
            // or if none is found.
            Glide.with( getApplicationContext() )
                    .load( MusicUtils.getAlbumArtUri( albumId ) )
                    .centerCrop()
                    .dontAnimate()
                    .placeholder( R.drawable.default_artoo )
                    .into( artView );
        }
    }
}
