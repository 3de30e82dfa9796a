/*
 * Stand-in for the unserved Facebook Audience Network SDK: only the members the app calls.
 * Every request ends in "no fill": onError (or onAdError) is posted on the main looper and
 * nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad, AdError.ListenerSource {
    /**
     * Only onError is ever called on this listener; onAdLoaded and the interstitial callbacks,
     * which the SDK calls, never are.
     */
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    @Override
    public AdListener listener() {
        return adListener;
    }

    public void loadAd() {
        AdError.answerNoFill(this, this);
    }

    /** Nothing is loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }
}
