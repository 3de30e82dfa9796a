/*
 * Stand-in for the unserved Google Mobile Ads SDK (AdMob): only the members the app calls.
 * Every request ends in "no fill": the failure callback is posted on the main looper and
 * nothing is shown.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Holds no width or height, unlike the SDK's.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
