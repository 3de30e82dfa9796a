/* Stand-in (see com.google.android.exoplayer2.ac): the track selections, which no caller reads. */
package com.google.android.exoplayer2.i;

public class g {
}
