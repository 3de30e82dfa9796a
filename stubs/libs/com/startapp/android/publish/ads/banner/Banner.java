/*
 * Stand-in for the unserved StartApp In-App SDK: only the members the app calls. No ad is ever
 * found: a banner reports onFailedToReceiveAd on the main looper, an interstitial shows nothing.
 */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    private BannerListener bannerListener;

    /** The banner asks for its ad as it is made; the answer reaches the listener set by then. */
    public Banner(Context context) {
        super(context);
        // Always posts a failure, unlike the SDK banner, which loads and shows an ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bannerListener != null) {
                    bannerListener.onFailedToReceiveAd(Banner.this);
                }
            }
        });
    }

    public void setBannerListener(BannerListener listener) {
        this.bannerListener = listener;
    }
}
