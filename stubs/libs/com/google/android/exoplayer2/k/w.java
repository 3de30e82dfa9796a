/* Stand-in (see com.google.android.exoplayer2.ac): utilities. */
package com.google.android.exoplayer2.k;

import android.content.Context;

public class w {
    /** The user agent: the application's name and the player's. */
    public static String a(Context context, String applicationName) {
        // Leaves out the app's version name, which ExoPlayer's puts after a slash, and gives a
        // fixed library version.
        return applicationName + " (Linux;Android " + android.os.Build.VERSION.RELEASE + ") ExoPlayerLib/stand-in";
    }
}
