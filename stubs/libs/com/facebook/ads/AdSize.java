/*
 * Stand-in for the unserved Facebook Audience Network SDK: only the members the app calls.
 * Every request ends in "no fill": onError (or onAdError) is posted on the main looper and
 * nothing is shown.
 */
package com.facebook.ads;

public final class AdSize {
    /**
     * Carries no dimensions, unlike the SDK's, whose BANNER_HEIGHT_50 sets a banner 50 dp high.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
