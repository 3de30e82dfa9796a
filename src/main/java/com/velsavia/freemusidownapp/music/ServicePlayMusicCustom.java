/*
 * Plays either a Track or a downloaded DownloadEntry through a com.google.android.exoplayer2
 * player inside an Android service, and reports what happens to a caller-supplied ResultReceiver
 * as numeric result codes with Bundle payloads. onStartCommand reads the intent extras and calls
 * startTrack or startTrackFile to release the old player and build a new one. It then posts an
 * ongoing notification whose content intent sends the stop extra back to the service, and hands a
 * Uri to prepareSource. Player callbacks report state changes and errors, and a Handler-driven
 * Runnable reports progress once a second. currentTrack and currentTrackFile are shared by all
 * these paths, and each start clears the other kind, so reports name just the item last started.
 */
package com.velsavia.freemusidownapp.music;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velsavia.freemusidownapp.R;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h_2;

import java.io.File;

public class ServicePlayMusicCustom extends MusicService implements com.google.android.exoplayer2.v.a_2 {

    /**
     * Set or replaced from the receiver extra of a start command; every report goes through it,
     * and most sends check it for null first.
     */
    ResultReceiver resultReceiver;
    /**
     * Looked up lazily in startTrack, startTrackFile and stop, and fetched again before each
     * notification; id 0 is used for every notify and cancel here.
     */
    NotificationManager notificationManager;
    /**
     * Replaced on each start and set to null after release in stop and onDestroy.
     */
    com.google.android.exoplayer2.ac player;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Last state passed to the state callback, where the values 2, 3 and 4 are branched on.
     */
    int playbackState;
    private Track currentTrack;
    private DownloadEntry currentTrackFile;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * service.
     */
    private Handler progressHandler = new Handler();
    private int pendingCount = 0;
    /**
     * The same instance is returned from every bind.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The key "phone" is the telephony service name; if the manager is missing or listen
            // throws, the service runs on without call handling.
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService("phone"));
            if (telephonyManager != null)
                telephonyManager.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No receiver and no current item exist yet, so this only builds a first player; nothing
        // is reported and no source is prepared until a start command arrives.
        startTrack(null);
    }

    /**
     * Releases any existing player, reports the end of the previous item, clears currentTrackFile
     * and creates a fresh player. The caller assigns currentTrack afterwards, so the id check
     * compares the outgoing track with the incoming one. Restarting track 7 while track 7 is
     * current sends nothing, but switching to track 8 sends 8200 with id 7.
     */
    private void startTrack(Track track) {
        if (player != null) {
            try {
                if (player.a()) player.c();
                player.d();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultReceiver != null && currentTrack != null) {
            if (track != null && track.id != currentTrack.id) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
                resultReceiver.send(8200, bundle);
            }
        } else if (resultReceiver != null && currentTrackFile != null) {
            Bundle bundle = new Bundle();
            bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id), currentTrackFile.videoId);
            resultReceiver.send(8270, bundle);
        }
        currentTrackFile = null;
        if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes the previous item's notification; onStartCommand may post a new one for the next
        // item.
        notificationManager.cancel(0);
        player = h_2.a(this,
                new com.google.android.exoplayer2.i.c_2(new com.google.android.exoplayer2.i.a_2.a_3(new com.google.android.exoplayer2.j.k())));
        player.a(this);
        player.a(true);
    }

    /**
     * Passes a d_2 built from the Uri to the current player, so it depends on startTrack or
     * startTrackFile having created one first.
     */
    private void prepareSource(Uri uri){
        player.a(new com.google.android.exoplayer2.g.d_2(uri, new com.google.android.exoplayer2.j.m(
                this, com.google.android.exoplayer2.k.w.a(this, "MYT"), new com.google.android.exoplayer2.j.k()),
                new com.google.android.exoplayer2.d.c_2(), null, null));
    }

    /**
     * Mirrors startTrack for downloaded files. A previous file is reported with 8270 only when its
     * videoId differs from the incoming one, a previous track is always reported with 8200, and
     * currentTrack is cleared. The comparison calls equals on the incoming videoId, so that must
     * not be null while a previous file exists.
     */
    private void startTrackFile(DownloadEntry trackFile) {
        if (player != null) {
            try {
                if (player.a()) player.c();
                player.d();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultReceiver != null && currentTrackFile != null) {
            if (trackFile != null && !trackFile.videoId.equals(currentTrackFile.videoId)) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id), currentTrackFile.videoId);
                resultReceiver.send(8270, bundle);
            }
        } else if (resultReceiver != null && currentTrack != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
            resultReceiver.send(8200, bundle);
        }
        currentTrack = null;
        if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        player = h_2.a(this,
                new com.google.android.exoplayer2.i.c_2(new com.google.android.exoplayer2.i.a_2.a_3(new com.google.android.exoplayer2.j.k())));
        player.a(this);
        player.a(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_stop))) {
                    stop();
                    if (resultReceiver != null && currentTrack != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
                        resultReceiver.send(8200, bundle);
                    }
                    return Service.START_NOT_STICKY;
                }
                // Read before the item extras so that the reports sent by startTrack or
                // startTrackFile go to the newest receiver; a stop intent returns earlier and
                // keeps the old receiver.
                if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_receiver)))
                    resultReceiver = intent.getParcelableExtra(StringLoader.getDecodedString(this, R.string.intent_extra_receiver));
                if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_track))) {
                    // startTrack runs before currentTrack is assigned so it can compare the
                    // outgoing track with this one.
                    startTrack((Track) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_track)));
                    currentTrack = (Track) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_track));
                        Intent stopIntent = new Intent(this, ServicePlayMusicCustom.class);
                        stopIntent.putExtra(StringLoader.getDecodedString(this, R.string.intent_extra_stop), true);
                        // Request code 0 with an equal intent each time, so every notification
                        // shares one PendingIntent that brings the stop extra back to
                        // onStartCommand.
                        PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
                        notificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(
                                getBaseContext());
                        notificationBuilder.setContentTitle((CharSequence) currentTrack.title).setContentText(
                                StringLoader.getDecodedString(this, R.string.string_resource_066)).setContentIntent(
                                pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setOngoing
                                (true);
                        // Id 0 replaces any notification still shown, so at most one ongoing
                        // notification exists at a time.
                        notificationManager.notify(0, notificationBuilder.build());
                        // source type 3 is a track stored on the device
                        if (currentTrack.audioState == 3 && currentTrack.audioFile != null && currentTrack.audioFile.exists()) {
                            // A track with audioState 3 whose file is present plays straight from
                            // that file.
                            prepareSource(Uri.fromFile(currentTrack.audioFile));
                        } else if (currentTrack.isAudioCached()) {
                            try {
                                // For a cached track the path comes from DbHelper.findPath with
                                // the videoId and 0. A missing file, or any exception during the
                                // lookup, falls back to the unusedNullText Uri, so the track still
                                // gets a source.
                                File f = new File(DbHelper.getInstance(this).findPath(currentTrack.videoId, 0));
                                if (f.exists())
                                    prepareSource(Uri.fromFile(f));
                                else
                                    prepareSource(Uri.parse(currentTrack.unusedNullText));
                            } catch (Exception e) {
                                e.printStackTrace();
                                prepareSource(Uri.parse(currentTrack.unusedNullText));
                            }
                        } else {
                            prepareSource(Uri.parse(currentTrack.unusedNullText));
                        }
                }
                else if(intent.hasExtra(StringLoader.getDecodedString(this,
                        R.string.intent_extra_trackfile))){
                    // As for tracks, startTrackFile runs before currentTrackFile is assigned so it
                    // sees the outgoing file.
                    startTrackFile((DownloadEntry) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_trackfile)));
                    currentTrackFile = (DownloadEntry) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_trackfile));
                    Intent stopIntent = new Intent(this, ServicePlayMusicCustom.class);
                    stopIntent.putExtra(StringLoader.getDecodedString(this, R.string.intent_extra_stop), true);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
                    String filename = currentTrackFile.path;
                    File f = new File(filename);
                    // A file that no longer exists gets no notification and no source; the caller
                    // is told with 8274 carrying videoId and title, while the player from
                    // startTrackFile is left without a source.
                    if(f.exists()){
                        notificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(
                                getBaseContext());
                        notificationBuilder.setContentTitle((CharSequence) currentTrackFile.title).setContentText(
                                StringLoader.getDecodedString(this, R.string.string_resource_066)).setContentIntent(
                                pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setOngoing
                                (true);
                        notificationManager.notify(0, notificationBuilder.build());
                        prepareSource(Uri.fromFile(new File(filename)));
                    } else {
                        if (resultReceiver != null && currentTrackFile != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id), currentTrackFile.videoId);
                            bundle.putString(StringLoader.getDecodedString(this, R.string.title_string_name), currentTrackFile.title);
                            resultReceiver.send(8274, bundle);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Returned on every path, so the system does not recreate the service with the last intent
        // after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void stop() {
        try {
            if (player != null) {
                if (player.a())
                    player.c();
                player.d();
                player = null;
            }
            if (resultReceiver != null && currentTrack != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
                resultReceiver.send(8200, bundle);
            } else if (resultReceiver != null && currentTrackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id), currentTrackFile.videoId);
                resultReceiver.send(8270, bundle);
            }
            if (notificationManager != null) {
                notificationManager.cancel(0);
            } else {
                ((NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE)).cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // A non-Exception Throwable, such as an Error, is swallowed here and only clears the
            // reference.
            player = null;
        }
    }

    @Override
    public void handleCommand(int command) {
        // seeks to the given percentage of the duration
        if (player != null && player.a()) {
            // The quotient g() / 100 is taken before multiplying; with integer arithmetic, g() =
            // 250000 and command 40 give 2500 * 40 = 100000.
            player.a((player.g() / 100) * command);
        }
    }

    /**
     * Re-posts itself every 1000 ms while a receiver, a current item and a player exist and a()
     * returns true. Once any of these fails it returns without re-posting, which ends the chain.
     * Tracks are reported with 8203 and their id, files with 8273 and their videoId.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (resultReceiver != null && currentTrack != null && player != null && player.a()) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicCustom.this,
                        R.string.id_string_name), currentTrack.id);
                // The float cast on h() forces floating division: h() = 30000 and g() = 120000
                // give 0.25 * 100 = 25.
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicCustom.this,
                        R.string.handler_progress), (int) ((float) player.h() / player.g() * 100));
                resultReceiver.send(8203, bundle);
                progressHandler.postDelayed(progressUpdater, 1000);
            } else if (resultReceiver != null && currentTrackFile != null && player != null && player.a()) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(ServicePlayMusicCustom.this,
                        R.string.handler_video_id), currentTrackFile.videoId);
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicCustom.this,
                        R.string.handler_progress), (int) ((float) player.h() / player.g() * 100));
                resultReceiver.send(8273, bundle);
                progressHandler.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(player != null){
            // The finally clears player even when c() or d() throws, though such an exception
            // still propagates out of onDestroy.
            try{
                player.c();
                player.d();
            } finally {
                player = null;
            }
        }
    }

    /**
     * Timeline, track-selection and loading callbacks are required by the listener interface and
     * ignored here.
     */
    @Override
    public void a(com.google.android.exoplayer2.ad timeline, Object manifest, int reason) {

    }

    @Override
    public void a(com.google.android.exoplayer2.g.n trackGroups, com.google.android.exoplayer2.i.g trackSelections) {

    }

    @Override
    public void b(boolean isLoading) {

    }

    @Override
    public void a(boolean playWhenReady, int state) {
        playbackState = state;
        if (playbackState == 3) { // ready
            if(resultReceiver != null && currentTrack != null){
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
                bundle.putString(StringLoader.getDecodedString(this, R.string.title_string_name), currentTrack.title);
                bundle.putBoolean(StringLoader.getDecodedString(this, R.string.handler_isnetwork),
                        currentTrack.audioState != 3 && !currentTrack.isAudioCached());
                resultReceiver.send(8201, bundle);
            } else if (resultReceiver != null && currentTrackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id), currentTrackFile.videoId);
                bundle.putString(StringLoader.getDecodedString(this, R.string.title_string_name), currentTrackFile.title);
                // Downloaded files are played from local paths, so their flag is always false.
                bundle.putBoolean(StringLoader.getDecodedString(this, R.string.handler_isnetwork), false);
                resultReceiver.send(8271, bundle);
            }
            // Starts the progress chain each time the ready state is reached, in place of any
            // chain still running from before a buffering.
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.post(progressUpdater);
        } else if (playbackState == 4) { // ended
            // Reports like stop does, but keeps the player and cancels notification 0 through a
            // fresh lookup.
            if (resultReceiver != null && currentTrack != null){
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
                resultReceiver.send(8200, bundle);
            } else if (resultReceiver != null && currentTrackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id), currentTrackFile.videoId);
                resultReceiver.send(8270, bundle);
            }
            ((NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(0);
        } else if (playbackState == 2) { // buffering
            // Buffering is reported only for tracks, with 8202 and the value of j(); a current
            // file sends nothing here.
            if(resultReceiver != null && currentTrack != null){
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(this, R.string.id_string_name), currentTrack.id);
                bundle.putInt(StringLoader.getDecodedString(this, R.string.handler_progress),
                        player.j());
                resultReceiver.send(8202, bundle);
            }
        }
    }

    /**
     * Reports 8204 with the file's videoId when a file is current, otherwise the track's, then
     * stops. It expects resultReceiver and at least one current item to be set.
     */
    @Override
    public void a(f_2 error) {
        Bundle b = new Bundle();
        b.putString(StringLoader.getDecodedString(this, R.string.handler_video_id),
                currentTrackFile != null ? currentTrackFile.videoId : currentTrack.videoId);
        resultReceiver.send(8204, b);
        stop();
    }

    @Override
    public void b(int repeatMode) {

    }

    @Override
    public void a(com.google.android.exoplayer2.u parameters) {

    }

    @Override
    public void a_() {

    }

    /**
     * Registered in onCreate. A ringing call stops playback, while off-hook and idle states change
     * nothing, so playback does not resume after the call.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stop();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_IDLE:
                default:
                    break;
            }
        }

    }

    /**
     * Gives callers in this package that bind through onBind the service instance; getService is
     * package-private.
     */
    public class LocalBinder extends Binder {
        ServicePlayMusicCustom getService() {
            return ServicePlayMusicCustom.this;
        }
    }
}
