/*
 * Formats a millisecond duration as minutes and two-digit seconds, adding hours only when nonzero;
 * 3,723,000 ms gives "1:2:03".
 */
package com.velsavia.freemusidownapp.TinyMusic.util.format;

public class DurationFormat {
    public static String formatDuration(long duration) {
        long s = duration/1000;

        long secs = s%60;

        long mins = (s/60)%60;

        long hours = (s/60)/60;

        return ""+(hours > 0 ? String.format("%d:", hours) : "")+String.format("%d:%02d", mins, secs);
    }
}
