/* Stand-in (see com.google.android.exoplayer2.ac): a media source, the URI that the player hands to MediaPlayer. */
package com.google.android.exoplayer2.g;

import android.net.Uri;
import android.os.Handler;

public class d_2 {
    public final Uri uri;

    /**
     * Keeps only the URI: the factories are unused and the event listener never hears load errors,
     * unlike ExoPlayer's.
     */
    public d_2(Uri uri, com.google.android.exoplayer2.j.m dataSourceFactory, com.google.android.exoplayer2.d.c_2 extractorsFactory,
               Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }
}
