/* Stand-in (see com.google.android.exoplayer2.ac): the adaptive track selection. */
package com.google.android.exoplayer2.i;

public class a_2 {
    public static class a_3 {
        public a_3(com.google.android.exoplayer2.j.k bandwidthMeter) {
        }
    }
}
