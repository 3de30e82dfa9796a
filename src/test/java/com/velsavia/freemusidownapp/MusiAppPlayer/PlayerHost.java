package com.velsavia.freemusidownapp.MusiAppPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreProvider;

/**
 * What a device gives the player's screens: the media store, the storage permissions, media info
 * for Robolectric's MediaPlayer (every song lasts 200 s), and the player service, which the system
 * creates when a screen's MediaBrowser binds it.
 */
final class PlayerHost {
    private PlayerHost() {
    }

    static ServiceController<MusicServiceMusi> start() {
        // Each test is a new process: Glide keeps no load of the test before, whose answer that
        // test's looper dropped.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return bindService();
    }

    /** Creates the service, as a restart does, and lets the screens' MediaBrowser bind it. */
    static ServiceController<MusicServiceMusi> bindService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        ServiceController<MusicServiceMusi> service = Robolectric.buildService(MusicServiceMusi.class, browse).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicServiceMusi.class), service.get().onBind(browse));
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static List<String> queueTitles(Context context) {
        List<String> titles = new ArrayList<>();
        for (Song song : InventoryStore.getInstance().getSongList(context)) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
