/*
 * Plays either a Track (streamed or local) or a DownloadEntry file through one MediaPlayer at a
 * time, and reports state to the ResultReceiver passed in an intent. onStartCommand picks the case
 * from the intent extras. startMusicTrack or startVideoTrack releases the old player, reports the
 * previous item and builds a new player with listeners. onStartCommand then posts an ongoing
 * notification with id 0, sets the data source and prepares. The prepared listener starts playback
 * and posts progressRunnable, which reports progress each second. After a start, only one of
 * musicTrack and videoTrack is set, and stop(), a player error or a ringing call tears the player
 * down.
 */
package com.velsavia.freemusidownapp.music;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velsavia.freemusidownapp.R;

import java.io.File;
import java.io.IOException;

public class ServicePlayMusicOld extends MusicService implements MediaPlayer.OnErrorListener {
    /**
     * Null after stop() or onDestroy until the next start builds a fresh instance with its own
     * listeners.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set from the receiver extra and kept across commands; every report is skipped while it is
     * null.
     */
    ResultReceiver receiver;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    private Track musicTrack;
    private DownloadEntry videoTrack;
    /**
     * Bound to the looper of the thread that creates the service, the main thread for a service,
     * so progressRunnable runs there.
     */
    private Handler handler = new Handler();
    private int counter = 0;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                telephonyManager.listen(new CallStateListener(),
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds an idle player before the first command. With a null argument and no receiver
        // yet, no report is sent.
        startMusicTrack(null);

    }

