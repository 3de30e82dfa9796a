/* Stand-in (see com.google.android.exoplayer2.ac): the track selector; MediaPlayer picks its own tracks. */
package com.google.android.exoplayer2.i;

public class c_2 {
    public c_2(a_2.a_3 factory) {
    }
}
