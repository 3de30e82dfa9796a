/*
 * Stand-in for the unserved StartApp In-App SDK: only the members the app calls. No ad is ever
 * found: a banner reports onFailedToReceiveAd on the main looper, an interstitial shows nothing.
 */
package com.startapp.android.publish.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onClick(View banner);
}
