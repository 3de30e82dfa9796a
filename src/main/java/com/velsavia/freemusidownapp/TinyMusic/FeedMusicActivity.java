/*
 * Shows the stored entries of one feed and refreshes them from the network when they are stale or
 * when the user asks. onCreate sets up ads, the database, FeedLoader and the image loader, wires
 * row clicks and then calls loadFeed. loadFeed reads the feed id and title from the intent, may
 * start RefreshFeedTask, and binds a managed cursor over the feed's entries to FeedItemAdapter.
 * The task runs FeedLoader.refreshFeed off the main thread, shows the loader view meanwhile and
 * requeries the cursor on success. The refreshTask field allows one refresh at a time, and
 * onDestroy cancels it. Tapping an entry opens SearchMusicActivity with the cleaned entry title as
 * its search term.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.AdMobAds;
import com.velsavia.freemusidownapp.FacebookAds;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.loader.FeedLoader;
import com.velsavia.freemusidownapp.TinyMusic.model.FeedEntry;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;

import java.util.Date;

public class FeedMusicActivity extends AppCompatActivity {
	/**
	 * Static, so each onCreate overwrites it with the newest window's root view.
	 */
	public static View rootView;
	@SuppressWarnings("unused")
	private static final String TAG = FeedMusicActivity.class.getName();
	private View loaderView;
	private ListView listView;
	private FeedItemAdapter adapter;
	private Cursor cursor;
	private MainApplicationMusic app;
	private PlaylistDatabase playlistDatabase;
	private FeedLoader feedRepository;
	private RefreshFeedTask refreshTask;
	private ActionBar actionBar;
	private FeedEntry feedItem;
	private ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_item_viewmusi);
    	rootView = getWindow().getDecorView().getRootView();
		AdMobAds.setupBanner(getApplicationContext(), rootView);
		FacebookAds.setupFacebookBanner(getApplicationContext(), rootView);

		app = (MainApplicationMusic) getApplication();
		feedRepository = new FeedLoader(app);
		playlistDatabase = app.getPlaylistDatabase();
		listView = (ListView) findViewById(android.R.id.list);
		loaderView = findViewById(R.id.loader);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(app.getImageLoaderConfig());
		setupItemClick();
		// Runs last because it needs actionBar, playlistDatabase and listView to be set above.
		loadFeed();
	}

	@Override
	protected void onDestroy() {
		cancelRefresh();
		super.onDestroy();
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				AdFrequencyManager.showRotatingInterstitial(getApplicationContext());
				// The list position maps straight to a cursor row, since the adapter is backed by
				// this same cursor.
				cursor.moveToPosition(position);
				Intent intent = new Intent(FeedMusicActivity.this, SearchMusicActivity.class);
				String title = cursor.getString(cursor.getColumnIndex("title"));
				try {
					// Strips a leading number and colon, then turns hyphens into spaces, e.g.
					// "12:Some-Song" becomes "Some Song"; a null title throws here and is
					// swallowed, so the extra carries null.
					title = title.replaceAll("^[0-9]+:", "").replaceAll("-", " ");
				} catch (Exception e){}
				intent.putExtra("searchTerm", title);
				startActivity(intent);
			}
		});
	}

	private void showLoading(boolean loading) {
		// Exactly one of the loader and the list is visible at a time.
		loaderView.setVisibility(loading ? View.VISIBLE : View.GONE);
		listView.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	private void loadFeed() {
		Intent intent = getIntent();
		// A missing extra gives -1, which is still passed to getFeed and to queryFeedEntries.
		Integer feedId = intent.getIntExtra("feed_id", -1);
		actionBar.setTitle(intent.getStringExtra("feed_title"));
		feedItem = playlistDatabase.getFeed(feedId);
		// refresh when never loaded or older than one day
		if ((feedItem.getDate() == null) || (feedItem.getDate().getTime() + (1000 * 60 * 60 * 24) < (new Date()).getTime())) {
			// For a feed last loaded 25 hours ago, date plus 86,400,000 ms falls an hour before
			// now, so a refresh starts; at 23 hours it does not.
			startRefresh();
		}
		// Stored entries show at once, even while a refresh runs; the task requeries this cursor
		// when new data arrives.
		cursor = playlistDatabase.queryFeedEntries(feedId);
		// The activity now manages the cursor across its lifecycle, deactivating it on stop,
		// requerying on restart and closing it on destroy.
		startManagingCursor(cursor);
		// The from/to arrays are empty because bindRow fills each row itself.
		adapter = new FeedItemAdapter(this, R.layout.feed_item_rowmusi, cursor, new String[]{}, new int[]{});
		listView.setAdapter(adapter);
	}

	private void refreshCursor() {
		// Re-runs the query in place, so the adapter shows the new entries without swapping
		// cursors.
		cursor.requery();
	}

	private void cancelRefresh() {
		if (refreshTask != null) {
			// With cancel, onPostExecute is skipped and onCancelled only shows the list again.
			refreshTask.cancel(true);
		}
	}

	private void startRefresh() {
		// A refresh asked for while one is running, for example from the menu, is ignored.
		if (refreshTask == null) {
			refreshTask = new RefreshFeedTask();
			refreshTask.execute(feedItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.option_refresh:
				startRefresh();
				break;
			default:
				// Returning false leaves unknown items to other handlers.
				return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_items_mainmusi, menu);
		return true;
	}

	class FeedItemAdapter extends SimpleCursorAdapter {

		protected int layoutId;

		public FeedItemAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			layoutId = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Inflates without attaching, because the ListView adds the returned row itself; the
			// parent only supplies layout parameters.
			View view = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
			bindRow(cursor, view);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindRow(cursor, view);
		}

		protected void bindRow(Cursor cursor, View view) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			
			TextView titleView = (TextView) view.findViewById(R.id.title);
			final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
			ImageView image = (ImageView) view.findViewById(R.id.art);
			
			// The image loads asynchronously; the row's spinner shows from start until the load
			// either fails or completes.
			imageLoader.displayImage(cursor.getString(cursor.getColumnIndex("feed_image")), image, new SimpleImageLoadingListener() {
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
			
			titleView.setText(title);
		}
	}

	/**
	 * Takes one FeedEntry and returns whether refreshFeed reported new data, which decides if the
	 * cursor is requeried.
	 */
	class RefreshFeedTask extends AsyncTask<FeedEntry, Void, Boolean> {

		private FeedEntry feedItem;

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected Boolean doInBackground(FeedEntry... feedItems) {
			// Only the first argument is used; startRefresh always passes exactly one.
			feedItem = feedItems[0];
			return feedRepository.refreshFeed(feedItem);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		@Override
		protected void onCancelled() {
			showLoading(false);
		}

		protected void showResult(Boolean updated) {
			if (updated) {
				refreshCursor();
			}
			// Clearing the field lets a later startRefresh launch a new task.
			refreshTask = null;
			showLoading(false);
		}
	}
}
