/* Stand-in (see ac): the playback parameters, which no caller reads. */
package com.google.android.exoplayer2;

public class u {
}
