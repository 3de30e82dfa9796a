/*
 * Shows one playlist's songs, chosen by the id in the launching intent, with a collapsing header,
 * live search and a shuffle button. onCreate sets an empty adapter and starts LoadSongsTask. Its
 * background step fills the shared songs and adapter fields and gives the adapter the playlist id,
 * and its main-thread step attaches the adapter and header art. Search and shuffle read the same
 * fields, so they work on real data only after that load. Two callbacks, one for a deleted song
 * and one for a changed playlist, each re-read the playlist and push the result into the existing
 * adapter.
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

public class PlaylistDetailMusiActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {

    /**
     * Full playlist contents, assigned on background threads by the first load and by both refresh
     * callbacks.
     */
    private ArrayList<Song> songs;
    /**
     * Id from the "playlist_id" extra; every query here and the adapter use it.
     */
    private long playlistId;
    private SongListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_musiplayer);
        // getExtras() is used unchecked, so the intent must carry the "playlist_id" and
        // "playlist_name" extras.
        this.playlistId = getIntent().getExtras().getLong("playlist_id");
        String playlistName = getIntent().getExtras().getString("playlist_name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(playlistName);


        RecyclerView songList =(RecyclerView) findViewById(R.id.songList);
        songList.setLayoutManager(new LinearLayoutManager(songList.getContext()));
        songList.addItemDecoration(new DividerDecoration(this));

        // Empty placeholder adapter until the songs are loaded
        RecyclerView.Adapter temp = new RecyclerView.Adapter() {
            // getItemCount below returns zero, so no view holder is ever requested and this null
            // is never used.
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

        // The task needs the list and the header image view, so it starts only after both are
        // found.
        new LoadSongsTask(songList, (ImageView)findViewById(R.id.imgArt)).execute();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shuffles the whole playlist as held in songs, not the rows currently filtered by
                // search.
                ShufflePlayer.playShuffled(PlaylistDetailMusiActivity.this, songs);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_musiplayer, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each change to the search text is passed to onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        // Returning true from both callbacks lets the search item expand and collapse.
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
        // Returning false hands the submit to the SearchView's default behaviour; filtering is
        // done as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Until the background load creates the adapter there is nothing to filter, so the query
        // is ignored.
        if (adapter == null)
            return true;
        // Each call filters the full playlist rather than the previous result, so the shown rows
        // always match the current query alone.
        adapter.setSongs(MusicUtils.filterSongs(songs, query));
        return true;
    }

    /**
     * Loads the playlist off the main thread, then attaches the adapter and the header art on the
     * main thread.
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
            songs = MediaLibrary.getInstance().listPlaylistSongs(getApplicationContext(), playlistId);
            // Unlike the folder and genre screens, this adapter gets true and is then given the
            // playlist id.
            adapter = new SongListAdapter(PlaylistDetailMusiActivity.this, songs,true );
            // Set before the adapter is attached in onPostExecute, so the adapter knows its
            // playlist from the first bind.
            adapter.setPlaylistId(playlistId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            songList.setAdapter(adapter);
            // The first song's album art fills the header, with the default image as placeholder;
            // an empty playlist shows the default image only.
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
        // The superclass handling runs before the reload starts.
        super.onSongDeleted();

        Log.d("Refresh", getClass().getSimpleName() + " in updateList callback");
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // Re-reads the playlist by id; reassigning songs also updates what search and
                // shuffle work on.
                songs = MediaLibrary.getInstance().listPlaylistSongs(getApplicationContext(), playlistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Keeps the same adapter object, so its playlist id stays set; only the list is
                // replaced and every row redrawn.
                adapter.replaceSongs(songs);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onPlaylistChanged() {
        // Runs the superclass handling, then reloads exactly as onSongDeleted does, so the list
        // follows both deletions and playlist edits.
        super.onPlaylistChanged();

        Log.d("Refresh", getClass().getSimpleName() + " in updatePlaylist callback");
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // Same query as the deletion path, run again for the same playlist id.
                songs = MediaLibrary.getInstance().listPlaylistSongs(getApplicationContext(), playlistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // On the main thread, the fresh list replaces the adapter's list and every row is
                // rebound.
                adapter.replaceSongs(songs);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
