/*
 * Stand-in for the unserved Facebook Audience Network SDK: only the members the app calls.
 * Every request ends in "no fill": onError (or onAdError) is posted on the main looper and
 * nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public enum Type {
        HEIGHT_120, HEIGHT_300
    }

    /** Only reached for a loaded ad, which never happens here: an empty view. */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        // Returns a blank view, where the SDK's fills a template of that height with the ad's
        // content.
        return new View(context);
    }
}
