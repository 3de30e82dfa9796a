/* Stand-in (see ac): a playing error. */
package com.google.android.exoplayer2;

/**
 * Carries no type or cause, unlike ExoPlayer's playback error.
 */
public class f_2 extends Exception {
}
