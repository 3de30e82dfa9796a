/*
 * Shows the songs of one storage folder on a collapsing-toolbar screen, loads them off the main
 * thread, and lets the user filter them by search text or play them shuffled. onCreate builds the
 * views with an empty adapter and starts LoadSongsTask. The task's background step fills the
 * shared songs and adapter fields, and its main-thread step attaches that adapter and the header
 * art. The search listener and the shuffle button read those same fields, so they act on real data
 * only after the task has run. A deletion callback reloads the folder and pushes the new list into
 * the existing adapter.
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

public class FolderDetailMusiActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {

    /**
     * Full folder path, built once in onCreate and reused by the first load and by every reload.
     */
    private String folderPath;
    /**
     * Unfiltered list for the folder; null until LoadSongsTask's background step assigns it, then
     * replaced on each reload.
     */
    private ArrayList<Song> songs;
    private SongListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_musiplayer);
        String folderName = getIntent().getExtras().getString("root_folder_name");
        // The name is appended with no separator, so the root path extra must already end with
        // one: "/music/" plus "Rock" gives "/music/Rock", but "/music" would give "/musicRock".
        this.folderPath = getIntent().getExtras().getString("root_folder_path")+folderName;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(folderName);

        RecyclerView songList =(RecyclerView) findViewById(R.id.songList);
        songList.setLayoutManager(new LinearLayoutManager(songList.getContext()));
        songList.addItemDecoration(new DividerDecoration(this));

        // Empty placeholder adapter until the songs are loaded
        RecyclerView.Adapter temp = new RecyclerView.Adapter() {
            // getItemCount returns zero, so the RecyclerView never asks this adapter for a view
            // holder and the null returned here is never used.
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

        // Started only after the list and the image view exist; the task holds both and swaps in
        // the real adapter when loading ends.
        new LoadSongsTask(songList, (ImageView)findViewById(R.id.imgArt)).execute();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shuffles whatever songs holds at click time, which is the full list, not the
                // search-filtered one.
                ShufflePlayer.playShuffled(FolderDetailMusiActivity.this, songs);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_musiplayer, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each keystroke in the search box reaches onQueryTextChange below.
        searchView.setOnQueryTextListener(this);

        // Returning true from both callbacks lets the search item expand and collapse as normal.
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
        // False leaves the submit to the SearchView's default handling; filtering already happens
        // as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // adapter stays null until the load's background step, so text typed before then is
        // ignored.
        if (adapter == null)
            return true;
        // Filters the full songs list each time rather than the last result, so every change of
        // query starts again from the whole folder.
        adapter.setSongs(MusicUtils.filterSongs(songs, query));
        return true;
    }

    /**
     * Reads the folder on a background thread, then on the main thread installs the adapter and
     * the header art.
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
            songs = MediaLibrary.getInstance().listSongsInFolder(getApplicationContext(), folderPath);
            // Built off the main thread, but only attached to the RecyclerView in onPostExecute.
            adapter = new SongListAdapter(FolderDetailMusiActivity.this, songs,false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            songList.setAdapter(adapter);
            // The header uses the album art of the first song, with the default image as a
            // placeholder while it loads; an empty folder gets the default image alone.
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
        super.onSongDeleted();

        Log.d("Refresh", getClass().getSimpleName());
        // Re-reads the folder after a deletion and hands the result to the existing adapter
        // instead of building a new one, so the search filter also sees the fresh list through
        // songs.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                songs = MediaLibrary.getInstance().listSongsInFolder(getApplicationContext(), folderPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after songs is reassigned; notifyDataSetChanged redraws
                // every row.
                adapter.replaceSongs(songs);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
