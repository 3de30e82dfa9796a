/*
 * Stand-in for the unserved Facebook Audience Network SDK: only the members the app calls.
 * Every request ends in "no fill": onError (or onAdError) is posted on the main looper and
 * nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad, AdError.ListenerSource {
    private AdListener adListener;

    /**
     * Ignores placementId, which the SDK's uses to request the ad.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    @Override
    public AdListener listener() {
        return adListener;
    }

    public void loadAd() {
        AdError.answerNoFill(this, this);
    }

    public boolean isAdLoaded() {
        return false;
    }
}
