/*
 * Holds a single flag in a private preferences file named rating, reached through one lazily built
 * process-wide instance.
 */
package com.velsavia.freemusidownapp.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user has rated the app, kept in its own preferences file. False until setRated.
 */
public class RatingPreferences {
    private static RatingPreferences instance;
    private final SharedPreferences prefs;

    private RatingPreferences(Context context) {
        // The application context is used so the long-lived instance never holds on to the
        // activity that first asked for it.
        prefs = context.getApplicationContext().getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used. Later calls return that instance whatever context
     * they pass.
     */
    public static RatingPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new RatingPreferences(context);
        }
        return instance;
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public void setRated(boolean rated) {
        // apply updates the in-memory value at once, so isRated sees the change right away, while
        // the disk write finishes in the background.
        prefs.edit().putBoolean("rated", rated).apply();
    }
}
