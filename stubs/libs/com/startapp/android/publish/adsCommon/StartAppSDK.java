/*
 * Stand-in for the unserved StartApp In-App SDK: only the members the app calls. No ad is ever
 * found: a banner reports onFailedToReceiveAd on the main looper, an interstitial shows nothing.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    /** The app id the SDK was started with; null until init. */
    public static String appId;

    public static void init(Context context, String accountId, String appId) {
        // Ignores accountId and starts nothing, unlike the SDK's init.
        StartAppSDK.appId = appId;
    }
}
