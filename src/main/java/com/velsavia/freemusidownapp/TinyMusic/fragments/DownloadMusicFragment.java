/*
 * Shows the songs of the feed playlist as a selectable, drag-reorderable list, along with each
 * song's progress in the download service. A playlist-database cursor feeds DownloadAdapter. Item
 * clicks, long clicks and row checkboxes toggle ids in selectedIds, and updateActionMode opens,
 * retitles or ends the contextual action bar, which is stored on the application, according to
 * that list. The fragment binds to SongDownloadService on attach and unbinds on detach. Once
 * connected, it installs a listener whose callbacks requery the cursor through updateVisibility,
 * so rows are redrawn from the service's static activeDownloads table. The delete and retry
 * actions act on the current selection and then clear it.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.view.ActionMode;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.FacebookAds;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.model.DownloadState;
import com.velsavia.freemusidownapp.TinyMusic.model.DownloadStatus;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService.DownloadListener;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService.LocalBinder;
import com.velsavia.freemusidownapp.TinyMusic.widget.DDListViewMusic;
import com.velsavia.freemusidownapp.TinyMusic.widget.DDListViewMusic.DragSortListener;

import java.util.ArrayList;
import java.util.List;

public class DownloadMusicFragment extends Fragment {

    private static final String TAG = DownloadMusicFragment.class.getName();

    private MainMusicActivity activity;

    private MainApplicationMusic app;

    private PlaylistDatabase playlistDatabase;

    /**
     * Managed by the activity through startManagingCursor, requeried by updateVisibility, and read
     * by position in the click and drop handlers.
     */
    private Cursor cursor;

    private DDListViewMusic listView;

    private ProgressBar loader;

    private View emptyView;

    private Button emptySearchButton;

    private DownloadAdapter adapter;

    /**
     * Non-null only between onServiceConnected and a disconnect or detach; every use below checks
     * it for null first.
     */
    private SongDownloadService service;

    /**
     * Callback for the contextual bar started in updateActionMode; the resulting mode object is
     * kept on the application, not in this fragment.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

	@Override
	public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
	    actionmode.getMenuInflater().inflate(R.menu.download_context_musi, menu);
	    return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionbar, Menu menu) {
	    // Returning false tells the framework that the menu was not changed.
	    return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuitem) {
	    switch (menuitem.getItemId()) {
	    case R.id.delete:
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		// The selected songs leave the feed playlist first; then, if the service is bound, it
		// cancels its downloads for the same ids.
		playlistDatabase.removeSongsFromPlaylist(PlaylistDatabase.PLAYLIST_TYPE_FEED, selectedIds);
		if (service != null) {
		    service.cancelDownloads(selectedIds);
		}
		// Clearing before updateActionMode leaves the selection empty, so that call finishes the
		// action mode.
		selectedIds.clear();
		updateVisibility();
		updateActionMode();
		return true;
	    case R.id.option_retry_downloads:
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		retryDownloads();
		return true;
	    }
	    return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionmode) {
	    // However the bar is closed, the whole selection is dropped and the stored mode is
	    // cleared, so the next selection starts a new mode.
	    selectedIds.clear();
	    updateVisibility();
	    app.setActionMode(null);
	}
    };

    /**
     * The selected items to edit
     */
    private List<Integer> selectedIds = new ArrayList<Integer>();

    /**
     * Listener for editing actions on the listview
     */
    private DragSortListener dropListener = new DragSortListener() {
	@Override
	public void onDrop(int from, int to) {
	    // Both rows are read before the move, so the database receives song ids rather than list
	    // positions: dragging row 0 onto row 2 passes the _id at row 0 and the _id at row 2 to
	    // movePlaylistSong.
	    cursor.moveToPosition(from);
	    int dragId = cursor.getInt(cursor.getColumnIndex("_id"));
	    cursor.moveToPosition(to);
	    playlistDatabase.movePlaylistSong(PlaylistDatabase.PLAYLIST_TYPE_FEED, dragId,
		    cursor.getInt(cursor.getColumnIndex("_id")));
	    // Requerying redraws the rows in their new order.
	    updateVisibility();
	}
    };

    /**
     * Connection to the download service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
	@Override
	public void onServiceDisconnected(ComponentName name) {
	    // Clearing the listener stops the service from calling back into this fragment once the
	    // connection is gone.
	    if (service != null) {
		service.setListener(null);
		service = null;
	    }
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
	    // The binder is a LocalBinder, so the service object is used directly.
	    service = ((LocalBinder) binder).getService();
	    // Every event only requeries and redraws; each row reads its progress from
	    // SongDownloadService.activeDownloads in populateRow.
	    service.setListener(new DownloadListener() {
		@Override
		public void onDownloadStarted(DownloadState download) {
		    updateVisibility();
		}

		@Override
		public void onDownloadProgress(DownloadState download) {
		    updateVisibility();
		}

		@Override
		public void onDownloadError(DownloadState download) {
		    updateVisibility();
		}

		@Override
		public void onDownloadRemoved(Integer id) {
		    updateVisibility();
		}

		@Override
		public void onDownloadCanceled(DownloadState download) {
		    updateVisibility();
		}

		@Override
		public void onQueueEmpty() {
		    // When nothing is left to download, the service is unbound and stopped; a later retry
		    // starts and binds it again.
		    stopDownloadService();
		    updateVisibility();
		}
	    });
	    service.startNextDownload(); // handle any pending downloads
	}
    };

    /**
     * Has service been bound
     */
    private boolean bound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	// locate the main activity UI elements
	View row = inflater.inflate(R.layout.download_view_musi, container, false);
	activity = (MainMusicActivity) getActivity();
	app = (MainApplicationMusic) activity.getApplicationContext();
	playlistDatabase = app.getPlaylistDatabase();
	loader = (ProgressBar) row.findViewById(R.id.loader);
	emptyView = row.findViewById(R.id.empty);
	emptySearchButton = (Button) row.findViewById(R.id.empty_search_button);
	listView = (DDListViewMusic) row.findViewById(android.R.id.list);
	// The fragment's own selection lives in selectedIds, which populateRow uses to set each
	// checkbox.
	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	emptySearchButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		FacebookAds.setupFacebookInterstitial(getActivity());
		activity.collapseSearch();

	    }
	});

	// setup the listeners and adapter for our list view
	setupListeners();
	// setupAdapter assigns cursor, which updateVisibility requeries just below.
	setupAdapter();
	setHasOptionsMenu(true);
	updateVisibility();

	return row;
    }

    @Override
    public void onAttach(Activity activity) {
	// The activity is stored and the bind is issued here, before onCreateView builds the list.
	this.activity = (MainMusicActivity) activity;
	// Without Context.BIND_AUTO_CREATE, this bind does not create the service; the connection
	// arrives only once the service has been started, as startDownloadService does.
	bindDownloadService();
	super.onAttach(activity);
    }

    @Override
    public void onDetach() {
	updateActionMode();
	// An unbind gets no onServiceDisconnected, so the service lets go of this fragment here; the
	// next attach binds and sets a listener again.
	if (service != null) {
	    service.setListener(null);
	    service = null;
	}
	unbindDownloadService();
	super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.download_main_musi, menu);
	// Re-syncs the contextual bar with the kept selection whenever the options menu is rebuilt.
	updateActionMode();
    }

    /**
     * Add the ids of all songs in the cursor to the selection
     */
    public void collectSongIds() {
	// A null cursor leaves everything unchanged. The list is cleared first so ids are not added
	// twice. On an empty cursor, moveToFirst leaves it after the last row, so the selection stays
	// empty and updateActionMode finishes any open mode.
	if (cursor != null) {
	    selectedIds.clear();
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
		selectedIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
		cursor.moveToNext();
	    }
	    updateVisibility();
	    updateActionMode();
	}
    }

    /**
     * Retry downloads for the selected songs
     */
    private void retryDownloads() {
	// remove active download status for this song
	if (service != null && SongDownloadService.activeDownloads != null) {
	    for (Integer selectedId : selectedIds) {
		// activeDownloads is keyed by song id; an indexOfKey result of -1 or less means the id has
		// no entry, so only existing entries are removed.
		if (SongDownloadService.activeDownloads.indexOfKey(selectedId) > -1) {
		    SongDownloadService.activeDownloads.remove(selectedId);
		}
	    }
	}

	// restart download service
	startDownloadService();
	selectedIds.clear();
	updateVisibility();
	updateActionMode();
    }

    /**
     * Update the visibility of elements based on the data available
     */
    public void updateVisibility() {
	boolean empty = true;
	setLoading(true);
	// A null or closed cursor counts as empty. requery reloads the rows, and the adapter observing
	// this cursor redraws them; this is how download progress and checkbox state reach the screen.
	if (cursor != null && !cursor.isClosed()) {
	    cursor.requery();
	    if (cursor.getCount() >= 1) {
		empty = false;
	    }
	}
	// These settings override the list visibility that setLoading set just above.
	listView.setVisibility(empty ? View.GONE : View.VISIBLE);
	emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Update the contextual action bar
     */
    public void updateActionMode() {
	// The selection count is only shown while this fragment is the current one; otherwise any
	// stored mode is ended with finish().
	activity.getActionBarController().setDisplayHomeAsUpEnabled(false);
	// Example: with three ids selected while the downloads fragment is current, a mode is started
	// if none is stored and titled with R.string.selected formatted with 3. The mode is shared
	// through the application, so finishing here ends whatever mode is stored there and runs
	// onDestroyActionMode.
	if (selectedIds.size() > 0 && activity.getCurrentFragment() == activity.getDownloadsFragment()) {
	    if (app.getActionMode() == null) {
		// startSupportActionMode calls onCreateActionMode, which inflates the download context
		// menu.
		app.setActionMode(activity.startSupportActionMode(actionModeCallback));
	    }
	    app.getActionMode().setTitle(
		    activity.getResources().getString(R.string.selected, selectedIds.size()));
	} else if (app.getActionMode() != null) {
	    app.getActionMode().finish();
	}
    }

    /**
     * Update the loading display for this fragment View
     * 
     * @param loading
     *            true to hide the loader and show the list
     */
    public void setLoading(boolean loading) {
	// The loader and the list are always given opposite visibilities.
	loader.setVisibility(loading ? View.GONE : View.VISIBLE);
	listView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Setup the adapter for the list view
     */
    public void setupAdapter() {
	// initialize the adapter
	cursor = app.getPlaylistDatabase().querySongs(PlaylistDatabase.PLAYLIST_TYPE_FEED);
	activity.startManagingCursor(cursor);
	// With empty from/to arrays, SimpleCursorAdapter binds no columns itself; populateRow does all
	// the binding.
	adapter = new DownloadAdapter(activity, R.layout.download_row_musi, cursor, new String[] {}, new int[] {});
	listView.setAdapter(adapter);
    }

    /**
     * Setup the click listeners for the list view
     */
    private void setupListeners() {
	// Delegates to dropListener, so the reorder logic lives in one field.
	listView.setDropListener(new DragSortListener() {

	    @Override
	    public void onDrop(int from, int to) {
		dropListener.onDrop(from, to);
	    }
	});
	listView.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		cursor.moveToPosition(index);
		Integer selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
		if (selectedId != null) {
		    if (selectedIds.contains(selectedId)) {
			// selectedId is an Integer, so remove(Object) drops the id itself; a plain int would
			// call remove(int) and remove by index instead.
			selectedIds.remove(selectedId);
		    } else {
			selectedIds.add(selectedId);
		    }
		    // The requery in updateVisibility redraws the row, so its checkbox follows
		    // selectedIds.
		    updateActionMode();
		    updateVisibility();
		}
	    }
	});
	listView.setOnItemLongClickListener(new OnItemLongClickListener() {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		cursor.moveToPosition(index);
		Integer selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
		if (selectedId != null) {
		    // Unlike a plain click, no requery follows here, so the checkbox on this row is set
		    // directly.
		    CheckBox checkbox = (CheckBox) view.findViewById(R.id.song_checkbox);
		    if (selectedIds.contains(selectedId)) {
			checkbox.setChecked(false);
			selectedIds.remove(selectedId);
		    } else {
			checkbox.setChecked(true);
			selectedIds.add(selectedId);
		    }
		    updateActionMode();
		}
		// Returning true consumes the long press, so the item click listener does not toggle the
		// same id a second time.
		return true;
	    }
	});
    }

    /**
     * Start the download service
     */
    public void startDownloadService() {
	// Starting the service keeps it running independently of the binding, which is what lets the
	// non-creating bind connect.
	Intent intent = new Intent(activity, SongDownloadService.class);
	activity.startService(intent);
	bindDownloadService();
    }

    /**
     * Stop the download service
     */
    public void stopDownloadService() {
	// Does nothing until an activity has been set.
	if (activity != null) {
	    unbindDownloadService();
	    Intent intent = new Intent(activity, SongDownloadService.class);
	    activity.stopService(intent);
	}
    }

    /**
     * Bind the download service
     */
    public void bindDownloadService() {
	if (!bound) {
	    // The flag is set before the bind call, so repeated calls bind only once; only
	    // unbindDownloadService resets it.
	    bound = true;
	    Intent intent = new Intent(activity, SongDownloadService.class);
	    // BIND_WAIVE_PRIORITY keeps this binding from raising the priority of the service's
	    // process.
	    activity.bindService(intent, serviceConnection, Context.BIND_WAIVE_PRIORITY);
	}
    }

    /**
     * Unbind the download service
     */
    public void unbindDownloadService() {
	if (bound) {
	    if (serviceConnection != null) {
		try {
		    // unbindService throws IllegalArgumentException for a connection that is not
		    // registered. That failure, like any other, is logged, and bound is reset regardless.
		    activity.unbindService(serviceConnection);
		} catch (Exception e) {
		    Log.e(TAG, "Error unbinding connection", e);
		}
	    }
	    bound = false;
	}
    }

    /**
     * Custom adapter for showing and allowing to choose feed songs
     */
    class DownloadAdapter extends SimpleCursorAdapter {

	protected int layoutId;

	LayoutInflater inflater;

	public DownloadAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	    super(context, layout, c, from, to);
	    layoutId = layout;
	    inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    // The row is filled from the adapter's own cursor, which CursorAdapter has positioned on
	    // the row being created.
	    Cursor c = getCursor();
	    final View view = inflater.inflate(R.layout.download_row_musi, parent, false);
	    populateRow(c, view);
	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    populateRow(cursor, view);
	}

	/* populate the row with data from the cursor */
	protected void populateRow(Cursor cursor, View view) {
	    // The shown number is the 1-based cursor position: row 0 with title Intro reads "1 -
	    // Intro".
	    String title = cursor.getPosition() + 1 + " - "
		    + cursor.getString(cursor.getColumnIndex("title"));
	    final Integer songId = cursor.getInt(cursor.getColumnIndex("_id"));
	    String dur = cursor.getString(cursor.getColumnIndex("length"));

	    TextView titleTextView = (TextView) view.findViewById(R.id.song_title);
	    CheckBox checkBox = (CheckBox) view.findViewById(R.id.song_checkbox);
	    TextView progressMessage = (TextView) view.findViewById(R.id.progress_message);
	    TextView progressPercent = (TextView) view.findViewById(R.id.progress_percent);
	    ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.progress_bar);
	    TextView durationTextView = (TextView) view.findViewById(R.id.song_duration);

	    // check for download
	    DownloadState download = null;
	    if (service != null) {
		// Download state is looked up only while bound; without the service, every row shows its
		// plain duration.
		download = SongDownloadService.activeDownloads.get(songId);
	    }
	    if (download != null) {
		durationTextView.setVisibility(View.GONE);
		progressMessage.setText(download.getMessage());
		progressPercent.setText(download.getProgress() + "%");
		progressbar.setProgress(download.getProgress());

		// download message
		if (download.getStatus() == DownloadStatus.DOWNLOADING) {
		    progressMessage.setVisibility(View.GONE);
		} else {
		    progressMessage.setVisibility(View.VISIBLE);
		}

		// download percent
		if (download.getStatus() != DownloadStatus.DOWNLOADING) {
		    progressPercent.setVisibility(View.GONE);
		} else {
		    progressPercent.setVisibility(View.VISIBLE);
		}

		// download progress bar
		if (download.getStatus() != DownloadStatus.DOWNLOADING) {
		    progressbar.setVisibility(View.GONE);
		} else {
		    progressbar.setVisibility(View.VISIBLE);
		}

		// text color
		switch (download.getStatus()) {
		case DOWNLOADING:
		    break;
		case PROCESSING:
		    progressMessage.setTextColor(Color.GREEN);
		    break;
		default:
		    progressMessage.setTextColor(Color.RED);
		}
	    } else {
		// A recycled row may still show another song's download.
		durationTextView.setVisibility(View.VISIBLE);
		progressMessage.setVisibility(View.GONE);
		progressPercent.setVisibility(View.GONE);
		progressbar.setVisibility(View.GONE);
	    }
	    titleTextView.setText(title);
	    durationTextView.setText(dur);
	    // The checkbox mirrors selectedIds on each bind, and the new listener replaces the one
	    // left by the row's previous song.
	    checkBox.setChecked(selectedIds.contains(songId));
	    checkBox.setOnClickListener(new OnClickListener() {
		// make sure we can detect checkbox clicks also
		@Override
		public void onClick(View v) {
		    AdFrequencyManager.showRotatingInterstitial(getActivity());
		    if (selectedIds.contains(songId)) {
			selectedIds.remove(songId);
		    } else {
			selectedIds.add(songId);
		    }
		    updateActionMode();
		    updateVisibility();
		}
	    });
	}
    }
}
