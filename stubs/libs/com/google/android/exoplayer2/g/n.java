/* Stand-in (see com.google.android.exoplayer2.ac): the track groups, which no caller reads. */
package com.google.android.exoplayer2.g;

public class n {
}
