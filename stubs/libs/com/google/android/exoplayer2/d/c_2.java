/* Stand-in (see com.google.android.exoplayer2.ac): the extractors; MediaPlayer has its own. */
package com.google.android.exoplayer2.d;

public class c_2 {
}
