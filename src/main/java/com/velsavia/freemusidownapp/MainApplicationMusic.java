/*
 * Application object holding playback state shared across screens: a song queue, the current song
 * and title, back and forward stacks of integers, a selected index and an action mode.
 * attachBaseContext sets up crash reporting and multidex first, and onCreate builds the image
 * loader settings and starts push notifications. The queue and stacks are created in the
 * constructor and their getters hand out the live objects, so a change by any caller is seen by
 * all.
 */
package com.velsavia.freemusidownapp;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velsavia.freemusidownapp.music.StringLoader;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.Stack;
import java.util.Vector;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;
import org.json.JSONObject;

public class MainApplicationMusic extends Application {
	/**
	 * Two different ids, so posting a playback notification does not replace a download
	 * notification or the other way round.
	 */
	public static final int PLAYBACK_NOTIFICATION_ID = 1;
	public static final int DOWNLOAD_NOTIFICATION_ID = 2;

	private android.support.v7.view.ActionMode actionMode;
	private AppSettings appSettings;
	private ImageLoaderConfiguration imageLoaderConfig;
	private DisplayImageOptions displayOptions;
	private PlaylistDatabase playlistDatabase;
	private Song currentSong;
	private Stack<Integer> backStack;
	private Stack<Integer> forwardStack;
	private String currentTitle;
	private int selectedIndex = 0;
	private Vector<Song> songQueue;

	public MainApplicationMusic() {
		this.songQueue = new Vector<>();
		this.appSettings = new AppSettings(this);
		this.backStack = new Stack<>();
		this.forwardStack = new Stack<>();
	}
	
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		try {
			// ACRA is configured to send JSON reports by POST, silently, to an address read
			// through StringLoader from a string resource, and the reporter is then switched off
			// at once. A configuration error is only printed.
			ACRA.init(this, new ConfigurationBuilder(this).setHttpMethod(HttpSender.Method.POST).setReportType(HttpSender.Type.JSON).setFormUri(StringLoader.getDecodedString(this, R.string.acra_uri)).setReportingInteractionMode(ReportingInteractionMode.SILENT).build());
			ACRA.getErrorReporter().setEnabled(false);
		} catch (ACRAConfigurationException e) {
			e.printStackTrace();
		}
		// MultiDex.install runs in attachBaseContext so secondary dex files are available before
		// onCreate.
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * Opens the database on the first call and returns the same opened instance on every later
	 * call.
	 */
	public PlaylistDatabase getPlaylistDatabase() {
		if (this.playlistDatabase == null) {
			this.playlistDatabase = new PlaylistDatabase(this);
			this.playlistDatabase.open();
		}
		return this.playlistDatabase;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Images with an empty URI or a failed load show missing_arta; loaded images are cached in
		// memory and on disk.
		this.displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.missing_arta).showImageOnFail(R.drawable.missing_arta).cacheInMemory(true).cacheOnDisk(true).build();
		// Memory cache is an LRU of 2097152 bytes (2 MiB), disk cache 52428800 bytes (50 MiB)
		// capped at 500 files, and only one size of each image is kept in memory. The config is
		// just stored here and handed out by getImageLoaderConfig.
		this.imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(this.displayOptions).denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(2097152)).memoryCacheSize(2097152).diskCacheSize(52428800).diskCacheFileCount(500).build();
		// Opened notifications go to NotificationOpenedListener, and the device is unsubscribed
		// while the user has notifications turned off.
		OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationOpenedListener()).unsubscribeWhenNotificationsAreDisabled(true).init();
	}

	/**
	 * Only logs: the optional customkey from the payload's extra data, and the button id when an
	 * action button was tapped.
	 */
	private class NotificationOpenedListener
			implements OneSignal.NotificationOpenedHandler {
		@Override
		public void notificationOpened(OSNotificationOpenResult result) {
			OSNotificationAction.ActionType actionType = result.action.type;
			JSONObject additionalData = result.notification.payload.additionalData;
			if (additionalData != null) {
				// optString with a null fallback returns null when the key is absent, so nothing
				// is logged in that case.
				String customKey = additionalData.optString("customkey", null);
				if (customKey != null) {
					Log.i("OneSignalExample", "customkey set with value: " + customKey);
				}
			}
			if (actionType == OSNotificationAction.ActionType.ActionTaken) {
				Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
			}
		}
	}


	/**
	 * Empties both navigation stacks together.
	 */
	public void clearStacks() {
		forwardStack.clear();
		backStack.clear();
	}
	
	public Vector<Song> getSongQueue() {
		return this.songQueue;
	}

	public Song getCurrentSong() {
		return this.currentSong;
	}

	public void setCurrentSong(Song song) {
		this.currentSong = song;
	}
	
	public Stack<Integer> getForwardStack() {
		return this.forwardStack;
	}
	
	public Stack<Integer> getBackStack() {
		return this.backStack;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}
	
	public android.support.v7.view.ActionMode getActionMode() {
		return this.actionMode;
	}


	public void setActionMode(android.support.v7.view.ActionMode mode) {
		this.actionMode = mode;
	}

	public ImageLoaderConfiguration getImageLoaderConfig() {
		return this.imageLoaderConfig;
	}

	public String getCurrentTitle() {
		return this.currentTitle;
	}

	public void setCurrentTitle(String title) {
		this.currentTitle = title;
	}

}
