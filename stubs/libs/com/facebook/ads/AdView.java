/*
 * Stand-in for the unserved Facebook Audience Network SDK: only the members the app calls.
 * Every request ends in "no fill": onError (or onAdError) is posted on the main looper and
 * nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad, AdError.ListenerSource {
    private AdListener adListener;

    /**
     * Ignores placementId and adSize, so the view stays an empty layout; the SDK's sizes itself
     * from adSize and asks for that placement's banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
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
}
