/*
 * Shows the saved feeds from the playlist database under a header row and opens a feed when its
 * row is tapped. loadAdapter queries the feeds into an activity-managed cursor and wraps it in
 * FeedAdapter, which fills in only each row's title. refresh requeries that cursor and hides the
 * loader. Item clicks convert the list position into a cursor row and start FeedMusicActivity with
 * the feed's id and title, while a tap on the header collapses the activity's search. An
 * action-mode callback inflates a context menu, handles none of its items, and refreshes the list
 * when the mode ends.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.view.ActionMode;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.FeedMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;

/**
 * Fragment for showing the list of feeds
 */
public class SearchFeedFragment extends Fragment {

    private static final String TAG = SearchFeedFragment.class.getName();

    private MainMusicActivity activity;

    private MainApplicationMusic app;

    private PlaylistDatabase playlistDatabase;

    private AppSettings settings;

    private Cursor cursor;

    private ListView feedList;

    private View feedView, loader, emptyView, headerView;

    private FeedAdapter adapter;

    private Handler handler = new Handler();

    /**
     * Contextual action mode callback
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

	@Override
	public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
	    actionmode.getMenuInflater().inflate(R.menu.search_context_musi, menu);
	    return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionbar, Menu menu) {
	    return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuitem) {
	    switch (menuitem.getItemId()) {
	    // No menu item is handled, so every click returns false.
	    default:
		break;
	    }
	    return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionmode) {
	    // Requeries the list when the bar closes, then clears the mode stored on the application.
	    refresh();
	    app.setActionMode(null);
	}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View row = inflater.inflate(R.layout.search_feed_musicview, container, false);
	activity = (MainMusicActivity) getActivity();
	app = (MainApplicationMusic) activity.getApplicationContext();
	playlistDatabase = app.getPlaylistDatabase();
	settings = new AppSettings(app);
	loader = row.findViewById(R.id.loader);
	emptyView = row.findViewById(R.id.empty);
	feedView = row.findViewById(R.id.feed_view);
	feedList = (ListView) row.findViewById(R.id.feed_list);
	// The header is inflated without a parent; the list adopts it through addHeaderView, which
	// runs here before setAdapter in loadAdapter.
	headerView = inflater.inflate(R.layout.search_header_musi, null, false);
	feedList.addHeaderView(headerView);
	setupListeners();
	loadAdapter();
	// refresh runs after loadAdapter so that there is a cursor to requery.
	refresh();
	setHasOptionsMenu(true);
	return row;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.feeds_main_musi, menu);
    }

    /* refresh underlying cursor and hide the loader */
    public void refresh() {
	if (cursor != null) {
	    // requery reloads the feeds, and the adapter redraws from the new rows.
	    cursor.requery();
	}
	if (loader != null) {
	    loader.setVisibility(View.GONE);
	}
    }

    /* setup the listeners for this fragment */
    private void setupListeners() {
	feedList.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		// The header takes list position 0, so list positions run one ahead of cursor rows:
		// tapping the first feed gives 1, which becomes cursor row 0.
		index = index - 1;
		// A header tap becomes -1 and is skipped here, because the header has its own click
		// listener below; positions past the data are skipped too.
		if (index > -1 && index < cursor.getCount()) {
		    cursor.moveToPosition(index);
		    Intent intent = new Intent(activity, FeedMusicActivity.class);
		    // feed_id and feed_title are the extras that FeedMusicActivity receives.
		    intent.putExtra("feed_id", cursor.getInt(cursor
			    .getColumnIndex("_id")));
		    intent.putExtra("feed_title", cursor.getString(cursor
			    .getColumnIndex("title")));
		    activity.startActivity(intent);
		}
	    }
	});

	headerView.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		activity.collapseSearch();
	    }
	});
    }

    /* Load the existing data to the adapter */
    private void loadAdapter() {
	cursor = playlistDatabase.queryFeeds();
	// The activity manages this cursor's lifecycle, deactivating and requerying it along with its
	// own.
	activity.startManagingCursor(cursor);
	// With empty from/to arrays, bindFeedRow does all the binding.
	adapter = new FeedAdapter(activity, R.layout.feed_row_musi, cursor, new String[] {}, new int[] {});
	feedList.setAdapter(adapter);
    }

    /**
     * Adapter for creating the views for the feeds
     */
    class FeedAdapter extends SimpleCursorAdapter {

	protected int layoutId;

	public FeedAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	    super(context, layout, c, from, to);
	    layoutId = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    final View view = inflater.inflate(layoutId, parent, false);
	    bindFeedRow(cursor, view);
	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    bindFeedRow(cursor, view);
	}

	/* populate the row with data from the cursor */
	protected void bindFeedRow(Cursor cursor, View view) {
	    // Only the title column is read; a feed row shows nothing else.
	    String title = cursor.getString(cursor.getColumnIndex("title"));
	    ((TextView) view.findViewById(R.id.title)).setText(title);
	}
    }
}