    /**
     * The caller assigns musicTrack only after this returns, so musicTrack here still holds the
     * previous track, which is what the id comparison below relies on.
     */
    private void startMusicTrack(final Track nextMusicTrack) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (receiver != null && musicTrack != null) {
            // report the previous track as finished only when a different one follows
            if (nextMusicTrack != null && nextMusicTrack.id != musicTrack.id) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                        musicTrack.id);
                receiver.send(8200, bundle);
            }
        } else if (receiver != null && videoTrack != null) {
            // A previous video is reported with 8270 whatever comes next, because the next item is
            // a track.
            Bundle bundle = new Bundle();
            bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_video_id),
                    videoTrack.videoId);
            receiver.send(8270, bundle);
        }
        // Clearing videoTrack keeps the prepared callback and progressRunnable on the track
        // branch.
        videoTrack = null;

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the previous item's ongoing notification; onStartCommand posts a new one for the
        // new track.
        notificationManager.cancel(0);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs when the new player has finished preparing. It reports 8201 with id and
                // title, then starts playback and the progress loop.
                if (receiver != null && musicTrack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                            musicTrack.id);
                    bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.title_string_name),
                            musicTrack.title);
                    // Network is reported unless audioState is 3 or isAudioCached() holds.
                    bundle.putBoolean(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_isnetwork),
                            musicTrack.audioState != 3
                                    && !musicTrack.isAudioCached());
                    receiver.send(8201, bundle);
                }
                mediaPlayer.start();
                // Starts the once-a-second progress loop, which stops rescheduling itself when the
                // player is no longer playing.
                handler.post(progressRunnable);
            }
        });
        // On natural end this sends the same 8200 as stop() but does not release the player;
        // release happens at the next start, stop or destroy.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (receiver != null && musicTrack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                            musicTrack.id);
                    receiver.send(8200, bundle);
                }
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
            }
        });
        // Only the track player gets this listener. Buffering percent goes out as 8202, separate
        // from the playback position that progressRunnable sends as 8203.
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (receiver != null && musicTrack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                            musicTrack.id);
                    bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_progress),
                            percent);
                    receiver.send(8202, bundle);
                }
            }
        });
    }

    /**
     * Same steps as startMusicTrack for a DownloadEntry, using the 8270 and 8271 codes. It clears
     * musicTrack and installs no buffering listener. The caller sets videoTrack afterwards, so the
     * videoId comparison sees the previous video.
     */
    private void startVideoTrack(DownloadEntry nextMusicTrack) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (receiver != null && videoTrack != null) {
            // report the previous video as finished only when a different one follows
            if (nextMusicTrack != null && !nextMusicTrack.videoId.equals(videoTrack.videoId)) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_video_id),
                        videoTrack.videoId);
                receiver.send(8270, bundle);
            }
        } else if (receiver != null && musicTrack != null) {
            // A previous track is reported with 8200 whatever follows, since a video is next.
            Bundle bundle = new Bundle();
            bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                    musicTrack.id);
            receiver.send(8200, bundle);
        }
        musicTrack = null;
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (receiver != null && videoTrack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_video_id),
                            videoTrack.videoId);
                    bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.title_string_name),
                            videoTrack.title);
                    bundle.putBoolean(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_isnetwork),
                            false);
                    receiver.send(8271, bundle);
                }
                mediaPlayer.start();
                handler.post(progressRunnable);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (receiver != null && videoTrack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_video_id),
                            videoTrack.videoId);
                    receiver.send(8270, bundle);
                }
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
            }
        });
    }

    /**
     * A stop extra wins over every other extra. Otherwise a receiver extra is read first, then a
     * track extra, and a trackfile extra only if no track extra is present. Every path returns
     * START_NOT_STICKY, so the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_stop))) {
                    stop();
                    if (receiver != null && musicTrack != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                                musicTrack.id);
                        receiver.send(8200, bundle);
                    }
                    return START_NOT_STICKY;
                }

                if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_receiver))) {
                    // Replaces any earlier receiver; commands without this extra keep reporting to
                    // the last one.
                    receiver = intent.getParcelableExtra(StringLoader.getDecodedString(this, R.string.intent_extra_receiver));
                }
                if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_track))) {
                    // startMusicTrack runs before musicTrack is reassigned, so it can compare the
                    // new track's id with the one still playing.
                    startMusicTrack((Track) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_track)));
                    musicTrack = (Track) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_track));
                    Intent notificationIntent = new Intent(this, ServicePlayMusicOld.class);
                    notificationIntent.putExtra(StringLoader.getDecodedString(this, R.string.intent_extra_stop), true);
                    // Tapping the notification sends an intent with the stop extra back to this
                    // service's onStartCommand.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationBuilder = new NotificationCompat.Builder(getBaseContext());
                    notificationBuilder.setContentTitle((CharSequence) musicTrack.title)
                            .setContentText(StringLoader.getDecodedString(this, R.string.string_resource_066))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true);
                    // Id 0 is the id that every cancel(0) in this class removes.
                    notificationManager.notify(0, notificationBuilder.build());

                    // local files are prepared synchronously, network streams asynchronously
                    boolean local;
                    // The audioState 3 file is used only if it exists. Otherwise the cache lookup
                    // or the unusedNullText source is used.
                    if (musicTrack.audioState == 3
                            && musicTrack.audioFile != null && musicTrack.audioFile.exists()) {
                        mediaPlayer.setDataSource(musicTrack.audioFile.getAbsolutePath());
                        local = true;
                    } else if (musicTrack.isAudioCached()) {
                        try {
                            // Any exception from the lookup, or a path whose file is gone, falls
                            // back to unusedNullText and asynchronous preparation.
                            String path = DbHelper.getInstance(this).findPath(musicTrack.videoId, 0);
                            File file = new File(path);
                            if (file.exists()) {
                                mediaPlayer.setDataSource(path);
                                local = true;
                            } else {
                                mediaPlayer.setDataSource(musicTrack.unusedNullText);
                                local = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaPlayer.setDataSource(musicTrack.unusedNullText);
                            local = false;
                        }
                    } else {
                        mediaPlayer.setDataSource(musicTrack.unusedNullText);
                        local = false;
                    }
                    if (local) {
                        mediaPlayer.prepare();
                    } else {
                        mediaPlayer.prepareAsync();
                    }
                } else if (intent.hasExtra(StringLoader.getDecodedString(this, R.string.intent_extra_trackfile))) {
                    // Same order as the track branch: startVideoTrack compares against the
                    // videoTrack still set from the previous command.
                    startVideoTrack((DownloadEntry) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_trackfile)));
                    videoTrack = (DownloadEntry) intent.getExtras().get(StringLoader.getDecodedString(this, R.string.intent_extra_trackfile));
                    Intent notificationIntent = new Intent(this, ServicePlayMusicOld.class);
                    notificationIntent.putExtra(StringLoader.getDecodedString(this, R.string.intent_extra_stop), true);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
                    String path = videoTrack.path;
                    // A missing file gets no notification and no playback; 8274 reports its id and
                    // title, and the new player stays idle.
                    if (new File(path).exists()) {
                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(getBaseContext());
                        notificationBuilder.setContentTitle((CharSequence) videoTrack.title)
                                .setContentText(StringLoader.getDecodedString(this, R.string.string_resource_066))
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setOngoing(true);
                        notificationManager.notify(0, notificationBuilder.build());
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } else if (receiver != null && videoTrack != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id),
                                videoTrack.videoId);
                        bundle.putString(StringLoader.getDecodedString(this, R.string.title_string_name),
                                videoTrack.title);
                        receiver.send(8274, bundle);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // These exceptions from setDataSource or prepare are logged and swallowed, so the
            // command still returns START_NOT_STICKY.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return START_NOT_STICKY;
    }

    /**
     * Releases the player, sends 8200 for a track or else 8270 for a video, and cancels
     * notification 0. musicTrack and videoTrack stay set; the progress loop ends because
     * mediaPlayer is null.
     */
    @Override
    public void stop() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (receiver != null && musicTrack != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                        musicTrack.id);
                receiver.send(8200, bundle);
            } else if (receiver != null && videoTrack != null) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_video_id),
                        videoTrack.videoId);
                receiver.send(8270, bundle);
            }
            if (notificationManager != null)
                notificationManager.cancel(0);
            else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Any other Throwable is swallowed after dropping the player reference, whether or not
            // release ran.
            mediaPlayer = null;
        }
    }

    /**
     * progress is a percentage of the duration, divided first in integers: 245,000 ms at progress
     * 50 gives 2,450 * 50 = 122,500 ms. Nothing happens unless the player is playing.
     */
    @Override
    public void handleCommand(int progress) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(mediaPlayer.getDuration() / 100 * progress);
        }
    }

    @Override
    public void onDestroy() {
        // The finally clears the reference even when stop or release throws. Unlike stop(), no
        // report or notification cancel happens here.
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } finally {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Registered in onCreate. Only CALL_STATE_RINGING acts, by calling stop(), and playback does
     * not resume when the call ends.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stop();
                    break;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // When videoTrack is null, the videoId of musicTrack is sent. Like the other reports, it
        // needs a receiver and a track.
        if (receiver != null && (videoTrack != null || musicTrack != null)) {
            Bundle bundle = new Bundle();
            bundle.putString(StringLoader.getDecodedString(this, R.string.handler_video_id),
                    videoTrack != null ? videoTrack.videoId : musicTrack.videoId);
            receiver.send(8204, bundle);
        }
        // stop() then sends its own 8200 or 8270 report after the 8204 error report.
        stop();
        return false;
    }

    /**
     * Returned from onBind so clients in the same process can reach the service object through
     * getService.
     */
    public class LocalBinder extends Binder {
        ServicePlayMusicOld getService() {
            return ServicePlayMusicOld.this;
        }
    }

    /**
     * Sends the position as a whole percent: 30,000 ms of 120,000 gives 30000/120000*100 = 25.
     * Tracks report 8203 with the id; videos report 8273 with the videoId. Once nothing is
     * playing, the loop ends without rescheduling and restarts only from the next onPrepared.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            if (receiver != null && musicTrack != null && mediaPlayer != null
                    && mediaPlayer.isPlaying()) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.id_string_name),
                        musicTrack.id);
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_progress),
                        (int) ((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100));
                receiver.send(8203, bundle);
                handler.postDelayed(progressRunnable, 1000l);
            } else if (receiver != null && videoTrack != null && mediaPlayer != null
                    && mediaPlayer.isPlaying()) {
                Bundle bundle = new Bundle();
                bundle.putString(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_video_id),
                        videoTrack.videoId);
                bundle.putInt(StringLoader.getDecodedString(ServicePlayMusicOld.this, R.string.handler_progress),
                        (int) ((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100));
                receiver.send(8273, bundle);
                handler.postDelayed(progressRunnable, 1000l);
            }
        }
    };
}
