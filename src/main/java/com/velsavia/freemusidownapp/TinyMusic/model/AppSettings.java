/*
 * Stores the app's settings in the default SharedPreferences: playback position, shuffle and
 * repeat, download folder and count, feed refresh time and chosen search sources. It also shows
 * the About dialog. Preferences are fetched once on first use and kept for this instance. Each
 * setter writes one key and commits synchronously before returning. The constructor's Context
 * serves preferences, string resources and the dialog.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppSettings {
	
	/**
	 * Computed once when the class loads. The songs subfolder is only the fallback used when no
	 * download directory has been saved.
	 */
	public static final String baseDir = Environment.getExternalStorageDirectory().toString() + "/tinytunes";
	public static final String defaultSongDir = baseDir + "/songs";
	private SharedPreferences prefs;	
	/**
	 * Boxed so that null means the flag has not been read yet; after the first read it caches the
	 * answer for this instance.
	 */
	private Boolean firstRun;
    private Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

	
	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return prefs;
	}	
	
	/**
	 * A missing key reads as true, and false is written at once. So only the first instance to ask
	 * after a fresh install sees true, and that instance keeps returning true from its cache.
	 */
	public boolean isFirstRun() {
		if (firstRun == null) {
			firstRun = getPrefs().getBoolean("first_run", true);
			if (firstRun) {
				Editor editor = getPrefs().edit();
				editor.putBoolean("first_run", false);
				editor.commit();
			}			
		}
		return firstRun;
	}

	/**
	 * Returns 0 when no index has been saved.
	 */
	public int getCurrentSongIndex() {
		return getPrefs().getInt("current_song_index", 0);
	}
	
	public void setCurrentSongIndex(int songIndex) {
		Editor editor = getPrefs().edit();
		editor.putInt("current_song_index", songIndex);
		editor.commit();		
	}

	
	/**
	 * The title is the about string plus " v" and the package version name. If the package lookup
	 * fails, the title has no version.
	 */
	public void showAbout() {		
		SpannableString message = new SpannableString(context.getString(R.string.about_message));
		Linkify.addLinks(message, Linkify.WEB_URLS);

		String version = "";
		try {
			version = " v" + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (NameNotFoundException e) {		
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setPositiveButton("OK", null);
	    builder.setTitle(context.getString(R.string.about) + version);
	    builder.setMessage(message);
	    AlertDialog alert = builder.create();	    
	    // The message TextView can only be found after show(). It needs LinkMovementMethod so that
	    // the linkified URLs respond to taps.
	    alert.show();
	    
	    ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());		    
	}
	
	public Boolean getShuffle() {
		return getPrefs().getBoolean("shuffle", false);
	}
	
	public void setShuffle(Boolean value) {
		Editor editor = getPrefs().edit();
		editor.putBoolean("shuffle", value);
		editor.commit();
	}
	
	/**
	 * Defaults to true when the key has never been written.
	 */
	public Boolean getScanMediaOnLoad() {
		return getPrefs().getBoolean("scan_media_on_load", true);		
	}
			
	public int getRepeatMode() {
		return getPrefs().getInt("repeat_mode", 0);
	}
	
	public void setRepeatMode(int value) {
		Editor editor = getPrefs().edit();
		editor.putInt("repeat_mode", value);
		editor.commit();
	}
	
	public String getSongDownloadDirectory() {
		return getPrefs().getString("song_download_directory", defaultSongDir);
	}
	
	public void setSongDownloadDirectory(String value) {
		Editor editor = getPrefs().edit();
		editor.putString("song_download_directory", value);
		editor.commit();
	}

	/**
	 * Any exception while reading, such as the key holding another type, falls back to 0. The
	 * result is therefore never null; it is the epoch when unset.
	 */
	public Date getLastFeedListUpdate() {
		long value = 0;
		try {
			value = getPrefs().getLong("last_feed_list_update", 0);
		} catch (Exception e) {			
		}
		return new Date(value);
	}

	public void setLastFeedListUpdate(Date value) {
		Editor editor = getPrefs().edit();
		// A null date is stored as 0, which the getter returns as Date(0).
		editor.putLong("last_feed_list_update", (value != null ? value.getTime() : 0));
		editor.commit();
	}
		
	/**
	 * With no saved value, this returns every source except UNKNOWN in enum order. Otherwise it
	 * maps each comma-separated code through fromCode and drops unmatched ones, so "E5,X,E12"
	 * gives [MP3FREE, VK]. Any saved string replaces the default, so the list can come back empty.
	 */
	public List<SearchSource> getSearchSources() {		
		List<SearchSource> searchSources = new ArrayList<SearchSource>();
		
		String value = getPrefs().getString("search_sources", null);
		if (value != null) {
			String[] codes = value.split(",");
			for (String code : codes) {
				SearchSource source = SearchSource.fromCode(code);
				if (source != SearchSource.UNKNOWN) {
					searchSources.add(source);
				}
			}
		} else {
			for (SearchSource ss : SearchSource.values()) {
				if (ss != SearchSource.UNKNOWN) {
					searchSources.add(ss);	
				}				
			}
		}
		
		return searchSources;		
	}
	
	/**
	 * Joins codes with commas in list order, with no separator before the first. Duplicates are
	 * kept. A null list still writes a value, which the getter reads back as no sources.
	 */
	public void setSearchSources(List<SearchSource> sources) {		
		String value = "";
		if (sources != null) {
			for (SearchSource ss : sources) {
				if (value.length() > 0) value += ",";
				value += ss.code;
			}
		} 
		
		Editor editor = getPrefs().edit();
		editor.putString("search_sources", value);
		editor.commit();		
	}

	/**
	 * Returns 0 when nothing has been stored.
	 */
	public int getDownloadCount() {
		return getPrefs().getInt("download_count", 0);
	}
	
	public void setDownloadCount(int count) {
		Editor editor = getPrefs().edit();
		editor.putInt("download_count", count);
		editor.commit();
	}
}
