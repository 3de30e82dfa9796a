package com.velsavia.freemusidownapp;

import android.app.Activity;

/** Runs before a screen of the library is opened: it counts one action towards the next interstitial. */
public class LaunchHelper {
    public static void beforeLaunch(Activity activity) {
        AdFrequencyManager.showRotatingInterstitial(activity);
    }
}
