/* Stand-in (see ac): makes players. */
package com.google.android.exoplayer2;

import android.content.Context;

public class h_2 {
    public static ac a(Context context, com.google.android.exoplayer2.i.c_2 trackSelector) {
        // The track selector is ignored, unlike ExoPlayer's factory.
        return new ac(context);
    }
}
