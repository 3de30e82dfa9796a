/*
 * Shows the default playlist as a reorderable, selectable list with playback controls, and drives
 * the music playback service bound from the host activity. Rows come from a playlist database
 * cursor through QueueAdapter. The selected row ids in selectedIds are shared by long-click, the
 * per-row checkbox handle, select-all and the contextual action mode. The service connection
 * installs a listener that refreshes the controls and checkmarks on state changes. A background
 * thread polls playback position every 200 ms and posts seek bar and time updates to the UI
 * handler. onAttach starts and binds the service and starts polling before any views exist, and
 * onDetach reverses both.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.view.ActionMode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaybackState;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.service.MusicPlaybackService;
import com.velsavia.freemusidownapp.TinyMusic.util.format.DurationFormat;
import com.velsavia.freemusidownapp.TinyMusic.widget.DDListViewMusic;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds cached view references, the bound service and the shared selection state, and all UI work
 * runs through these fields.
 */
public class QueueFragment extends Fragment {

    /**
     * Log tag for the unbind and checkmark errors.
     */
    private static final String TAG = QueueFragment.class.getName();
    private MainMusicActivity activity;
    private Button repeatButton;
    private Button emptyLibraryButton;
    private Button shuffleButton;

    private TextView statusText;

    private Button playButton;

    private Button pauseButton;

    private Button nextButton;

    private Button previousButton;

    private TextView progressText;

    private TextView durationText;

    private ProgressBar loader;

    private SeekBar seekBar;

    private DDListViewMusic listView;

    private View emptyView;

    /**
     * Current polling thread, replaced by startProgressThread and nulled by stopProgressThread.
     */
    private Thread progressThread;

    /**
     * A no-argument Handler binds to the looper of the constructing thread, which lets the polling
     * thread post view updates back onto that thread.
     */
    private Handler handler = new Handler();

    /**
     * Null until onServiceConnected and reset on disconnect, so each caller checks it before use.
     */
    private MusicPlaybackService playbackService;
    /**
     * Set before bindService so unbindPlayerService unbinds only once per bind.
     */
    private boolean bound = false;

    private PlaylistDatabase playlistDatabase;

    /**
     * Volatile because the UI thread writes it while the polling thread reads it in its loop
     * condition.
     */
    private volatile boolean running = false;

    private AppSettings settings;

    /**
     * Holds "_id" values of selected rows, with no duplicates added by the toggle and select-all
     * paths.
     */
    private List<Integer> selectedIds = new ArrayList<Integer>();

    /**
     * Contextual action bar shown while any row is selected, started and finished from
     * updateSelectionMode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.queue_context_musi, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fixed once inflated, so nothing is refreshed here.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    deleteSelected();
                    return true;
                case R.id.song_download:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    downloadSelected();
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection unticks visible rows, and nulling the stored mode lets
            // updateSelectionMode start a fresh one on the next selection.
            selectedIds.clear();
            updateCheckmarks();
            app.setActionMode(null);
        }

    };

    /**
     * Application object that supplies the playlist database, the current song and the shared
     * action mode.
     */
    private MainApplicationMusic app;

    private QueueAdapter adapter;

    /**
     * Cursor over the default playlist, requeried in place by refreshCursor and repositioned by
     * the click, drop and checkmark code.
     */
    private Cursor cursor;

    /**
     * Set when play is pressed before the service is bound, and consumed once in
     * onServiceConnected.
     */
    private boolean pendingPlay = false;

    /**
     * Converts list positions to row ids before moving, e.g. dragging row 0 onto row 2 reads the
     * "_id" at positions 0 and 2 and passes those ids to the database.
     */
    private DDListViewMusic.DropListener dropListener = new DDListViewMusic.DropListener() {

        @Override
        public void onDrop(int from, int to) {
            cursor.moveToPosition(from);
            int fromId = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.moveToPosition(to);
            int toId = cursor.getInt(cursor.getColumnIndex("_id"));
            playlistDatabase.movePlaylistSong(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, fromId, toId);
            // Requerying shows the new order, since the adapter reads rows straight from this
            // cursor.
            refreshCursor();
        }

    };

