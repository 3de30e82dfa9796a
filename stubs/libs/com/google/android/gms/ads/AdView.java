/*
 * Stand-in for the unserved Google Mobile Ads SDK (AdMob): only the members the app calls.
 * Every request ends in "no fill": the failure callback is posted on the main looper and
 * nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements AdRequest.ListenerSource {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    @Override
    public AdListener listener() {
        return adListener;
    }

    /**
     * Never shows an ad: the request is ignored and only a no-fill failure reaches the listener.
     */
    public void loadAd(AdRequest request) {
        AdRequest.answerNoFill(this);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
