/*
 * Stand-in for the unserved Google Mobile Ads SDK (AdMob): only the members the app calls.
 * Every request ends in "no fill": the failure callback is posted on the main looper and
 * nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd implements AdRequest.ListenerSource {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    @Override
    public AdListener listener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answerNoFill(this);
    }

    /** No ad ever loads. */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing, unlike the SDK, which opens the loaded ad full screen.
     */
    public void show() {
    }
}