    /**
     * Links this fragment to the playback service and keeps the controls in step with its state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Removes the listener first so callbacks no longer reach this fragment's views.
            if (playbackService != null) {
                playbackService.setListener(null);
                playbackService = null;
            }

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The LocalBinder gives direct access to the service object, which works because the
            // service runs in this process.
            playbackService = ((MusicPlaybackService.LocalBinder)service).getService();
            playbackService.setListener(new MusicPlaybackService.PlaybackListener() {
                @Override
                public void onStateChanged(PlaybackState playbackState) {
                    updateControls();
                    updateCheckmarks();
                }

                @Override
                public void onBufferPercent(int percent) {
                    seekBar.setSecondaryProgress(playbackService.getBufferPercent());
                }
            });
            // Completes a play press made before binding finished, and clearing the flag first
            // keeps it from repeating.
            if (pendingPlay) {
                pendingPlay = false;
                togglePlayback();
            }
            // Syncs the play/pause buttons and status text with whatever state the service already
            // holds.
            updateControls();
        }
    };

    /**
     * Inflates the layout, caches views, wires listeners and loads the cursor. Settings and views
     * must be set before setupButtons, because it calls updateControls. initAdapter must run
     * before refreshCursor, otherwise the cursor is null and the empty view is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.queue_view_musi, container, false);

        activity = (MainMusicActivity) getActivity();
        app = (MainApplicationMusic) activity.getApplicationContext();
        playlistDatabase = app.getPlaylistDatabase();
        settings = new AppSettings(activity);

        loader = (ProgressBar) v.findViewById(R.id.loader);
        listView = (DDListViewMusic) v.findViewById(android.R.id.list);
        emptyView = v.findViewById(R.id.empty);

        playButton = (Button) v.findViewById(R.id.play);
        pauseButton = (Button) v.findViewById(R.id.pause);
        previousButton = (Button) v.findViewById(R.id.previous);
        nextButton = (Button) v.findViewById(R.id.next);
        shuffleButton = (Button) v.findViewById(R.id.shuffle);
        repeatButton = (Button) v.findViewById(R.id.repeat);
        emptyLibraryButton = (Button) v.findViewById(R.id.empty_library_button);

        seekBar = (SeekBar) v.findViewById(R.id.seekbar);
        durationText = (TextView) v.findViewById(R.id.duration);
        progressText = (TextView) v.findViewById(R.id.progress_time);
        statusText = (TextView) v.findViewById(R.id.player_status_message);

        // Initialised before initAdapter because every bound row asks the image loader for album
        // art.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(app.getImageLoaderConfig());

        setupButtons();
        setupListListeners();
        initAdapter();

        // Without this flag onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
        // Decides between the list and the empty view for the freshly loaded cursor.
        refreshCursor();
        return v;
    }


    /**
     * startService keeps the service running independently of the binding. Polling starts before
     * the views exist, and the posted runnable's own catch absorbs failures until they are
     * created.
     */
    @Override
    public void onAttach(Activity context) {
        activity = (MainMusicActivity) context;
        startAndBindService();
        startProgressThread();
        super.onAttach(context);
    }

    /**
     * Scrolls to the stored current song index, and zeroes the times and seek bar until the next
     * poll fills them.
     */
    @Override
    public void onResume() {
        // go back to current song
        super.onResume();
        listView.setSelection(settings.getCurrentSongIndex());
        resetProgressDisplay();
    }

    /**
     * Re-evaluates the action mode, then unbinds and stops polling so neither outlives the
     * fragment's attachment.
     */
    @Override
    public void onDetach() {
        updateSelectionMode();
        unbindPlayerService();
        stopProgressThread();
        super.onDetach();
    }

    /**
     * Re-evaluates the action mode whenever the options menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.queue_main_musi, menu);
        updateSelectionMode();
    }

    /**
     * A secondary progress of 100 shows the bar as fully buffered until the service reports a
     * buffer percent.
     */
    private void resetProgressDisplay() {
        durationText.setText(DurationFormat.formatDuration(0));
        progressText.setText(DurationFormat.formatDuration(0));
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(100);
    }

    /**
     * Stops playback before removal when the current song's position is among the selected values.
     * It then clears the selection and requeries. updateSelectionMode finishes the action mode,
     * since the selection is now empty.
     */
    private void deleteSelected() {
        if (playbackService != null) {
            // check if currently playing song is selected
            if (app.getCurrentSong() != null && selectedIds.contains(app.getCurrentSong().getPosition())) {
                playbackService.stopPlayback();
            }
        }
        playlistDatabase.removeSongsFromPlaylist(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, selectedIds);
        selectedIds.clear();
        refreshCursor();
        updateSelectionMode();
    }

