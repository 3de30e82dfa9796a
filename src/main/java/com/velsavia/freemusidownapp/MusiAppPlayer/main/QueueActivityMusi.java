/*
 * Shows the current song list as a drag-reorderable list and lets the user add every listed song
 * to a chosen playlist. The adapter is built once in onCreate from InventoryStore's song list, and
 * afterwards it is only told to redraw. It redraws fully when the session is ready or metadata
 * arrives, and only at the store's current song index when the playback state changes. A banner
 * and an interstitial are set up at creation, and each FAB tap shows another interstitial before
 * the playlist chooser opens.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.main;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.AdMobAds;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.QueueAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

public class QueueActivityMusi extends BaseMusicActivity {
    /**
     * Set in onCreate and used by the session callbacks and by PlaylistPickerListener, which all
     * rely on onCreate having run first.
     */
    private QueueAdapter adapter;
    public View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_musi_player);
        // the root view is what the banner setup receives; it is held in a public field
        decorView = getWindow().getDecorView().getRootView();
        AdMobAds.setupBanner(getApplicationContext(),decorView);
        AdFrequencyManager.showRotatingInterstitial(getApplicationContext());


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this call has
        // to follow it. The up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The drag manager wraps the adapter. The RecyclerView receives the wrapped adapter rather
        // than QueueAdapter itself, and attachRecyclerView is called after setAdapter.
        RecyclerViewDragDropManager dragManager = new RecyclerViewDragDropManager();
        // The song list is taken from InventoryStore once, when the screen is created.
        adapter = new QueueAdapter(this, InventoryStore.getInstance().getSongList(this));

        RecyclerView songsList = (RecyclerView) findViewById(R.id.songList);
        songsList.addItemDecoration(new DividerDecoration(this));
        songsList.setLayoutManager(new LinearLayoutManager(this));
        songsList.setAdapter(dragManager.createWrappedAdapter(adapter));
        dragManager.attachRecyclerView(songsList);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getApplicationContext());
                showQueueDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the activity rather than starting a parent screen, so the user
                // returns to whatever launched it.
                finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onSessionReady(MediaControllerCompat controller) {
        super.onSessionReady(controller);

        // Redraws every row once the controller is available.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
        super.onPlaybackStateChanged(state);

        if (state != null) {
            // Only the row at the store's current song index is redrawn. For example, index 3
            // updates row 3 alone.
            adapter.notifyItemChanged(InventoryStore.getInstance().getSongIndex(this));
        }
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        super.onMetadataChanged(metadata);

        if (metadata != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showQueueDialog() {
        // The chooser is filled from a fresh MediaLibrary list on each tap, and that same list is
        // handed to the listener.
        ArrayList<Playlist> playlists = MediaLibrary.getInstance().listPlaylists(this, true);
        PlayerDialogs.showPlaylistChooser(this, playlists, new PlaylistPickerListener(playlists));
    }

    /**
     * Holds the exact list shown in the dialog, so the position the dialog reports indexes the
     * same Playlist.
     */
    class PlaylistPickerListener implements MaterialDialog.ListCallback {
        final ArrayList<Playlist> playlists;

        PlaylistPickerListener(ArrayList<Playlist> playlists) {
            this.playlists = playlists;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
            Playlist pl = playlists.get(position);

            // Adds every song held by the adapter to the picked playlist, by its id.
            adapter.addAllToPlaylist(pl.getId());
        }
    }
}
