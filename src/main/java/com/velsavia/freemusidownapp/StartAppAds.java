/*
 * Thin wrappers over the StartApp SDK: initialisation with AppConfig's app and developer ids, a
 * full-screen ad, and a banner placed in a container the caller chooses.
 */
package com.velsavia.freemusidownapp;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppAds {

    public static void initStartApp (Context context) {
        StartAppSDK.init(context, AppConfig.startAppId, AppConfig.startAppDevId);
    }

    public static void showStartAppInterstitial (Context context) {
        StartAppAd.showAd(context);
    }

    /**
     * containerID must name a RelativeLayout inside itemView; the banner wraps its content and is
     * centred horizontally in that container.
     */
    public static void addStartAppBanner (Context context, View itemView, int containerID) {
        RelativeLayout adContainer = (RelativeLayout) itemView.findViewById(containerID);
        Banner bannerView = new Banner(context);
        RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centered.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.addView(bannerView, centered);
    }

}
