package com.velsavia.freemusidownapp.MusiAppPlayer.main;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;

import com.velsavia.freemusidownapp.MusiAppPlayer.helper.StoragePermission;

import java.util.List;

/**
 * Base of the player's screens: connects to MusicServiceMusi while the screen is visible, makes
 * the session's controller this activity's media controller and hands its changes to the hooks.
 * It asks for storage access (request 1) and tells the service when the app goes to the background.
 */
public class BaseMusicActivity extends AppCompatActivity {
    private MediaBrowserCompat mediaBrowser;

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            BaseMusicActivity.this.onMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            BaseMusicActivity.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            BaseMusicActivity.this.onQueueChanged(queue);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicServiceMusi.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                try {
                    MediaControllerCompat controller = new MediaControllerCompat(BaseMusicActivity.this, mediaBrowser.getSessionToken());
                    MediaControllerCompat.setMediaController(BaseMusicActivity.this, controller);
                    controller.registerCallback(controllerCallback);
                    onSessionReady(controller);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, null);
        if (!StoragePermission.isGranted(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaBrowser.connect();
        sendBroadcast(new Intent("com.velsavia.freemusidownapp.broadcast_foreground_background").putExtra("foreground_background_result", false));
    }

    @Override
    protected void onStop() {
        super.onStop();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
        sendBroadcast(new Intent("com.velsavia.freemusidownapp.broadcast_foreground_background").putExtra("foreground_background_result", true));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onStoragePermissionGranted(requestCode);
        }
    }

    protected void onSessionReady(MediaControllerCompat controller) {
    }

    protected void onMetadataChanged(MediaMetadataCompat metadata) {
    }

    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    protected void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
    }

    public void onStoragePermissionGranted(int id) {
    }
}
