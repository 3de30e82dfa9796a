/*
 * Stand-in for the unserved Google Mobile Ads SDK (AdMob): only the members the app calls.
 * Every request ends in "no fill": the failure callback is posted on the main looper and
 * nothing is shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
