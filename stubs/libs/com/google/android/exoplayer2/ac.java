/*
 * Stand-in for the unserved ExoPlayer 2 (its callers name its classes by their short names, as
 * here): the player hands the playing on to android.media.MediaPlayer, so its state, position,
 * duration and buffering come from it. States as ExoPlayer numbers them: 1 idle, 2 buffering,
 * 3 ready, 4 ended; listeners hear them on the thread that made the player.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class ac {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<com.google.android.exoplayer2.v.a_2> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private boolean prepared;
    private int bufferedPercent;

    ac(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                report(3);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercent = percent;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                report(4);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                reportError();
                return true;
            }
        });
    }

    private void reportError() {
        for (com.google.android.exoplayer2.v.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(new f_2());
        }
    }

    private void report(int state) {
        for (com.google.android.exoplayer2.v.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(playWhenReady, state);
        }
    }

    public void a(com.google.android.exoplayer2.v.a_2 listener) {
        listeners.add(listener);
    }

    /** Prepares the source; playing starts once it is ready if play-when-ready is set. */
    public void a(com.google.android.exoplayer2.g.d_2 source) {
        try {
            mediaPlayer.setDataSource(context, source.uri);
            bufferedPercent = "file".equals(source.uri.getScheme()) ? 100 : 0;
            // State 2 is reported only here; a stall while playing never goes back to buffering,
            // as ExoPlayer's does.
            report(2);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            reportError();
        }
    }

    /** Play-when-ready. */
    public boolean a() {
        return playWhenReady;
    }

    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
    }

    /** Seeks to a position in ms. */
    public void a(long positionMs) {
        // A seek made before the source is prepared is dropped, whereas ExoPlayer keeps the
        // position and starts there once prepared.
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    /** Stops. */
    public void c() {
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
        report(1);
    }

    /** Releases the player. */
    public void d() {
        listeners.clear();
        prepared = false;
        mediaPlayer.release();
    }

    /** The duration in ms, 0 while unknown. */
    public long g() {
        // ExoPlayer gives C.TIME_UNSET, not 0, for an unknown duration.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** The position in ms. */
    public long h() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** How much of the source is buffered, in percent. */
    public int j() {
        return bufferedPercent;
    }
}
