/*
 * A fragment that lists songs from a MediaStore audio URI: the whole library by default, or a
 * playlist once setSource passes a name. Rows carry checkboxes for multi-select. The selected ids
 * live in selectedIds, which is shared by the row click listeners, the checkbox listeners, the
 * adapter's binding and the contextual action mode. Every change goes through updateSelection,
 * which opens or retitles the action mode, or closes it when nothing is selected. onCreateView
 * must run first, since it sets activity and app and starts loader 0. Each load then arrives in
 * onLoadFinished, which stores the cursor and swaps it into the adapter; batch actions call
 * PlaylistDatabase, clear the selection and restart the loader.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.LibrarySongMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.dialogs.PlaylistDialogs;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.util.format.DurationFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displaying the library or a playlist in list form.
 */
public class LibrarySongMusicView extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LibrarySongMusicView.class.getName();

    private MainApplicationMusic app;
    protected PlaylistDatabase playlistDatabase;
    private AppSettings settings;
    private SongCursorAdapter adapter;
    private ListView listView;
    /**
     * Last cursor delivered by the loader and the same object given to the adapter, so the
     * position moves made by the click handlers, selectAll and refreshVisibleRows share one cursor
     * with row binding.
     */
    private Cursor cursor;
    private ImageLoader imageLoader;
    private boolean loaded = false;
    private Handler handler = new Handler();

    /**
     * Extra SQL condition joined with AND onto the music-only selection; null adds nothing.
     */
    protected String filter;
    /**
     * True only when the source name is exactly the downloads playlist name; it picks the
     * newest-first sort and keeps delete rather than remove in the action menu.
     */
    protected boolean isDownloadsView = false;
    /**
     * True for any non-null source name; it switches the id column to audio_id and the sort to
     * play order.
     */
    protected boolean isPlaylistMode = false;
    protected Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Holds boxed ids from the id column, so contains and remove(Integer) compare by value, not by
     * list index.
     */
    protected List<Integer> selectedIds = new ArrayList<Integer>();
    protected AppCompatActivity activity;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.library_type_musicview, container, false);

        // These fields must be set before attachClickListeners or setupAdapter run, since every
        // later method reads activity or app.
        activity = (AppCompatActivity) getActivity();
        app = (MainApplicationMusic) activity.getApplication();
        settings = new AppSettings(app);
        playlistDatabase = app.getPlaylistDatabase();

        listView = (ListView) view.findViewById(android.R.id.list);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(app.getImageLoaderConfig());

        // Listeners go on before the adapter and loader; rows only appear once onLoadFinished
        // delivers a cursor.
        attachClickListeners();
        setupAdapter();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        System.gc();
    }

    /**
     * The action mode is kept on the application object, so it is started only when none exists
     * and is otherwise just retitled; for example, three ids give the selected string formatted
     * with 3. An empty list routes to clearSelection, which ends the mode.
     */
    public void updateSelection() {
        if (selectedIds.size() > 0) {
            if (app.getActionMode() == null)
                app.setActionMode(activity.startSupportActionMode(actionModeCallback));

            app.getActionMode().setTitle(activity.getResources().getString(R.string.selected, selectedIds.size()));
        }
        else {
            clearSelection();
        }
    }

    /**
     * Finishing the mode also triggers onDestroyActionMode, which clears the list again and resets
     * the stored mode to null.
     */
    public void clearSelection() {
        selectedIds.clear();
        refreshVisibleRows();
        if (app.getActionMode() != null)
            app.getActionMode().finish();
    }

    /**
     * Rebuilds the selection from every cursor row, clearing first so no id appears twice. On an
     * empty cursor moveToFirst leaves it after the last row, the list stays empty and
     * updateSelection closes the mode.
     */
    public void selectAll() {
        if (cursor != null) {
            selectedIds.clear();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                selectedIds.add(cursor.getInt(cursor.getColumnIndex(getIdColumn())));
                cursor.moveToNext();
            }

            updateSelection();
            refreshVisibleRows();
        }
    }

    /**
     * A null name means library mode. For example, the downloads name sets both flags, and any
     * other name sets playlist mode only. The current selection is kept, and updateSelection runs
     * before the reload.
     */
    public void setSource(Uri contentUri, String filter, String name) {
        this.contentUri = contentUri;
        this.filter = filter;
        this.isDownloadsView = "TinyTunes Downloads".equals(name);
        this.isPlaylistMode = name != null;

        updateSelection();
        restartLoader();
    }

    /**
     * Skipped while the fragment is not attached to an activity; the same loader id 0 as in
     * setupAdapter is reused, so the existing loader is replaced.
     */
    public void restartLoader() {
        if (isAdded())
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Updates the checkboxes of the currently visible rows only.
     */
    public void refreshVisibleRows() {
        try {
            // These are adapter positions, while getChildAt takes an index among the visible
            // children, hence i - start; for example, positions 10 to 14 map to children 0 to 4.
            int start = listView.getFirstVisiblePosition();
            int end = listView.getLastVisiblePosition();

            for (int i=start; i<=end; i++) {
                View v = listView.getChildAt(i - start);
                // Skips positions past the cursor's end or a closed cursor; other failures, such
                // as no cursor before the first load, are caught and logged below.
                if (!cursor.isClosed() && i < cursor.getCount()) {
                    cursor.moveToPosition(i);

                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.song_checkbox);
                    checkBox.setChecked(selectedIds.contains(cursor.getInt(cursor.getColumnIndex(getIdColumn()))));
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error updating visible rows", e);
        }
    }

    /**
     * Clicking or long-clicking a row toggles its selection.
     */
    private void attachClickListeners() {
        // A tap toggles the tapped row's id, after the rotating interstitial call, and only once a
        // cursor has loaded.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    Integer songId = cursor.getInt(cursor.getColumnIndex(getIdColumn()));

                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.song_checkbox);

                    if (selectedIds.contains(songId)) {
                        selectedIds.remove(songId);
                        checkBox.setChecked(false);
                    }
                    else {
                        selectedIds.add(songId);
                        checkBox.setChecked(true);
                    }

                    updateSelection();
                    // Also resyncs the other visible checkboxes, which the long-click path below
                    // does not do.
                    refreshVisibleRows();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    Integer songId = cursor.getInt(cursor.getColumnIndex(getIdColumn()));
                    if (songId != null) {
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.song_checkbox);

                        if (selectedIds.contains(songId)) {
                            checkBox.setChecked(false);
                            selectedIds.remove(songId);
                        }
                        else {
                            checkBox.setChecked(true);
                            selectedIds.add(songId);
                        }

                        updateSelection();
                    }
                }

                // Returning true consumes the long press, so the ordinary click listener does not
                // toggle the row a second time.
                return true;
            }
        });
    }

    private void setupAdapter() {
        // The from and to arrays are empty because bindRow fills every view itself; the cursor
        // starts null until the first load finishes.
        adapter = new SongCursorAdapter(activity, R.layout.library_song_musicrow, null, new String[] { }, new int[] { }, 0);
        listView.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_songmusi_main, menu);
        // Called when the options menu is built, so an existing selection reopens or retitles the
        // action mode.
        updateSelection();
    }

    private void removeFromPlaylist() {
        // contentUri is the playlist's member URI here. The toast reads the count before the list
        // is cleared, so this order must be kept.
        playlistDatabase.deletePlaylistMembers(contentUri, selectedIds);

        Toast.makeText(activity, activity.getResources().getString(R.string.message_songs_removed_from_playlist, selectedIds.size()), Toast.LENGTH_SHORT).show();

        selectedIds.clear();
        restartLoader();
        updateSelection();
    }

    private void addToNewPlaylist() {
        // The callback runs only after the dialog completes, so it uses whatever selectedIds holds
        // at that moment.
        PlaylistDialogs.showCreatePlaylistDialog(activity, playlistDatabase, new PlaylistDialogs.PlaylistCallback() {
            public void onPlaylistSelected(Integer newPlaylistId) {
                playlistDatabase.addSongsToMediaPlaylist(newPlaylistId, selectedIds);

                Toast.makeText(activity, activity.getResources().getString(R.string.message_songs_added_to_new_playlist, selectedIds.size()), Toast.LENGTH_SHORT).show();

                selectedIds.clear();
                restartLoader();
                updateSelection();
            }
        });
    }

    private void addToExistingPlaylist() {
        PlaylistDialogs.showPlaylistPicker(activity, playlistDatabase, new PlaylistDialogs.PlaylistCallback() {
            public void onPlaylistSelected(Integer newPlaylistId) {
                playlistDatabase.addSongsToMediaPlaylist(newPlaylistId, selectedIds);

                Toast.makeText(activity, activity.getResources().getString(R.string.message_songs_added_to_existing_playlist, selectedIds.size()), Toast.LENGTH_SHORT).show();

                selectedIds.clear();
                restartLoader();
                updateSelection();
            }
        });
    }

    private void playSelected() {
        // The queue's size before the import is the index of the first imported song, which
        // becomes the current one.
        int currentIndex = app.getSelectedIndex();

        //add all songs to a new queue
        playlistDatabase.importSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, selectedIds);
        // The index is stored before loadCurrentSong so that the song loaded is the one at that
        // index.
        settings.setCurrentSongIndex(currentIndex);
        playlistDatabase.loadCurrentSong();

        // Opened from the library activity, it returns a play result to its caller and closes;
        // inside the main activity, playback starts directly.
        if (activity instanceof LibrarySongMusicActivity) {
            Intent resultData = new Intent();
            resultData.putExtra("action", "play");
            activity.setResult(AppCompatActivity.RESULT_OK, resultData);
            activity.finish();
        }
        else if (activity instanceof MainMusicActivity) {
            ((MainMusicActivity) activity).startPlayback();
        }
    }

    /**
     * Files are deleted only from the positive button; cancel leaves the selection and the list
     * unchanged.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(activity)
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.delete_songs_title)
                .setMessage(R.string.delete_songs_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playlistDatabase.deleteMediaFiles(selectedIds);
                        selectedIds.clear();
                        updateSelection();
                        restartLoader();
                    }
                })
                .create()
                .show();
    }

    /**
     * In playlist member rows _id identifies the membership row and audio_id the song, so audio_id
     * keeps ids comparable with library ids.
     */
    private String getIdColumn() {
        return this.isPlaylistMode ? "audio_id" : "_id";
    }

    /**
     * Downloads sort newest modified first, other playlists by play order, and the library by
     * title.
     */
    private String getSortOrder() {
        String order = "title";
        if (this.isDownloadsView) {
            order = "date_modified DESC";
        }
        else if (this.isPlaylistMode){
            order = "play_order";
        }

        return order;
    }

    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String[] projection = { getIdColumn(), "_id", "_data", "title", "artist", "album_id", "album", "duration", "is_music" };
        String sortOrder = getSortOrder();
        // With a filter such as artist_id=5 the selection becomes "is_music != 0 AND artist_id=5".
        String selection = "is_music != 0";
        if (this.filter != null) {
            selection += " AND "+filter;
        }

        return new CursorLoader(activity, contentUri, projection, selection, null, sortOrder);
    }

    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The loader owns the cursor; swapCursor hands back the previous one without closing it,
        // and errors during the swap are logged rather than thrown.
        this.cursor = cursor;
        if (adapter != null) {
            try {
                adapter.swapCursor(cursor);
            } catch (Exception e) {
                Log.e(TAG, "Failed to swap cursor", e);
            }
        }
    }

    /**
     * Detaches the adapter from the cursor the loader is about to release.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /*
     * Batch actions on the selected songs.
     */
    protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        /*
         * Called when the action mode is created.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.library_song_musicontext, menu);

            /* Removing is offered only in playlists other than downloads, deleting everywhere else */
            menu.findItem(R.id.remove_library_song).setVisible(isPlaylistMode && !isDownloadsView);
            // The library shows delete only, downloads shows delete only, and any other playlist
            // shows remove only.
            menu.findItem(R.id.delete_library_song).setVisible(!isPlaylistMode || isDownloadsView);
            return true;
        }

        /*
         * Called each time the action mode is shown.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is set up once in onCreateActionMode, so there is nothing to change here.
            return false; // Return false if nothing is done
        }

        /**
         * Called when the user selects a contextual menu item
         *
         * @param mode
         * @param item
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Tells the action mode whether the item was handled; add to existing playlist and
            // unknown items report false.
            boolean success = true;
            switch (item.getItemId()) {
                case R.id.remove_library_song:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());
                    removeFromPlaylist();
                    break;
                case R.id.delete_library_song:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());
                    confirmDelete();
                    break;
                case R.id.add_to_queue:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    // Appends the selection to the default queue without starting playback, then
                    // clears it, which ends the action mode.
                    playlistDatabase.importSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, selectedIds);
                    selectedIds.clear();
                    updateSelection();
                    restartLoader();
                    break;
                case R.id.add_to_new:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    addToNewPlaylist();
                    break;
                case R.id.add_to_existing:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    addToExistingPlaylist();

                    success = false;
                    break;
                case R.id.song_menu_play:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    playSelected();
                    break;
                default:
                    success = false;
                    break;
            }
            return success;
        }

        /**
         * Called when the action mode is destroyed
         *
         * @param mode
         */
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the application's stored mode to null lets the next updateSelection start
            // a fresh one.
            selectedIds.clear();
            refreshVisibleRows();

            app.setActionMode(null);
        }

    };


    /**
     * Binds each row by hand from the cursor: the text fields, duration, album art with a loading
     * spinner, and a checkbox tied to selectedIds.
     */
    class SongCursorAdapter extends SimpleCursorAdapter {
        protected int layoutId;

        public SongCursorAdapter(Context context, int layout, Cursor c, String[] from,
                                 int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layoutId = layout;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // New rows are bound at once; recycled rows are rebound through bindView, so both
            // paths share bindRow.
            View row = LayoutInflater.from(context).inflate(layoutId, parent, false);
            bindRow(cursor, row);
            return row;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            bindRow(cursor, row);
        }

        protected void bindRow(Cursor cursor, View row) {
            // Final so the checkbox listener below can capture this row's id.
            final Integer songId = cursor.getInt(cursor.getColumnIndex(getIdColumn()));
            final Long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String artist = cursor.getString(cursor.getColumnIndex("artist"));
            String album = cursor.getString(cursor.getColumnIndex("album"));
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));

            // A duration of zero or less shows as an empty string instead of a formatted time.
            String durationStr = duration > 0 ? DurationFormat.formatDuration(duration) : "";

            final ImageView art = (ImageView)row.findViewById(R.id.art);
            final ProgressBar spinner = (ProgressBar)row.findViewById(R.id.spinner);

            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

            // The spinner shows while the art loads and is hidden again whether loading succeeds
            // or fails.
            imageLoader.displayImage(albumArtUri.toString(), art, new SimpleImageLoadingListener() {
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });

            TextView titleText = (TextView)row.findViewById(R.id.song);
            TextView artistText = (TextView)row.findViewById(R.id.artist);
            TextView albumText = (TextView)row.findViewById(R.id.album);
            TextView durationText = (TextView)row.findViewById(R.id.song_duration);
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.song_checkbox);

            // Checked state comes from selectedIds on every bind, so a recycled row never keeps
            // another song's check.
            checkBox.setChecked(selectedIds.contains(songId));

            titleText.setText(title);
            artistText.setText(artist);
            albumText.setText(album);
            durationText.setText(durationStr);

            // Each bind sets a new listener bound to this row's id, replacing the one left from
            // the row's earlier song; it toggles the id just like a row tap.
            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectedIds.contains(songId)) {
                        selectedIds.remove(songId);
                    }
                    else {
                        selectedIds.add(songId);
                    }

                    updateSelection();
                    refreshVisibleRows();
                }
            });
        }
    }
}
