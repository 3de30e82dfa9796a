/* Stand-in (see com.google.android.exoplayer2.ac): the data source factory; MediaPlayer reads the source itself. */
package com.google.android.exoplayer2.j;

import android.content.Context;

public class m {
    /**
     * The user agent is dropped, so stream requests are sent without it.
     */
    public m(Context context, String userAgent, k bandwidthMeter) {
    }
}
