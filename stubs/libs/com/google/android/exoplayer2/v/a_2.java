/* Stand-in (see ac): what a player's listener hears. */
package com.google.android.exoplayer2.v;

import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.u;

public interface a_2 {
    void a(ad timeline, Object manifest, int reason);

    void a(com.google.android.exoplayer2.g.n trackGroups, com.google.android.exoplayer2.i.g trackSelections);

    void b(boolean isLoading);

    /** The play-when-ready flag and the new state. */
    void a(boolean playWhenReady, int state);

    void a(f_2 error);

    void b(int repeatMode);

    void a(u parameters);

    void a_();
}
