/*
 * Keeps player state in the private SharedPreferences file "Inventory": the song queue as Gson
 * JSON plus its id array, the current song, its index and position, a state value, shuffle,
 * repeat, sleep timer and equalizer settings. Callers reach the single instance through
 * getInstance and pass a Context to every call, because each method opens the preferences file
 * again itself. Every write uses apply, which updates the in-memory preferences at once and writes
 * to disk in the background, so a read right after a write sees the new value. Each getter gives
 * its own default when its key was never written.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import static android.content.Context.MODE_PRIVATE;

/**
 *  Inventory store for storing data locally
 */
public class InventoryStore {

    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static InventoryStore instance;

    public static InventoryStore getInstance() {
        if ( instance == null ) {
            instance = new InventoryStore();
        }
        return instance;
    }

    /**
     * Reassigned by every method to the same file, so it holds no state that one call relies on
     * from another.
     */
    private SharedPreferences preferences;

    /**
     * Stores the queue twice, as full Song objects and as the id array from MusicUtils.getSongIds,
     * under separate keys, so getSongList and getSongIds can each be read without the other.
     */
    public void saveSongs( Context context, ArrayList<Song> songs ) {
        saveSongList( context, songs );
        saveSongIds( context, MusicUtils.getSongIds(songs) );
    }

    private void saveSongList(Context context, ArrayList<Song> songList) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // Gson writes every field of each Song, path included, by reflection.
        String json = gson.toJson(songList);
        editor.putString("SongList", json);
        editor.apply();
    }

    private void saveSongIds( Context context, long[] songIds ) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(songIds);
        editor.putString("SongIdArray", json);
        editor.apply();
    }

    // Get saved Songs
    public ArrayList<Song> getSongList(Context context) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        Gson gson = new Gson();
        // With nothing saved, json is null and Gson's fromJson returns null, so callers get null
        // rather than an empty list.
        String json = preferences.getString("SongList", null);
        // The anonymous TypeToken keeps the generic element type, so Gson builds Song objects
        // instead of generic maps.
        Type type = new TypeToken<ArrayList<Song>>(){}.getType();
        return gson.fromJson(json, type);
    }

    // Get saved Song Ids
    public long[] getSongIds(Context context) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("SongIdArray", null);
        Type type = new TypeToken<long[]>(){}.getType();
        // Returns null when no id array was ever saved.
        return gson.fromJson(json, type);
    }

    public void setSongIndex(Context context, int position){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt( "songIndex" , position);
        editor.apply();
    }

    public int getSongIndex(Context context){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        // No valid list index equals -1, so it marks that no index was ever saved.
        return preferences.getInt("songIndex", -1);
    }

    public int getSongPosition(Context context){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        // Kept under a different key from songIndex; an unsaved position reads as 0.
        return preferences.getInt("SongPosition", 0);
    }

    public void setSongPosition( Context context, int position ) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SongPosition", position);
        editor.apply();
    }

    public void setCurrentSong(Context context, Song song) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson( song );
        editor.putString("SongObject", json);
        editor.apply();
    }

    public Song getCurrentSong(Context context){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString( "SongObject", null );
        Type type = new TypeToken<Song>(){}.getType();
        // Returns null when no current song was ever saved.
        return gson.fromJson(json, type);
    }

    public int getSongState(Context context) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        // The state is a plain int whose values are given meaning by callers; an unsaved state
        // reads as 2.
        return preferences.getInt("SongState", 2);
    }

    public void setSongState(Context context, int state) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SongState", state);
        editor.apply();
    }

    public boolean isShuffle(Context context){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        // Shuffle is off until it is saved as on.
        return preferences.getBoolean( "Shuffle", false );
    }

    public void setShuffle( Context context, boolean isShuffle ) {
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean( "Shuffle", isShuffle );
        editor.apply();
    }

    public int getRepeatMode(Context context){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        // Repeat mode is a plain int chosen by callers; an unsaved mode reads as 0.
        return preferences.getInt("Repeat", 0);
    }

    public void setRepeatMode( Context context, int mode ) {
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt( "Repeat", mode );
        editor.apply();
    }

    public long getSleepTimer(Context context){
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        // The stored long is returned exactly as setSleepTimer saved it; an unsaved timer reads as
        // 0.
        return preferences.getLong("SleepTimer", 0);
    }

    public void setSleepTimer(Context context, long systemTime){
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("SleepTimer", systemTime);
        editor.apply();
    }

    public boolean isEqualizerEnabled(Context context) {
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        // The equalizer reads as disabled until it is saved as enabled.
        return preferences.getBoolean("Equalizer", false);
    }

    public void setEqualizerEnabled(Context context, boolean isEnabled) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Equalizer", isEnabled);
        editor.apply();
    }

    public String getEqualizerPreset(Context context) {
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        // An unsaved preset reads as an empty string rather than null.
        return preferences.getString("EqualizerPreset", "");
    }

    public void setEqualizerPreset(Context context, String preset) {
        preferences = context.getSharedPreferences("Inventory", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EqualizerPreset", preset);
        editor.apply();
    }

    public String getEqualizerParams(Context context) {
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        // Params are stored as one opaque string; their format is up to the caller, and unsaved
        // params read as an empty string.
        return preferences.getString("EqualizerParams", "");
    }

    public void setEqualizerParams(Context context, String params) {
        preferences = context.getSharedPreferences( "Inventory", MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EqualizerParams", params);
        editor.apply();
    }
}
