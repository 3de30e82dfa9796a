/*
 * Runs background music playback for a saved song queue and exposes it to the app through a media
 * session and a media browser root that is only given to this app's own package. onCreate builds
 * the single MediaPlayer and the session, reloads the saved queue and position, and registers two
 * broadcast receivers. Notification intents, media buttons, audio focus changes and the receivers
 * all go through the session's transport controls, while custom onCommand actions edit songList,
 * activeIndex and currentSong. A new song is prepared asynchronously, and onPrepared starts it
 * only when playbackState is STATE_PLAYING. Every state or song change is published through
 * updatePlaybackState and updateMetadata, which push to the session, save to InventoryStore and
 * notify the widget.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velsavia.freemusidownapp.MusiAppPlayer.EqualizerMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.helper.PlaybackNotification;
import com.velsavia.freemusidownapp.MusiAppPlayer.helper.WidgetUpdater;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.StringChecks;
import com.velsavia.freemusidownapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The service is itself the audio focus listener and the completion, error and prepared listener
 * of its one MediaPlayer, so all player events arrive in the methods below.
 */
public class MusicServiceMusi extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * One player is reused for every song: playCurrentSong resets it before setting each new
     * source, and onDestroy releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    private MediaMetadataCompat.Builder metadataBuilder;
    private Equalizer equalizer;
    /**
     * Set from the foreground/background broadcast and forced to true by the play/pause intent;
     * passed to every notification call.
     */
    private boolean appInBackground = false;
    /**
     * True only after a transient focus loss paused playback, so regaining focus resumes only then
     * and never after a pause the user asked for.
     */
    private boolean pausedByFocus = false;
    private String logTag = "MusicServiceMusi";
    /**
     * Position of currentSong in songList; -1 when there was no saved queue. The skip methods wrap
     * it at both ends of the list.
     */
    private int activeIndex;
    private ArrayList<Song> songList;
    private Song currentSong;
    private Handler handler = new Handler();
    /**
     * The last published state, also read by onPrepared to decide whether a freshly prepared song
     * starts. Setting it to STATE_PLAYING before a skip makes the next song start by itself.
     */
    private int playbackState = PlaybackStateCompat.STATE_PAUSED;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "onCreate service");
        // The player must exist before restoreSavedSong sets its data source.
        initPlayer();
        // The session must exist before restoreSavedSong, because a shrunken queue is saved
        // through saveQueue, which calls mediaSession.setQueue.
        initMediaSession();
        restoreSavedSong();
        registerHeadphoneReceiver();
        registerForegroundReceiver();
    }

    /*
    Handles media button intents and the playback actions sent by the notification
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand service");
        // Media button intents are turned into session callbacks here; any other intent falls
        // through to the action checks below.
        MediaButtonReceiver.handleIntent(mediaSession,
                intent);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equalsIgnoreCase("com.velsavia.freemusidownapp.ACTION_PREVIOUS")) {
                    mediaSession.getController().getTransportControls().skipToPrevious();
                } else if (action.equalsIgnoreCase("com.velsavia.freemusidownapp.ACTION_PLAY_PAUSE")) {
                    // The choice between pause and play follows the player's real state, not the
                    // playbackState field.
                    if (mediaPlayer.isPlaying()) {
                        mediaSession.getController().getTransportControls().pause();
                    } else {
                        // Marks the app as in the background before play, so the notification that
                        // play() shows is built with that flag.
                        appInBackground = true;
                        mediaSession.getController().getTransportControls().play();
                    }
                } else if (action.equalsIgnoreCase("com.velsavia.freemusidownapp.ACTION_NEXT")) {
                    mediaSession.getController().getTransportControls().skipToNext();
                } else if (action.equalsIgnoreCase("com.velsavia.freemusidownapp.ACTION_STOP")) {
                    mediaSession.getController().getTransportControls().stop();
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /*
    Stop playback when the user swipes the app out of recent apps
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Goes through the session callback to stopPlayback, which saves the position and calls
        // stopSelf.
        mediaSession.getController().getTransportControls().stop();
    }



    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy service");
        // Player, session and equalizer are released here; the two receivers registered in
        // onCreate are unregistered to match.
        mediaPlayer.release();
        mediaSession.release();
        mediaPlayer = null;
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        unregisterReceiver(headphoneReceiver);
        unregisterReceiver(foregroundReceiver);
        // Passing true also removes the playback notification.
        stopForeground(true);
    }

    /*
    Method initialize MediaPlayer object
    */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off; it
        // needs the WAKE_LOCK permission to take effect.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // All three listeners point at this service, so the callbacks below always see this same
        // player.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    private void initMediaSession() {
        // The tag string only labels the session for debugging.
        mediaSession = new MediaSessionCompat(this, "Create MediaSessionCompat");
        //We want the session to handle media buttons and transport controls
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Routes every transport control, including those sent from this service itself, to the
        // private methods play, pause, skipNext and the others.
        mediaSession.setCallback(mediaSessionCallback);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MusicServiceMusi.class);
        // Media buttons are delivered as an ACTION_MEDIA_BUTTON intent to this service, where
        // onStartCommand hands them to MediaButtonReceiver.handleIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(pendingIntent);
        // Publishing the token lets connected MediaBrowser clients build a controller for this
        // session.
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * Loads the saved queue and index, then walks from the saved index dropping each song whose
     * file is missing or cannot be prepared, until one prepares and is seeked to the saved
     * position or the list runs empty.
     */
    private void restoreSavedSong() {
        songList = InventoryStore.getInstance().getSongList(this);
        if (!isQueueEmpty()) {
            activeIndex = InventoryStore.getInstance().getSongIndex(this);
            // A saved index outside the list leaves the queue loaded but currentSong null and the
            // player unprepared.
            if (activeIndex  < 0 || activeIndex > songList.size() - 1) {
                return;
            }
            boolean listShrink = false;
            // Example: three songs with index 2 whose file is gone; it is removed, the size drops
            // to 2, index 2 is past the end and wraps to 0, and song 0 is tried next.
            do {
                currentSong = songList.get(activeIndex);
                Uri songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentSong.getId());
                String filePath = MusicUtils.getFilePath(this, songUri);
                File file = new File(filePath);
                if (file.exists()) {
                    Log.d(logTag, "Have song break loop now: " + currentSong.getTitle());
                    try {
                        // Prepared synchronously so that seekTo can be applied at once to the
                        // restored position.
                        mediaPlayer.setDataSource(getApplicationContext(), songUri);
                        mediaPlayer.prepare();
                        mediaPlayer.seekTo(InventoryStore.getInstance().getSongPosition(this));
                        break;
                    } catch (IOException e) {
                        Log.e(logTag, "Error catch on initList(): " + e.toString());
                        // A song that cannot be prepared is dropped like a missing one.
                        mediaPlayer.reset();
                    }
                }
                Log.d(logTag, "Start remove song: " + currentSong.getTitle());
                // Remove song whose file no longer exists or cannot be prepared
                songList.remove(activeIndex);
                if (activeIndex > songList.size() - 1) {
                    Log.d(logTag, "activeSongIndex > activeSongList.size() so set index to 0");
                    activeIndex = 0;
                }
                // Use boolean so we save the queue only once
                listShrink = true;
            } while (songList.size() != 0);
            // Only a queue that lost songs is written back, and saveQueue(true) writes both the
            // list and the index.
            if (listShrink) {
                saveQueue(true);
            }
        } else {
            Log.d(logTag, "No song found in list");
            // Nothing saved yet: start from an empty queue that songs can be added to.
            songList = new ArrayList<>();
            // With -1, playNext inserts at position 0 (activeIndex + 1) and skipNext moves to
            // index 0.
            activeIndex = -1;
        }
    }

    /**
     * Register the headphone receiver
     */
    private void registerHeadphoneReceiver() {
        // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to switch from headphones
        // to the loudspeaker, for example on unplugging.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headphoneReceiver, intentFilter);
    }

    /**
     * Register the foreground receiver
     */
    private void registerForegroundReceiver() {
        // The boolean extra of this broadcast is read by foregroundReceiver.
        IntentFilter intentFilter = new IntentFilter("com.velsavia.freemusidownapp.broadcast_foreground_background");
        registerReceiver(foregroundReceiver, intentFilter);
    }

    /*
     Implement methods of MediaBrowserServiceCompat
      */

    /*
    Control who can connect and get root of our music library
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a root; any other client receives null and its
        // connection is refused.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            // The root id is the app name string and carries no extras.
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    /*
    No media items are offered to clients, so the result is sent back empty
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sending null gives clients no items for any parent id.
        result.sendResult(null);
    }

    private BroadcastReceiver headphoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive in headPhoneReceiver called");
            if (mediaPlayer != null) {
                // Pausing only while playing keeps a noisy event during a pause from publishing a
                // paused state again.
                if (mediaPlayer.isPlaying()) {
                    Log.d(logTag, "Pause music");
                    mediaSession.getController().getTransportControls().pause();
                }
            }
        }
    };

    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive in foregroundBackgroundReceiver called");
            // A missing extra defaults to false and is treated as foreground, which removes the
            // notification.
            appInBackground = intent.getBooleanExtra("foreground_background_result", false);
            if (!appInBackground) {
                Log.d(logTag, "App is in foreground. Stop notification.....");
                stopForeground(true);
            } else {
                // In the background the notification is shown only while music plays; otherwise
                // the session is stopped, which ends in stopSelf.
                if (mediaPlayer.isPlaying()) {
                    Log.d(logTag, "App is in background and music is playing. Show notification...");
                    PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_PLAYING, appInBackground);
                } else {
                    // If app is in background and music is not playing we have nothing to do
                    Log.d(logTag, "App is in background but music in not playing. Stop media session...");
                    mediaSession.getController().getTransportControls().stop();
                }
            }
        }
    };

    /*
     Implement OnAudioFocusChangeListener method
      */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(logTag, "onAudioFocusChange call: " + focusChange);
        // Only these four focus values are handled; any other value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(logTag, "AUDIOFOCUS_GAIN");
                // Resume playback
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        // play music only if that by us
                        if (pausedByFocus) {
                            pausedByFocus = false;
                            mediaSession.getController().getTransportControls().play();
                        }
                    }
                    // Set volume in case we temporarily lowered it
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(logTag, "AUDIOFOCUS_LOSS");
                // Pause playback
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // pausedByFocus stays false here, so a later focus gain does not resume
                        // this permanent loss.
                        mediaSession.getController().getTransportControls().pause();
                        // Stop the session if playback is not resumed within 30 seconds
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mediaSession.getController().getTransportControls().stop();
                            }
                        }, 30000);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(logTag, "AUDIOFOCUS_LOSS_TRANSIENT");
                // Pause playback
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaSession.getController().getTransportControls().pause();
                        pausedByFocus = true;
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(logTag, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Lower the volume, keep playing
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // Both channels drop to 0.3 of full volume; the next focus gain sets them
                        // back to 1.0.
                        mediaPlayer.setVolume(0.3f, 0.3f);
                    }
                }
                break;
        }
    }

    /*
      Implement OnCompletionListener method
      */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(logTag, "onCompletion MediaPlayer call");
        // Repeat mode 0 stops at the end of the queue, 1 loops the queue and 2 repeats the current
        // song; any other stored value leaves the player finished.
        switch (InventoryStore.getInstance().getRepeatMode(this)) {
            case 0:
                // Stop after the last song, otherwise play the next one
                if (activeIndex == songList.size() - 1) {
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                    PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_STOPPED, appInBackground);
                } else {
                    // Setting the field before the skip makes onPrepared start the next song
                    // without a separate play call.
                    playbackState = PlaybackStateCompat.STATE_PLAYING;
                    mediaSession.getController().getTransportControls().skipToNext();
                }
                break;
            case 1:
                // Play the next song
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                // skipNext wraps from the last index back to 0, so the queue plays over and over.
                mediaSession.getController().getTransportControls().skipToNext();
                break;
            case 2:
                // Play the current song again
                activeIndex--;
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                mediaSession.getController().getTransportControls().skipToNext();
                break;
        }
    }

    /*
    Implement OnErrorListener method
    */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(logTag, "onError MediaPlayer call");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /*
    Implements OnPreparedListener method
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(logTag, "onPrepared MediaPlayer call");
        // Metadata goes out before the state, and initEqualizer creates the equalizer only once,
        // then reapplies the saved preset or bands on each prepare.
        updateMetadata();
        initEqualizer();
        // Example: while a song plays the field is STATE_PLAYING, so a skip starts the next song;
        // after a pause it stays STATE_PAUSED and the next song waits prepared.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            // We start MediaPlayer on completion of buffering
            Log.d(logTag, "Start music after onPrepared call");
            mediaPlayer.start();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_PLAYING, appInBackground);
        } else {
            // No play request was made, so stay paused
            Log.d(logTag, "Music not start after onPrepared call");
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_PAUSED, appInBackground);
        }
    }

    /*
      MediaSessionCompat.Callback implementation to support commands in a MediaController
       */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            play();
        }

        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            skipNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipPrevious();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            seekToPosition(pos);
        }

        @Override
        public void onStop() {
            super.onStop();
            stopPlayback();
        }

        @Override
        public void onCommand(String action, Bundle extras, ResultReceiver cb) {
            super.onCommand(action, extras, cb);
            // Each action is checked on its own, ignoring case; unknown actions do nothing.
            if (action.equalsIgnoreCase("command_song_selected")) {
                playSelectedSong(extras);
            }
            if (action.equalsIgnoreCase("command_delete_song")) {
                deleteSong(extras);
            }
            if (action.equalsIgnoreCase("command_shuffle_on")) {
                shuffleQueue();
            }
            if (action.equalsIgnoreCase("command_shuffle_off")) {
                sortQueue();
            }
            if (action.equalsIgnoreCase("command_move_song")) {
                moveSong(extras);
            }
            if (action.equalsIgnoreCase("command_add_to_queue")) {
                addToQueue(extras);
            }
            if (action.equalsIgnoreCase("command_play_next")) {
                playNext(extras);
            }
            if (action.equalsIgnoreCase("command_remove_from_queue")) {
                removeFromQueue(extras);
            }
            if (action.equalsIgnoreCase("command_start_equalizer")) {
                // Start equalizer activity
                Intent intent = new Intent(MusicServiceMusi.this, EqualizerMusiActivity.class);
                // Hands over the player's audio session id so the equalizer screen works on the
                // same audio stream.
                intent.putExtra("audio_session_id", mediaPlayer.getAudioSessionId());
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Method to start play a music
     */
    private void play() {
        // With focus denied or an empty queue nothing happens and no message is shown.
        if (requestFocus()) {
            if (!isQueueEmpty()) {
                // After a failed prepare the session state is STATE_ERROR, so play shows a toast
                // instead of starting the player.
                if (!hasPlaybackError()) {
                    // Cancels a delayed stop left by a permanent focus loss.
                    handler.removeCallbacksAndMessages(null);
                    // Making the service a started one keeps it running after clients unbind,
                    // until stopPlayback calls stopSelf.
                    startService(new Intent(this, MusicServiceMusi.class));
                    mediaSession.setActive(true);
                    mediaPlayer.start();
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_PLAYING, appInBackground);
                } else {
                    // If has error display toast instead
                    Toast.makeText(this, getString(R.string.could_not_play_song), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Method to pause most recent song that was played
     */
    private void pause() {
        // Focus is kept; only the player pauses and the paused state and notification go out.
        mediaPlayer.pause();
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_PAUSED, appInBackground);
    }

    /**
     * Method to skip to previous song in store
     */
    private void skipPrevious() {
        if (!isQueueEmpty()) {
            handler.removeCallbacksAndMessages(null);
            startService(new Intent(this, MusicServiceMusi.class));
            //get previous in playlist
            activeIndex--;
            // Example: with 4 songs, index 0 becomes -1 and wraps to 3.
            if (activeIndex < 0) activeIndex = songList.size() - 1;
            currentSong = songList.get(activeIndex);
            playCurrentSong();
        }
    }

    /**
     * Method to skip to next song in store
     */
    private void skipNext() {
        if (!isQueueEmpty()) {
            handler.removeCallbacksAndMessages(null);
            startService(new Intent(this, MusicServiceMusi.class));
            //get next in playlist
            activeIndex++;
            // Example: with 4 songs, index 3 becomes 4 and wraps to 0.
            if (activeIndex > songList.size() - 1) activeIndex = 0;
            currentSong = songList.get(activeIndex);
            // Preparation is asynchronous, and whether the song starts is decided later in
            // onPrepared from playbackState.
            playCurrentSong();
        }
    }

    /**
     * Method to stop playback and stop the service
     */
    private void stopPlayback() {
        // Save current song position to resume from this song
        InventoryStore.getInstance().setSongPosition(this,
                mediaPlayer.getCurrentPosition());
        // Saves the position before the player changes, so restoreSavedSong can seek to it on the
        // next start.
        handler.removeCallbacksAndMessages(null);
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        // Pausing instead of stopping leaves the player prepared, so a later play can start it
        // again while the service lives.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Now set session to false so our service can be destroy
        mediaSession.setActive(false);
        // Ends the started state; the service is destroyed once no client is still bound.
        stopSelf();
    }

    /**
     * Method to seek to a position in the current song
     */
    private void seekToPosition(long position) {
        if (!isQueueEmpty() && !hasPlaybackError()) {
            // Seeks in the current song only when one is loaded without error; otherwise the
            // request is ignored.
            mediaPlayer.seekTo((int) position);
            if (mediaPlayer.isPlaying()) {
                // The seek ends later; the state goes out again then, with the new position.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer player) {
                        // The listener removes itself, so only this one seek leads to a second
                        // state update.
                        player.setOnSeekCompleteListener(null);
                        updatePlaybackState(playbackState);
                    }
                });
                // Published at once, and again by the listener once the seek has finished.
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                // While paused the new state goes out at once without waiting for the seek to
                // complete.
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            }
        }
    }

    /**
     * Method to selecting a song by user
     *
     * @param args Bundle to get value to read the current song
     */
    private void playSelectedSong(Bundle args) {
        if (requestFocus()) {
            handler.removeCallbacksAndMessages(null);
            startService(new Intent(this, MusicServiceMusi.class));
            mediaSession.setActive(true);
            // list_change means the caller has saved a new list in InventoryStore, which is
            // reloaded here in place of the current queue.
            boolean listChange = args.getBoolean("list_change", false);
            boolean shuffle = args.getBoolean("shuffle", false);
            // Bundle.getInt returns 0 when song_index is missing, so the first song is chosen.
            int songIndex = args.getInt("song_index");
            if (listChange) {
                songList = InventoryStore.getInstance().getSongList(getApplicationContext());
                // Save the shuffle flag of the new list
                InventoryStore.getInstance().setShuffle(getApplicationContext(), shuffle);
                // false writes only the index, so the list just loaded is not written back; that
                // index is still the old one, and the new one is stored when onPrepared calls
                // updateMetadata.
                saveQueue(false);
            }
            // Tell player to play song when MediaPlayer prepare done
            playbackState = PlaybackStateCompat.STATE_PLAYING;
            activeIndex = songIndex;
            currentSong = songList.get(activeIndex);
            playCurrentSong();
        }
    }

    /**
     * Removes the first queue entry whose id matches and keeps activeIndex on the right song.
     * Example: active 3, deleting index 1 gives active 2, still the same song; deleting the active
     * index 2 of 5 lowers it to 1 and skipNext moves to 2, the song that followed it.
     */
    private void deleteSong(Bundle args) {
        // Bundle.getLong returns 0 when song_id is missing.
        long songID = args.getLong("song_id");
        for (int i = 0; i < songList.size(); i++) {
            Song song = songList.get(i);
            if (songID == song.getId()) {
                Log.d(logTag, "remove song from list: " + song.getTitle());
                songList.remove(i);
                if (activeIndex == i) {
                    Log.d(logTag, "User delete active song");
                    if (songList.size() != 0) {
                        Log.d(logTag, "have song in list");
                        // skipToNext moves the index forward again
                        activeIndex--;
                        // If the deleted active song was last, skipNext wraps to 0: three songs,
                        // delete index 2, size 2, index 1, then 2 wraps to 0.
                        mediaSession.getController().getTransportControls().skipToNext();
                    } else {
                        Log.d(logTag, "No song in list maybe user delete all song");
                        currentSong = null;
                        updateMetadata();
                        mediaSession.getController()
                                .getTransportControls()
                                .stop();
                    }
                } else if (i < activeIndex) {
                    Log.d(logTag, "User delete song that have position lower than current song");
                    activeIndex--;
                    currentSong = songList.get(activeIndex);
                }
                // After have change we should save it list object
                saveQueue(true);
                // Only the first match is removed and the loop ends right after the list changes.
                break;
            }
        }
    }

    /**
     * Method to shuffle the queue and keep the current song first
     */
    private void shuffleQueue() {
        if (!isQueueEmpty()) {
            // The reordering runs in doInBackground, away from the main thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // The current song is taken out, the rest shuffled and the current song put
                    // back first. Example: [A,B,C,D] at index 2 gives C plus a shuffle of [A,B,D],
                    // such as [C,D,A,B], with index 0.
                    songList.remove(activeIndex);
                    Collections.shuffle(songList);
                    songList.add(0, currentSong);
                    activeIndex = 0;
                    currentSong = songList.get(activeIndex);
                    saveQueue(true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Method to sort the queue by song title
     */
    private void sortQueue() {
        if (!isQueueEmpty()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // String.compareTo orders titles by character code, so it is case-sensitive
                    // and uppercase letters sort before lowercase ones.
                    Collections.sort(songList, new Comparator<Song>() {
                        public int compare(Song a, Song b) {
                            return a.getTitle().compareTo(b.getTitle());
                        }
                    });
                    // The current song is found again by id; if no id matches, index 0 is used.
                    int currentSongIndex = 0;
                    for (int i = 0; i < songList.size(); i++) {
                        Song song = songList.get(i);
                        if (song.getId() == currentSong.getId()) {
                            currentSongIndex = i;
                            break;
                        }
                    }
                    activeIndex = currentSongIndex;
                    currentSong = songList.get(activeIndex);
                    saveQueue(true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Parses the song from the JSON string extra and appends it; activeIndex is unchanged because
     * the song goes at the end.
     */
    private void addToQueue(Bundle args) {
        Gson gson = new Gson();
        Song song = gson.fromJson(
                args.getString("song_object", null),
                new TypeToken<Song>(){}.getType());
        songList.add(song);
        saveQueue(true);
    }

    private void playNext(Bundle args) {
        Gson gson = new Gson();
        Song song = gson.fromJson(
                args.getString("song_object", null),
                new TypeToken<Song>(){}.getType());
        // Example: at index 2 the song goes to position 3 and later songs shift up by one; since
        // the insert is after the current song, activeIndex stays valid.
        songList.add(activeIndex + 1, song);
        saveQueue(true);
    }

    /**
     * Method to move song in playlist
     *
     * @param args Bundle to get value about move information
     */
    private void moveSong(Bundle args) {
        // Remove then add: moving from 0 to 2 in [A,B,C,D] gives [B,C,D], then [B,C,A,D].
        int fromPosition = args.getInt("move_from_position");
        int toPosition = args.getInt("move_to_position");
        //take song at old position and remove it
        Song song = songList.remove(fromPosition);
        //add song at new position
        songList.add(toPosition, song);
        // activeIndex is taken from the value held in InventoryStore, not computed from the move.
        activeIndex = InventoryStore.getInstance().getSongIndex(this);
        currentSong = songList.get(activeIndex);
        saveQueue(true);
    }

    private void removeFromQueue(Bundle args) {
        int removeIndex = args.getInt("song_index");
        // Removes by position; indexes above removeIndex shift down by one.
        songList.remove(removeIndex);
        if (removeIndex == activeIndex) {
            // Check for case when user remove current song
            if (songList.size() == 0) {
                currentSong = null;
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                updateMetadata();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaSession.setActive(false);
            } else {
                // The index is taken from the store and skipNext then moves it forward by one to
                // choose the next song.
                activeIndex = InventoryStore.getInstance().getSongIndex(this);
                mediaSession.getController().getTransportControls().skipToNext();
            }
        } else if (removeIndex < activeIndex) {
            // Check for case when user remove song before the current song
            Log.d(logTag, "User remove song that have position lower than current song");
            activeIndex = InventoryStore.getInstance().getSongIndex(this);
            currentSong = songList.get(activeIndex);
        }
        // The list and index are written on every path, including removal of the last song.
        saveQueue(true);
    }

    /*
    Method update state of MediaSession and notify registered callback
    so controls in session can be updated
     */
    private void updatePlaybackState(int playbackState) {
        // One builder is reused; its action set is replaced on every call.
        if (stateBuilder == null) {
            stateBuilder = new PlaybackStateCompat.Builder();
        }
        // Playing offers PAUSE but not PLAY, and every other state offers PLAY but not PAUSE, so
        // controllers show the matching button.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_STOP);
        } else {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_STOP);
        }
        // Position comes from the player and the speed of 1 means normal playback.
        stateBuilder.setState(playbackState, mediaPlayer.getCurrentPosition(), 1);
        mediaSession.setPlaybackState(stateBuilder.build());
        // The field is set from the argument, then the state is saved and the widget notified, so
        // playbackState reflects what was last published.
        this.playbackState = playbackState;
        InventoryStore.getInstance().setSongState(this, playbackState);
        WidgetUpdater.sendStateUpdate(this);
    }

    /*
    Method get the MediaMetadataCompat.Builder instance.
    Use builder to update song's metadata inside our mediaSession
     */
    private void updateMetadata() {
        // With a current song, metadata is built and the index and song are saved for the widget;
        // with none, the session metadata is cleared and the store is left as it was.
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadataCompat.Builder();
        }
        if (currentSong != null){
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    MusicUtils.loadAlbumArt(this, currentSong.getAlbumId()));
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                    MusicUtils.getAlbumArtUri(currentSong.getAlbumId()).toString());

            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                    currentSong.getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    currentSong.getArtist());
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    currentSong.getDuration());
            // Save information so we can use them in our widget
            InventoryStore.getInstance().setSongIndex(getApplicationContext(), activeIndex);
            InventoryStore.getInstance().setCurrentSong(this, currentSong);
            mediaSession.setMetadata(metadataBuilder.build());
            WidgetUpdater.sendMetadataUpdate(this);
        } else {
            mediaSession.setMetadata(null);
            WidgetUpdater.sendMetadataUpdate(this);
        }
    }

    /**
     * persistent false writes only activeIndex; true also writes the whole songList.
     */
    private void saveQueue(boolean persistent) {
        InventoryStore.getInstance().setSongIndex(getApplicationContext(), activeIndex);
        if (persistent) {
            InventoryStore.getInstance().saveSongs(this, songList);
        }
        // We need this so notify all registered listeners.
        mediaSession.setQueue(null);
    }

    /**
     * Method used to play new song
     * Creates ContentUri for current song and set it as DataSource for MediaPlayer
     * in an AsyncTask
     */
    private void playCurrentSong() {
        // Runs the reset and source setup in doInBackground; prepareAsync returns at once and
        // onPrepared follows when buffering is done.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // reset returns the player to the idle state, the only state in which
                // setDataSource is allowed.
                mediaPlayer.reset();
                try {
                    // The song is addressed by its id as a content URI in the external audio media
                    // table.
                    mediaPlayer.setDataSource(getApplicationContext(), ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentSong.getId()));
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    Log.e(logTag, "Error catch on playNewSong(): " + e.toString());
                    // Publishing STATE_ERROR makes hasPlaybackError true, so play shows a toast
                    // until another state is published.
                    updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
                    updateMetadata();
                    PlaybackNotification.showPlaybackNotification(MusicServiceMusi.this, mediaSession, PlaybackStateCompat.STATE_ERROR, appInBackground);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Method get the AudioFocus to able to playing music
     * Our request using STREAM_MUSIC as the audio stream and AUDIOFOCUS_GAIN as the
     * duration of our audio focus requests.
     *
     * @return boolean value telling if the request was granted
     */
    private boolean requestFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests long-term focus for the music stream with this service as the listener; only a
        // granted result counts.
        int audioFocusResult = audioManager.requestAudioFocus(MusicServiceMusi.this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Method to check if the song queue is empty
     *
     * @return boolean value depending if the queue has songs in it
     */
    private boolean isQueueEmpty() {
        // A null list and an empty list both count as empty.
        return songList == null || songList.size() == 0;
    }

    /**
     * Method to check if there is a playback error
     *
     * @return boolean value depending if any song is causing playback errors
     */
    private boolean hasPlaybackError() {
        // A missing session counts as an error, as does a last published state of STATE_ERROR.
        return mediaSession == null ||
                mediaSession.getController()
                        .getPlaybackState()
                        .getState() == PlaybackStateCompat.STATE_ERROR;
    }

    /*
    Method to initialize equalizer object for our media player
     */
    private void initEqualizer() {
        if (equalizer == null) {
            // Created once with priority 0 on the player's audio session; later prepares only
            // reapply settings.
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            // Whether the equalizer is on comes from the saved setting.
            equalizer.setEnabled(InventoryStore.getInstance().isEqualizerEnabled(this));
        }
        applyEqualizerPreset();
    }

    /*
    Check if user saved preset otherwise apply bands setting
     */
    private void applyEqualizerPreset() {
        if (equalizer != null) {
            String params = InventoryStore.getInstance().getEqualizerPreset(this);
            // A numeric setting is a preset index, valid from 0 to numberOfPresets - 1; an empty,
            // non-numeric or out-of-range setting falls back to the saved bands. Example: with 5
            // presets, "3" uses preset 3 and "5" applies the bands.
            if (!StringChecks.isEmpty(params)) {
                if (StringChecks.isNumeric(params)) {
                    short presetValue = Short.parseShort(params);
                    // Bypass presets that are out of range
                    short numberOfPresets = equalizer.getNumberOfPresets();
                    if (numberOfPresets > 0 && presetValue < numberOfPresets && presetValue >= 0) {
                        try {
                            equalizer.usePreset(presetValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        applyEqualizerBands();
                    }
                } else {
                    applyEqualizerBands();
                }
            } else {
                applyEqualizerBands();
            }
        }
    }

    /*
    Apply user equalizer settings to equalizer object
     */
    private void applyEqualizerBands() {
        if (equalizer != null) {
            String params = InventoryStore.getInstance().getEqualizerParams(this);
            if (!StringChecks.isEmpty(params)) {
                // Band levels are colon-separated in band order, each in millibels: "300:0:-200"
                // sets band 0 to 300, band 1 to 0 and band 2 to -200.
                String[] arrayParam = params.split(":");
                if (arrayParam.length > 0) {
                    for (short i = 0; i < arrayParam.length; i++) {
                        equalizer.setBandLevel(i, Short.parseShort(arrayParam[i]));
                    }
                    // Storing numberOfPresets, one past the last valid index, makes the next
                    // applyEqualizerPreset fail its range check and apply these bands again.
                    // Example: 10 presets store "10", and 10 < 10 is false.
                    InventoryStore.getInstance().setEqualizerPreset(this,
                            String.valueOf(equalizer.getNumberOfPresets()));
                }
            }
        }
    }
}
