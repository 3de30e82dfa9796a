/*
 * Lists the device's albums from the MediaStore albums table and opens a song list for the tapped
 * album. The adapter starts without a cursor. initLoader obtains a CursorLoader from
 * onCreateLoader, and onLoadFinished stores the result in cursor and swaps it into AlbumAdapter,
 * which draws each title, song count and cover image through the Universal Image Loader. Item
 * clicks read the tapped row's id and name from that same cursor and start
 * LibrarySongMusicActivity with a filter on the audio media table.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.LibrarySongMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;

public class LibraryAlbumFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView albumList;

    private MainMusicActivity activity;

    private MainApplicationMusic app;

    private Cursor cursor;

    private ImageLoader imageLoader;

    private AlbumAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View row = inflater.inflate(R.layout.library_type_musicview, container, false);
	activity = (MainMusicActivity) getActivity();
	app = (MainApplicationMusic) activity.getApplication();
	albumList = (ListView) row.findViewById(android.R.id.list);
	imageLoader = ImageLoader.getInstance();
	// Configures the shared ImageLoader singleton before any row calls displayImage.
	imageLoader.init(app.getImageLoaderConfig());
	setupListeners();
	initAdapterAndLoader();
	return row;
    }

    private void initAdapterAndLoader() {
	// A null cursor keeps the list empty until the loader delivers data; the empty from/to arrays
	// leave all binding to bindAlbumRow.
	adapter = new AlbumAdapter(activity, R.layout.library_album_musicrow, null, new String[] {}, new int[] {});
	albumList.setAdapter(adapter);
	// Loader id 0 with no arguments. If a loader with that id already exists, its data is reused
	// and onLoadFinished can run right away.
	getLoaderManager().initLoader(0, null, this);
    }

    private void setupListeners() {
	albumList.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		AdFrequencyManager.showRotatingInterstitial(getActivity());
		// cursor stays null until the first load finishes, so a tap before then does nothing.
		if (cursor != null) {
		    cursor.moveToPosition(index);
		    // The Media constants _ID and ALBUM name the same columns as in the albums table, so
		    // they read this row's album id and name.
		    int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
		    // For album id 7, the filter is "album_id = 7" over the external audio media URI.
		    openSongList(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
			    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ALBUM_ID + " = "
				    + albumId);
		}
	    }
	});
    }

    private void openSongList(String title, Uri media, String filter) {
	Intent intent = new Intent(activity, LibrarySongMusicActivity.class);
	// The title, filter and URI string travel as extras, and request code 9 tags the result
	// returned to the activity.
	intent.putExtra("mediaTitle", title);
	intent.putExtra("mediaFilter", filter);
	intent.putExtra("mediaUri", media.toString());
	activity.startActivityForResult(intent, 9);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.library_main_musi, menu);
    }

    /**
     * Only these four columns are loaded, sorted by album name; bindAlbumRow reads three of them.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
	// callback to load cursor with query
	return new CursorLoader(activity, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
		MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS }, null, null, MediaStore.Audio.Albums.ALBUM);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor newCursor) {
	// simply update the loaded cursor
	cursor = newCursor;
	// swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and closes
	// it.
	adapter.swapCursor(newCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
	// the loader is resetting and changes are impending...discard cursor
	adapter.swapCursor(null);
    }

    /**
     * Adapter for creating the views for an album library
     */
    class AlbumAdapter extends SimpleCursorAdapter {

	protected int layoutId;

	public AlbumAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	    super(context, layout, c, from, to);
	    layoutId = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    // Inflates the layout passed to the constructor, not a fixed one.
	    final View view = inflater.inflate(layoutId, parent, false);
	    bindAlbumRow(cursor, view);
	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    bindAlbumRow(cursor, view);
	}

	protected void bindAlbumRow(Cursor cursor, View view) {
	    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
	    // A count of 12 is shown as "(12)".
	    String numsongs = "(" + cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS))
		    + ")";
	    Integer albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

	    TextView countView = (TextView) view.findViewById(R.id.count);
	    ImageView albumArt = (ImageView) view.findViewById(R.id.art);
	    final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);

	    ((TextView) view.findViewById(R.id.title)).setText(title);
	    countView.setText(numsongs);

	    // load the album art, showing the spinner meanwhile
	    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	    Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId.intValue());
	    // The listener shows this row's spinner while the cover loads and hides it on either
	    // success or failure.
	    imageLoader.displayImage(albumArtUri.toString(), albumArt, new SimpleImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		    spinner.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri,
			View view, FailReason failReason) {
		    spinner.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		    spinner.setVisibility(View.GONE);
		}
	    });
	}
    }
}
