/*
 * Middle step of the ad waterfall: loads Facebook interstitials and banners and hands over to
 * StartAppAds when one fails. The interstitial is shown the moment it loads, and an error shows a
 * StartApp interstitial instead. The two banner setups differ only in their container and
 * listener. setupFacebookBanner fills fbadViewContainer, while
 * setupFacebookBannerWithAdmobFallback, which AdMobAds calls after its own banner fails, fills
 * admobViewContainer; on error, each listener adds a StartApp banner to the container it used. The
 * static fields hold the most recent ad, container and context, and each setup call overwrites
 * them.
 */
package com.velsavia.freemusidownapp;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class FacebookAds {



    public static Context context;
    public static RelativeLayout adContainer;
    public static com.facebook.ads.InterstitialAd facebookInterstitial;

    public static com.facebook.ads.AdView facebookAdView;

    public static void setupFacebookInterstitial(final Context context) {
        com.facebook.ads.AdSettings.addTestDevice("af61c4cd-6b85-47e6-ae79-87a6ac1553f4");
        facebookInterstitial = new com.facebook.ads.InterstitialAd(context, AppConfig.facebookInterstitialId);
        facebookInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // This reads the static field rather than the ad argument, so it shows whichever
                // interstitial the latest setup call stored.
                facebookInterstitial.show();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                // Uses the method's context parameter rather than the static field, which is
                // assigned only after loadAd returns.
                StartAppAds.showStartAppInterstitial(context);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }
        });


        facebookInterstitial.loadAd();

        FacebookAds.context = context;
    }

    public static void setupFacebookBanner(final Context context, final View itemView) {
        com.facebook.ads.AdSettings.addTestDevice("af61c4cd-6b85-47e6-ae79-87a6ac1553f4");
        adContainer = (RelativeLayout) itemView.findViewById(R.id.fbadViewContainer);
        facebookAdView = new com.facebook.ads.AdView(context, AppConfig.facebookBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookAdView);
        facebookAdView.loadAd();
        FacebookAds.context = context;
        facebookAdView.setAdListener(new FacebookFallbackListener(context, itemView));
    }

    public static void setupFacebookBannerWithAdmobFallback(final Context context, final View itemView) {
        com.facebook.ads.AdSettings.addTestDevice("af61c4cd-6b85-47e6-ae79-87a6ac1553f4");
        adContainer = (RelativeLayout) itemView.findViewById(R.id.admobViewContainer);
        facebookAdView = new com.facebook.ads.AdView(context, AppConfig.facebookBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookAdView);
        facebookAdView.loadAd();
        FacebookAds.context = context;
        facebookAdView.setAdListener(new AdmobFallbackListener(context, itemView));
    }

    /**
     * Carries the context and item view into onError so the StartApp banner lands in
     * fbadViewContainer of that same view; loads, clicks and impressions are ignored.
     */
    static class FacebookFallbackListener implements com.facebook.ads.AdListener {

        final Context context;
        final View view;

        FacebookFallbackListener(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            StartAppAds.addStartAppBanner(context, view, R.id.fbadViewContainer);
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }

    }

    /**
     * Same as FacebookFallbackListener but targets admobViewContainer, the container the AdMob
     * banner used, so the last fallback fills the slot the first banner was meant for.
     */
    static class AdmobFallbackListener implements com.facebook.ads.AdListener {

        final Context context;
        final View view;

        AdmobFallbackListener(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            StartAppAds.addStartAppBanner(context, view, R.id.admobViewContainer);
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }

    }
}