    private void downloadSelected() {
        if (cursor != null && !cursor.isClosed()) {
            List<Song> songs = new ArrayList<Song>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Song song = playlistDatabase.readSong(cursor);
                if (selectedIds.contains(song.getPosition())) {
                    if (song.getUrl() != null && !song.getUrl().startsWith("content://")) {
                        songs.add(song);
                    }
                }
                cursor.moveToNext();
            }
            playlistDatabase.insertSongs(PlaylistDatabase.PLAYLIST_TYPE_FEED, songs);
            activity.startDownloadService();
        }
    }

    /**
     * First signals and interrupts any earlier thread, then starts a new one with running set to
     * true.
     */
    private void startProgressThread() {
        stopProgressThread();
        running = true;
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                progressLoop();
            }
        });
        progressThread.start();
    }

    /**
     * Clearing running ends the loop after its current pass, and the interrupt wakes it from its
     * sleep.
     */
    private void stopProgressThread() {
        running = false;
        if (progressThread != null) {
            Thread v = progressThread;
            progressThread = null;
            v.interrupt();
        }
    }

    /**
     * Runs at least once because of the do-while. Every exception, including the interrupt during
     * sleep, is swallowed, so only the running flag ends the loop.
     */
    private void progressLoop() {
        do {
            try {
                if (playbackService != null) {
                    // Casting to float avoids integer division. Position 30000 and duration 120000
                    // give 30000/120000*100 = 25. A zero duration yields NaN or Infinity, and
                    // the int cast turns those into 0 and Integer.MAX_VALUE.
                    final float progress = (float)playbackService.getPosition()/playbackService.getDuration() * 100;
                    // Views may only be touched on the handler's thread, so the values are applied
                    // there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                seekBar.setProgress((int) progress);
                                // Duration and position are read again when the runnable runs, so
                                // the texts can be a few milliseconds newer than the bar.
                                durationText.setText(DurationFormat.formatDuration(playbackService.getDuration()));
                                progressText.setText(DurationFormat.formatDuration(playbackService.getPosition()));
                            } catch (Exception ex) {}
                        }
                    });

                }
                // 200 ms gives about five display updates per second.
                Thread.sleep(200);
            } catch (Exception ex) {

            }
        } while (running);
    }

    /**
     * Starts the service before binding so playback is not tied to the binding's lifetime.
     */
    public void startAndBindService() {
        Intent intent = new Intent(activity, MusicPlaybackService.class);
        activity.startService(intent);
        bindPlayerService();
    }

    public void bindPlayerService() {
        bound = true;
        Intent intent = new Intent(activity, MusicPlaybackService.class);
        // BIND_WAIVE_PRIORITY keeps this binding from raising the service process's scheduling or
        // memory priority.
        activity.bindService(intent, serviceConnection, Context.BIND_WAIVE_PRIORITY);
    }

    /**
     * A failed unbind is logged, and bound is still cleared so no second attempt follows.
     */
    public void unbindPlayerService() {
        if (bound) {
            if (serviceConnection != null) {
                try {
                    activity.unbindService((ServiceConnection)serviceConnection);
                } catch (Exception ex) {
                    Log.e(TAG, "Error unbinding playback connection", ex);
                }
            }
            bound = false;
        }
    }

    /**
     * The action mode is started only while rows are selected and the queue fragment is current,
     * with the count in its title. Otherwise any open mode is finished. That triggers
     * onDestroyActionMode and clears the selection, even when rows were still selected on another
     * tab.
     */
    public void updateSelectionMode() {

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (selectedIds.size() > 0 && activity.getCurrentFragment() == activity.getQueueFragment()) {
            if (app.getActionMode() == null) {
                app.setActionMode(activity.startSupportActionMode(actionModeCallback));
            }
            app.getActionMode().setTitle(activity.getResources().getString(R.string.selected, selectedIds.size()));
        } else {
            if (app.getActionMode() != null) {
                app.getActionMode().finish();
            }
        }
    }

    /**
     * Adds every row's "_id" not already present, then syncs the checkboxes and action mode. It
     * does nothing without a cursor.
     */
    public void selectAll() {
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                if (!selectedIds.contains(id)) {
                    selectedIds.add(id);
                }
                cursor.moveToNext();
            }
            updateCheckmarks();
            updateSelectionMode();
        }
    }

    /**
     * When unbound, it records the press and binds, and onServiceConnected calls back in. A paused
     * service resumes; any other state starts playback with a null argument.
     */
    private void togglePlayback() {
        if (playbackService == null) {
            pendingPlay = true;
            startAndBindService();
        } else {
            if (playbackService.getState() == PlaybackState.PAUSED) {
                playbackService.resume();
            } else {
                playbackService.startPlayback(null);
            }
        }
    }

    /**
     * Each button shows an interstitial before acting, and the service-dependent ones do nothing
     * while unbound.
     */
    private void setupButtons() {
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                togglePlayback();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                if (playbackService != null)
                    playbackService.pause();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                if (playbackService != null)
                    playbackService.next();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                if (playbackService != null)
                    playbackService.previous();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                // Shuffle is stored in settings, and updateControls reflects it on the button.
                settings.setShuffle(!settings.getShuffle());
                updateControls();
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                // Cycles the three repeat modes, e.g. 2 + 1 = 3, and 3 % 3 = 0 wraps back to off.
                settings.setRepeatMode((settings.getRepeatMode()+1)%3);
                updateControls();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only on release, so dragging does not send a seek for every intermediate
                // value.
                if (playbackService != null)
                    playbackService.seek(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

            }
        });
        emptyLibraryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                // The empty-queue button sends the user to the library tab to add songs.
                activity.selectLibraryTab();
            }
        });
        updateControls();
    }

    /**
     * With no service the play button shows and no status. Buffering and loading show pause with a
     * status, and failure shows play with a status. PLAYING falls through to the shared break,
     * keeping pause visible. INVISIBLE keeps both buttons' layout space so they swap in place.
     */
    private void updateControls() {
        boolean showPlay = true;
        String status = "";
        if (playbackService != null) {
            switch (playbackService.getState()) {
            case BUFFERING:
                showPlay = false;
                status = activity.getResources().getString(R.string.buffering);
                break;
            case LOADING:
                showPlay = false;
                status = activity.getResources().getString(R.string.loading);
                break;
            case FAILED:
                status = activity.getResources().getString(R.string.failed_playing);
                break;
            case PLAYING:
                showPlay = false;
            case PAUSED:
            default:
                break;
            }
        }
        statusText.setText(status);

        // Hides the status line entirely when there is no message.
        statusText.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);

        playButton.setVisibility(showPlay ? View.VISIBLE : View.INVISIBLE);
        pauseButton.setVisibility(showPlay ? View.INVISIBLE : View.VISIBLE);

        shuffleButton.setSelected(settings.getShuffle());
        // repeat mode: 0 off, 1 all, 2 one
        switch (settings.getRepeatMode()) {
        case 0:
            // Values outside 0 to 2 match no case and leave the current background unchanged.
            repeatButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_media_repeataa));
            break;
        case 1:
            repeatButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_media_repeat_on));
            break;
        case 2:
            repeatButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_media_repeat_one_ona));
            break;
        }
    }

    private void setupListListeners() {
        // Delegates to the dropListener field, which holds the reorder logic.
        listView.setDropListener(new DDListViewMusic.DropListener() {
            @Override
            public void onDrop(int from, int to) {
                dropListener.onDrop(from, to);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                // Taps are ignored while the service is unbound or the cursor is unusable;
                // otherwise playback starts at the tapped row's id.
                if (cursor != null && !cursor.isClosed() && playbackService != null) {
                    cursor.moveToPosition(position);
                    playbackService.startPlayback(cursor.getInt(cursor.getColumnIndex("_id")));
                }
            }

        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row,
                    int position, long id) {
                // Toggles the row's selection and checkbox directly. Returning true consumes the
                // press so the normal click does not also start playback.
                AdFrequencyManager.showRotatingInterstitial(getActivity());

                if (cursor == null || cursor.isClosed()) {
                    return true;
                }
                cursor.moveToPosition(position);
                Integer songId = cursor.getInt(cursor.getColumnIndex("_id"));
                if (songId == null) {
                    return true;
                }
                CheckBox checkbox = (CheckBox)row.findViewById(R.id.song_checkbox);
                if (selectedIds.contains(songId)) {
                    checkbox.setChecked(false);
                    selectedIds.remove(songId);
                } else {
                    checkbox.setChecked(true);
                    selectedIds.add(songId);
                }

                updateSelectionMode();
                return true;
            }
        });

    }

    /**
     * requery re-runs the original query on the same cursor. The queue counts as empty when the
     * cursor is null, closed or has zero rows, and then the empty view replaces the list.
     */
    public void refreshCursor() {
        boolean empty = true;
        if (cursor != null && !cursor.isClosed()) {
            cursor.requery();
            if (cursor.getCount() >= 1) {
                empty = false;
            }
        }
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Only visible rows exist as child views, so child index is c minus the first visible
     * position, e.g. first 5 and last 9 map to children 0 through 4. Failures such as a null
     * cursor are logged, not thrown.
     */
    public void updateCheckmarks() {
        try {
            int index = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int c = index; c <= last; c++) {
    
                // get view for given index and check box
                View row = listView.getChildAt(c - index);
                cursor.moveToPosition(c);
                Integer songId = (Integer)cursor.getInt(cursor.getColumnIndex("_id"));
    
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.song_checkbox);
                ImageView playing = (ImageView) row.findViewById(R.id.playing_icon);
                // Same playing-icon rule as bindRow, so visible rows update without a full rebind.
                playing.setVisibility(app.getCurrentSong() != null && app.getCurrentSong().getPosition() == songId ? View.VISIBLE : View.GONE);
                checkbox.setChecked(selectedIds.contains(songId));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error updating checkmarks", ex);
        }
    }

    /**
     * Built with empty from/to arrays, so the base class maps no columns and bindRow fills every
     * field itself.
     */
    class QueueAdapter extends SimpleCursorAdapter {
        protected int layoutId;
        public QueueAdapter(final Context mContext, final int layout, final Cursor c, final String[] from, final int[] to) {
            super(mContext, layout, c, from, to);
            layoutId = layout;
        }
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // getCursor() is the adapter's cursor, already moved to the row being created.
            final Cursor c = getCursor();
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(layoutId, parent, false);

            bindRow(c, view);

            return view;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            bindRow(cursor, row);
        }

        protected void bindRow(Cursor row, View v) {
            // The int addition runs before string concatenation, so position 0 with title "Song"
            // gives "1 - Song".
            String titleMain = row.getPosition() + 1 + " - " + row.getString(row.getColumnIndex("title"));
            final Integer songId = row.getInt(row.getColumnIndex("_id"));
            final Integer albumId = row.getInt(row.getColumnIndex("album_id"));
            String length = row.getString(row.getColumnIndex("length"));
            String artist = row.getString(row.getColumnIndex("artist_name"));
            String rowUri = row.getString(row.getColumnIndex("song_uri"));
            TextView title = (TextView) v.findViewById(R.id.song_title);
            final CheckBox checkbox = (CheckBox) v.findViewById(R.id.song_checkbox);
            ImageView playing = (ImageView) v.findViewById(R.id.playing_icon);
            TextView duration = (TextView) v.findViewById(R.id.song_duration);
            TextView artistView = (TextView) v.findViewById(R.id.artist);
            View stream = v.findViewById(R.id.song_stream);
            View handle = v.findViewById(R.id.checkbox_handle);

            playing.setVisibility(app.getCurrentSong() != null && app.getCurrentSong().getPosition() == songId ? View.VISIBLE : View.GONE);
            title.setText(titleMain);
            artistView.setText(artist);
            duration.setText(length);

            // The stream marker shows for URIs that are not content: URIs, i.e. non-local sources.
            stream.setVisibility(rowUri != null && !rowUri.startsWith("content:") ? View.VISIBLE : View.GONE);
            artistView.setVisibility(artist != null && artist.length() > 0 ? View.VISIBLE : View.GONE);
            checkbox.setChecked(selectedIds.contains(songId));
            // The listener captures this bind's songId and checkbox, and rebinding a recycled row
            // replaces it.
            handle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (selectedIds.contains(songId)) {
                        checkbox.setChecked(false);
                        selectedIds.remove(songId);
                    } else {
                        checkbox.setChecked(true);
                        selectedIds.add(songId);
                    }

                    updateSelectionMode();
                }

            });

            final ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
            ImageView artView = (ImageView) v.findViewById(R.id.art);
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            // The spinner shows while art loads and hides on either failure or completion.
            imageLoader.displayImage(albumUri.toString(), artView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);

                }
            });
        }
    };

    /**
     * Set in onCreateView before the adapter first binds rows.
     */
    private ImageLoader imageLoader;

    /**
     * Queries the default playlist. startManagingCursor lets the activity deactivate and requery
     * the cursor across its lifecycle, and the adapter reads rows directly from it.
     */
    public void initAdapter() {
        cursor = ((MainApplicationMusic)app).getPlaylistDatabase().querySongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT);
        activity.startManagingCursor(cursor);

        adapter = new QueueAdapter(activity, R.layout.queue_row_musi, cursor, new String[]{},
            new int[]{});

        listView.setAdapter(adapter);
    }
}
