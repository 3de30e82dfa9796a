package com.velsavia.freemusidownapp.MusiAppPlayer.library;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays a list in random order: the shuffled copy becomes the stored queue and the player starts at
 * its first song with shuffle on. An empty list plays nothing.
 */
public class ShufflePlayer {
    public static void playShuffled(Activity activity, ArrayList<Song> songs) {
        if (songs == null || songs.isEmpty()) {
            return;
        }
        ArrayList<Song> shuffled = new ArrayList<>(songs);
        Collections.shuffle(shuffled);
        InventoryStore.getInstance().saveSongs(activity, shuffled);
        Bundle bundle = new Bundle();
        bundle.putInt("song_index", 0);
        bundle.putBoolean("list_change", true);
        bundle.putBoolean("shuffle", true);
        MediaControllerCompat.getMediaController(activity).sendCommand("command_song_selected", bundle, null);
    }
}
