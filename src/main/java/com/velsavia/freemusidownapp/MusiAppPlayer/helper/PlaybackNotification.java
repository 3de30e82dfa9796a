package com.velsavia.freemusidownapp.MusiAppPlayer.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;
import com.velsavia.freemusidownapp.R;

/**
 * The media notification shown while the app is in the background: the song from the session,
 * with previous, play/pause and next. Playing keeps the service in the foreground, paused leaves
 * the notification to be swiped away (which stops playback), and any other state removes it.
 */
public class PlaybackNotification {
    private static final int NOTIFICATION_ID = 1;

    public static void showPlaybackNotification(MusicServiceMusi service, MediaSessionCompat session, int playbackState, boolean appInBackground) {
        if (!appInBackground) {
            return;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING;
        if (!playing && playbackState != PlaybackStateCompat.STATE_PAUSED) {
            service.stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        MediaMetadataCompat metadata = session.getController().getMetadata();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.ic_play_arrow_black_48dpoo)
                .setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, MainActivityMusi.class), 0))
                .setDeleteIntent(action(service, 3, "com.velsavia.freemusidownapp.ACTION_STOP"))
                .addAction(android.R.drawable.ic_media_previous, "Previous", action(service, 0, "com.velsavia.freemusidownapp.ACTION_PREVIOUS"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", action(service, 1, "com.velsavia.freemusidownapp.ACTION_PLAY_PAUSE"))
                .addAction(android.R.drawable.ic_media_next, "Next", action(service, 2, "com.velsavia.freemusidownapp.ACTION_NEXT"))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                    .setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        }
        if (playing) {
            service.startForeground(NOTIFICATION_ID, builder.build());
        } else {
            service.stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private static PendingIntent action(MusicServiceMusi service, int requestCode, String action) {
        return PendingIntent.getService(service, requestCode, new Intent(service, MusicServiceMusi.class).setAction(action), 0);
    }
}
