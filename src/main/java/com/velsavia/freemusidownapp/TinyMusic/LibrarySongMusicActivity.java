/*
 * Lists the songs of one media-store source, named by the launching intent, in the
 * LibrarySongMusicView fragment declared in the layout. onCreate sets up ads, turns off the image
 * loader's logging and loads the current song into the playlist database. It then finds the
 * fragment and calls loadIntentArgs, which sets the action bar title and passes the URI, filter
 * and title to the fragment. The menu offers up navigation and selecting all songs.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velsavia.freemusidownapp.AdMobAds;
import com.velsavia.freemusidownapp.FacebookAds;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.fragments.LibrarySongMusicView;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;

public class LibrarySongMusicActivity extends AppCompatActivity {
	public static View rootView;
    private static final String TAG = LibrarySongMusicActivity.class.getName();
	private LibrarySongMusicView songFragment;
	private MainApplicationMusic app;
	private ActionBar actionBar;
	private PlaylistDatabase playlistDatabase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_song_musiactivity);
    	rootView = getWindow().getDecorView().getRootView();
		AdMobAds.setupBanner(getApplicationContext(), rootView);
		FacebookAds.setupFacebookBanner(getApplicationContext(), rootView);
		com.nostra13.universalimageloader.utils.L.disableLogging();
		
		app = (MainApplicationMusic) getApplication();
		playlistDatabase = app.getPlaylistDatabase();
		// Loads the current song before the fragment gets its source.
		playlistDatabase.loadCurrentSong();

		// The fragment comes from the layout, so it exists once setContentView has run.
		songFragment = (LibrarySongMusicView) getSupportFragmentManager().findFragmentById(R.id.song_fragment);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		loadIntentArgs();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.select_all_library_songs:
				songFragment.selectAll();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library_songmusi_main, menu);
		return true;
	}

	private void loadIntentArgs() {
		Intent intent = getIntent();
		// The mediaUri extra must be present, because Uri.parse throws on null.
		Uri mediaUri = Uri.parse(intent.getStringExtra("mediaUri"));
		String mediaFilter = intent.getStringExtra("mediaFilter");
		String mediaTitle = intent.getStringExtra("mediaTitle");

		actionBar.setTitle(mediaTitle);
		
		// the title is passed on only for playlist sources
		songFragment.setSource(mediaUri, mediaFilter, !mediaUri.toString().startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString()) ? null : mediaTitle);
	}
	
}
