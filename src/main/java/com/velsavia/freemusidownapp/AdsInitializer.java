package com.velsavia.freemusidownapp;

import android.content.Context;

/**
 * Readies the ad networks that MobileAds.initialize does not: StartApp, whose banners and
 * interstitials are the last step of every waterfall.
 */
public class AdsInitializer {

    public static void initialize(Context context) {
        StartAppAds.initStartApp(context);
    }
}
