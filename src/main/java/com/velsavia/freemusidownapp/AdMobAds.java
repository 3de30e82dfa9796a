/*
 * Loads AdMob interstitials and banners and hands each failure down the chain. A failed
 * interstitial starts FacebookAds.setupFacebookInterstitial, and a failed banner starts
 * FacebookAds.setupFacebookBannerWithAdmobFallback in the same container. Interstitials are shown
 * as soon as they load rather than held for later. The interstitial lives in a static field that
 * each setupInterstitial call replaces, so loadInterstitial and showInterstitialIfLoaded need
 * setupInterstitial to have run first.
 */
package com.velsavia.freemusidownapp;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobAds {

    public static InterstitialAd interstitialAd;
    private static AdView adView;

    public static void setupInterstitial(final Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AppConfig.admobInterstitialId);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialIfLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The same context is passed on, so the fallback interstitial is built for the
                // screen that asked for this one.
                FacebookAds.setupFacebookInterstitial(context);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }


        });

        loadInterstitial();
    }

    public static void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void showInterstitialIfLoaded() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public static void setupBanner(final Context context, final View itemView) {
        // itemView must contain a RelativeLayout with id admobViewContainer; otherwise the cast or
        // addView fails.
        RelativeLayout adContainer = (RelativeLayout) itemView.findViewById(R.id.admobViewContainer);

        adView = new AdView(context);
        // Captured in a local so the listener reveals this banner even if a later setupBanner call
        // replaces the static adView.
        final AdView banner = adView;
        adView.setAdUnitId(AppConfig.admobBannerId);
        adView.setAdSize(AdSize.SMART_BANNER);

        adContainer.addView(adView);

        // Kept hidden so it takes no space in the container until onAdLoaded makes it visible.
        adView.setVisibility(View.GONE);
        adView.loadAd(new AdRequest.Builder().addTestDevice("62058612513F032AC94EAA03F48283C8").build());

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The fallback banner goes into admobViewContainer as well, so it takes the place
                // this failed banner was meant to fill.
                FacebookAds.setupFacebookBannerWithAdmobFallback(context, itemView);
            }
        });
    }

}
