/*
 * Gates full-screen ads with a shared call counter in AppConfig and, when ads are enabled,
 * alternates which interstitial chain starts: AdMobAds first, then FacebookAds, then AdMobAds
 * again.
 */
package com.velsavia.freemusidownapp;

import android.content.Context;

public class AdFrequencyManager {

    static boolean useFacebookNext = false;

    /** Readies the StartApp SDK, the last step of the ad waterfall, for the screen that opens. */
    public static void init(Context context) {
        StartAppAds.initStartApp(context);
    }

    public static void showRotatingInterstitial(Context context) {
        // With adFrequency 5 and adCounter starting at 1, four calls raise the counter to 5, and
        // the fifth call shows an ad and resets the counter.
        if (AppConfig.adFrequency == AppConfig.adCounter) {
            //Reset counter
            AppConfig.adCounter = 1;

            if (AppConfig.adsEnabled) {
                if (useFacebookNext) {
                    FacebookAds.setupFacebookInterstitial(context);
                    useFacebookNext = false;
                } else {
                    AdMobAds.setupInterstitial(context);
                    useFacebookNext = true;
                }
            } else {
                AdMobAds.setupInterstitial(context);
            }
        } else {
            AppConfig.adCounter++;
        }
    }

}
