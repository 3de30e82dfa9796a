/* Stand-in (see com.google.android.exoplayer2.ac): the bandwidth meter; MediaPlayer measures its own. */
package com.google.android.exoplayer2.j;

public class k {
}
