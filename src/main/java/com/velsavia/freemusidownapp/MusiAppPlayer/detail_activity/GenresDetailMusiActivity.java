/*
 * Lists the songs of one genre, chosen by the id passed in the launching intent, on a
 * collapsing-toolbar screen with live search and a shuffle button. onCreate shows an empty adapter
 * and starts LoadSongsTask. That task's background step queries the genre and creates the real
 * adapter in the shared fields, and its main-thread step attaches the adapter and loads header
 * art. Search and shuffle both read the songs field, so they only have data after the load has
 * finished. When a song is deleted, the genre is loaded again and the existing adapter receives
 * the new list.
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
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.SongListAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.ShufflePlayer;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.PlaybackActivity;

import java.util.ArrayList;

public class GenresDetailMusiActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {


    /**
     * Read from the "genres_id" extra; every query in this screen uses it.
     */
    private long genreId;
    /**
     * Full genre list, assigned on a background thread; filtered views are derived from it and
     * never stored back here.
     */
    private ArrayList<Song> songs;
    private SongListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_musiplayer);
        // getExtras() is used without a check, so the launching intent must carry the "genres_id"
        // and "genres_name" extras.
        this.genreId = getIntent().getExtras().getLong("genres_id");
        String genreName = getIntent().getExtras().getString("genres_name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(genreName);

        RecyclerView songList =(RecyclerView) findViewById(R.id.songList);
        songList.setLayoutManager(new LinearLayoutManager(songList.getContext()));
        songList.addItemDecoration(new DividerDecoration(this));

        // Empty placeholder adapter until the songs are loaded
        RecyclerView.Adapter temp = new RecyclerView.Adapter() {
            // With getItemCount at zero, this method is never called, so its null result never
            // reaches the RecyclerView.
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        songList.setAdapter(temp);

        // The task keeps the list and the header image so that it can fill both once the genre has
        // loaded.
        new LoadSongsTask(songList, (ImageView)findViewById(R.id.imgArt)).execute();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Plays every song in the genre in shuffled order, whatever the search box
                // currently shows.
                ShufflePlayer.playShuffled(GenresDetailMusiActivity.this, songs);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_musiplayer, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Query changes go to onQueryTextChange on this activity.
        searchView.setOnQueryTextListener(this);

        // Both callbacks return true so that the search action view can open and close.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False lets the SearchView handle the submit itself; the list is already filtered on each
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Before the load's background step has created the adapter, queries are dropped.
        if (adapter == null)
            return true;
        // The filter is applied to the full songs list every time, so removing characters brings
        // back songs an earlier, longer query had hidden.
        adapter.setSongs(MusicUtils.filterSongs(songs, query));
        return true;
    }

    /**
     * Background loader for the genre; onPostExecute runs on the main thread, where changing views
     * is allowed.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        final RecyclerView songList;
        final ImageView art;

        LoadSongsTask(RecyclerView songList, ImageView art) {
            this.songList = songList;
            this.art = art;
        }

        @Override
        protected Void doInBackground(Void... params) {
            songs = MediaLibrary.getInstance().listSongsByGenre(getApplicationContext(), genreId);
            // Flag false, as on the folder screen; no playlist id is set on this adapter.
            adapter = new SongListAdapter(GenresDetailMusiActivity.this, songs,false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            songList.setAdapter(adapter);
            // With at least one song, the header shows the first song's album art over a default
            // placeholder; with none, it shows only the default image.
            if (songs.size()>0) {
                Glide.with(getApplicationContext()).load(MusicUtils.getAlbumArtUri(songs.get(0).getAlbumId())).centerCrop()
                        .dontAnimate().placeholder(R.drawable.default_artoo).into(art);
            }else {
                Glide.with(getApplicationContext()).load(R.drawable.default_artoo).into(art);
            }
        }
    }

    @Override
    public void onSongDeleted() {
        // The superclass handling runs first, before the list is reloaded.
        super.onSongDeleted();

        Log.d("Refresh", getClass().getSimpleName());
        // After a deletion the genre is queried again from scratch; the adapter takes the new list
        // on the main thread.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // Reassigns songs, so later searches and shuffles use the updated genre list.
                songs = MediaLibrary.getInstance().listSongsByGenre(getApplicationContext(), genreId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.replaceSongs(songs);
                // Tells the RecyclerView that the whole data set changed, so every row is bound
                // again.
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
