/*
 * Sets up each Tiny Music test. start empties the download folder, starts MusicSites and the
 * Phone, and runs AsyncTask work inline. It also creates the playback and download services and
 * registers their binders with the shadow application, so a screen's bindService connects to
 * exactly those instances. The static controllers let tests reach the same service objects the
 * screens hold. idle drains the main looper, and waitFor polls a condition while draining it, for
 * work that finishes on other threads. playlist and rows read results back from the media store
 * and from list adapters.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.service.MusicPlaybackService;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MusicSites;
import standin.Phone;

/**
 * What a device and the network give Tiny Music: the music sites and feeds, the Phone's media
 * store and storage permissions, and the playback and download services, which the system creates
 * when a screen binds them.
 */
final class TinyHost {
    /**
     * Both are replaced by every call to start; tests read service state through them because they
     * wrap the instances that bindService hands to the screens.
     */
    static ServiceController<MusicPlaybackService> playback;
    static ServiceController<SongDownloadService> downloads;

    private TinyHost() {
    }

    static void start() throws Exception {
        // Each test is a new device: the download folder starts empty.
        File[] left = new File(AppSettings.defaultSongDir).listFiles();
        // listFiles returns null when the folder is missing or unreadable, and in that case
        // nothing is deleted.
        for (File file : left == null ? new File[0] : left) {
            file.delete();
        }
        MusicSites.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Phone.start(true);
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent play = new Intent(app, MusicPlaybackService.class);
        // create runs onCreate once. The binder returned by onBind is then registered for this
        // intent, so every screen that binds with it gets this same service rather than a new one.
        playback = Robolectric.buildService(MusicPlaybackService.class, play).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, new ComponentName(app, MusicPlaybackService.class), playback.get().onBind(play));
        Intent download = new Intent(app, SongDownloadService.class);
        downloads = Robolectric.buildService(SongDownloadService.class, download).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, new ComponentName(app, SongDownloadService.class), downloads.get().onBind(download));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work that runs on threads of its own, such as cursor loaders. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms cap the wait at about 10 s. The loop returns as soon as the
        // condition holds and never fails by itself, so callers assert after it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Draining after each sleep delivers what other threads posted to the main thread,
            // such as loader results.
            idle();
        }
    }

    /** The titles of a media store playlist's members, in the given order. */
    static List<String> playlist(Context context, String name, String order) {
        List<String> titles = new ArrayList<>();
        // Finds the playlist by exact name. If none matches, the cursor is empty and getLong
        // throws, so callers must name an existing playlist.
        Cursor playlists = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{name}, null);
        playlists.moveToFirst();
        // order is passed to the provider as the SQL sort order, such as "title"; null leaves the
        // provider's own order.
        Cursor members = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.getLong(0)), new String[]{"title"}, null, null, order);
        while (members.moveToNext()) {
            titles.add(members.getString(0));
        }
        playlists.close();
        members.close();
        return titles;
    }

    /** The texts a list shows in one view of each of its rows; a header or footer has none. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so recycled views
            // never affect the texts; rows lacking the id are skipped.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
