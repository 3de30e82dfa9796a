/*
 * Drives the ad helpers under Robolectric and checks the order in which they fall back from one ad
 * network to the next, and how often interstitials appear. The helpers keep their state in static
 * fields: the action counter, the next-network toggle and the two held interstitials. Those fields
 * outlive a single test, so setUp resets them before each one. Ad callbacks are posted to the main
 * looper, so the tests idle it before asserting on what a failed load led to.
 */
package com.velsavia.freemusidownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.startapp.android.publish.ads.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdWaterfallTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // With the counter at 1, the first four rotating calls show nothing and the fifth shows an
        // interstitial, as rotatingInterstitialCountsAndAlternates traces.
        AppConfig.adCounter = 1;
        AdFrequencyManager.useFacebookNext = false;
        AdMobAds.interstitialAd = null;
        FacebookAds.facebookInterstitial = null;
    }

    @Test
    public void applicationStartsWithItsSharedState() {
        MainApplicationMusic app = (MainApplicationMusic) context;
        assertNotNull(app.getImageLoaderConfig());
        // Two calls return the same object, so the playlist database is a single instance held by
        // the application.
        assertSame(app.getPlaylistDatabase(), app.getPlaylistDatabase());
        assertTrue(app.getSongQueue().isEmpty());
    }

    /** A banner that no network fills ends as a StartApp banner in the AdMob container. */
    @Test
    public void bannerFallsThroughFacebookToStartApp() {
        FrameLayout screen = new FrameLayout(context);
        RelativeLayout admob = new RelativeLayout(context);
        admob.setId(R.id.admobViewContainer);
        screen.addView(admob);

        AdMobAds.setupBanner(context, screen);
        // The AdMob failure and then the Facebook failure each arrive as posted callbacks, so
        // nothing past the first banner is added until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // Three children: the AdMob view at index 0, the Facebook view added after AdMob failed,
        // then the StartApp Banner added after Facebook failed.
        assertEquals(3, admob.getChildCount());
        assertSame(FacebookAds.facebookAdView, admob.getChildAt(1));
        assertTrue(admob.getChildAt(2) instanceof Banner);
    }

    /** A banner that loads shows in its own row, even when a later row asked for one since. */
    @Test
    public void aLoadedBannerShowsInItsOwnRow() {
        RelativeLayout first = bannerRow(), second = bannerRow();
        AdMobAds.setupBanner(context, first);
        AdMobAds.setupBanner(context, second);
        com.google.android.gms.ads.AdView firstBanner = (com.google.android.gms.ads.AdView) first.getChildAt(0);
        // Only the first row's load callback fires. The second row's banner, which was requested
        // later, must stay GONE, which shows that the callback reveals its own view rather than
        // the most recently requested one.
        firstBanner.listener().onAdLoaded();
        assertEquals(android.view.View.VISIBLE, firstBanner.getVisibility());
        assertEquals(android.view.View.GONE, second.getChildAt(0).getVisibility());
    }

    private RelativeLayout bannerRow() {
        RelativeLayout row = new RelativeLayout(context);
        row.setId(R.id.admobViewContainer);
        return row;
    }

    /** Every fifth action shows an interstitial; the networks take turns, AdMob first. */
    @Test
    public void rotatingInterstitialCountsAndAlternates() {
        // Calls one to four leave the counter short of the threshold, so no interstitial object is
        // created.
        for (int i = 0; i < 4; i++) {
            AdFrequencyManager.showRotatingInterstitial(context);
        }
        assertNull(AdMobAds.interstitialAd);

        AdFrequencyManager.showRotatingInterstitial(context);
        assertNotNull(AdMobAds.interstitialAd);
        assertNull(FacebookAds.facebookInterstitial);
        // The AdMob load fails asynchronously, and only that failure, delivered by idling,
        // triggers the Facebook request.
        shadowOf(Looper.getMainLooper()).idle();
        // AdMob had no fill, so the Facebook interstitial was asked next.
        assertNotNull(FacebookAds.facebookInterstitial);

        com.google.android.gms.ads.InterstitialAd admobAd = AdMobAds.interstitialAd;
        com.facebook.ads.InterstitialAd facebookAd = FacebookAds.facebookInterstitial;
        // Calls six to ten reach the next threshold at the tenth. AdMob's object is left untouched
        // and Facebook's is replaced, which shows that this second turn went to Facebook.
        for (int i = 0; i < 5; i++) {
            AdFrequencyManager.showRotatingInterstitial(context);
        }
        assertSame(admobAd, AdMobAds.interstitialAd);
        assertNotSame(facebookAd, FacebookAds.facebookInterstitial);
    }
}
