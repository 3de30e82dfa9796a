package com.velsavia.freemusidownapp.MusiAppPlayer.utils;

import android.graphics.drawable.Drawable;

public class DrawableUtils {
    /**
     * shared zero-length state array, so clearing allocates nothing per call
     */
    private static final int[] EMPTY_STATE = new int[0];

    public static void clearState(Drawable drawable) {
        // null drawables are ignored
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }
}
