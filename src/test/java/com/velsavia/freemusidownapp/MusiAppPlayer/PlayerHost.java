/*
 * Prepares the Robolectric environment for the MusiAppPlayer tests. start resets Glide's static
 * state, makes AsyncTask background work run inline, starts the Phone and returns the controller
 * of the bound player service. idle and idleFor drain the paused main looper so that posted work
 * runs. queueTitles reads back the song list held by the InventoryStore singleton. start must run
 * before any screen under test is built, so that Glide and the executor are already reset when the
 * screen first uses them.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Phone;

/**
 * What a device gives the player's screens (the Phone's media store, storage permissions and
 * player service), with Glide and AsyncTask as in a new process.
 */
final class PlayerHost {
    private PlayerHost() {
    }

    static ServiceController<MusicServiceMusi> start() {
        // Each test is a new process: Glide keeps no load of the test before, whose answer that
        // test's looper dropped.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // Clearing the retriever's cached application request manager makes the next Glide request
        // build one against the Glide instance created for this test.
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        // doInBackground now runs on the calling thread during execute, and its result is posted
        // to the main looper, which idle then drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Phone.start(true);
        return Phone.bindPlayer();
    }

    static void idle() {
        // Runs every task that is already due on the paused main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration time) {
        // Also advances the looper clock by the given time, so that delayed posts within it become
        // due and run.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static List<String> queueTitles(Context context) {
        List<String> titles = new ArrayList<>();
        // Reads through the InventoryStore singleton, so the list reflects whatever the screens
        // stored; an empty store gives an empty list.
        for (Song song : InventoryStore.getInstance().getSongList(context)) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
