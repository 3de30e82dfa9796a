/* Stand-in (see ac): the timeline, which no caller reads. */
package com.google.android.exoplayer2;

public class ad {
}
