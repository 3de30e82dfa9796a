/*
 * Home page of the tab pager. Five shortcut buttons jump TabsFragment's shared pager to fixed page
 * positions, and a pager of native ad cards sits below them. Once the view exists, setupAdPager
 * builds the card adapter and puts the pager into the Loading state. loadAds then requests ads
 * with this fragment as the listener. onAdsLoaded or onAdError moves the pager to the Apps or
 * Error state, and the adapter's refresh control resets it and requests again along the same path.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdsManager;
import com.velsavia.freemusidownapp.AppConfig;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.facebookads.AppCardAdapter;
import com.velsavia.freemusidownapp.facebookads.AppCardPager;
import com.velsavia.freemusidownapp.facebookads.AppUnitState;

public class HomeFragment extends Fragment implements NativeAdsManager.Listener {
    LinearLayout nowPlayingButton;
    LinearLayout songsButton;
    LinearLayout albumButton;
    LinearLayout folderButton;
    LinearLayout playlistButton;
    private NativeAdsManager adLoader;
    private AppCardPager appPager;
    private AppCardAdapter pagerAdapter;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            if (position == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", appPager.getCurrentItem());
            }
        }
    };

    /**
     * The adapter is reset first, and loadAds then creates a new loader whose callbacks decide the
     * pager state again.
     */
    private final OnClickListener refreshClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            pagerAdapter.reset();
            loadAds();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        nowPlayingButton = (LinearLayout) view.findViewById(R.id.button_now_playing);
        songsButton = (LinearLayout) view.findViewById(R.id.button_songs);
        folderButton = (LinearLayout) view.findViewById(R.id.button_folder);
        playlistButton = (LinearLayout) view.findViewById(R.id.button_playlist);
        albumButton = (LinearLayout) view.findViewById(R.id.button_album);

        // Targets follow TabsFragment.TabPagerAdapter's order: 1 Songs, 2 Album, 3 Artist, 5
        // Playlist, 6 Folder. TabsFragment.pager is static and set in TabsFragment.onCreateView,
        // which has already run by the time this page exists inside that pager.
        nowPlayingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                TabsFragment.pager.setCurrentItem(3);
            }
        });
        songsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                TabsFragment.pager.setCurrentItem(1);
            }
        });
        albumButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                TabsFragment.pager.setCurrentItem(2);

            }
        });
        folderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                TabsFragment.pager.setCurrentItem(6);

            }
        });
        playlistButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                TabsFragment.pager.setCurrentItem(5);

            }
        });
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupAdPager finds the pager through getView(), which returns null until onCreateView
        // has returned, so it runs here and not in onCreateView. It must also come before loadAds,
        // because the ad callbacks use pagerAdapter and appPager.
        setupAdPager();
        loadAds();



    }

    private void loadAds() {

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        // Each call builds a new manager and replaces the previous one. The last argument is the
        // number of ads requested, 6 here. The listener is set before loadAds so the load's
        // callbacks reach this fragment.
        adLoader = new NativeAdsManager(getActivity(), AppConfig.facebookNativeId, 6);
        adLoader.setListener(this);
        adLoader.loadAds();
    }
    private void setupAdPager() {
        pagerAdapter = new AppCardAdapter(getChildFragmentManager());
        pagerAdapter.reset();
        pagerAdapter.setOnRefreshClickListener(refreshClickListener);

        appPager = (AppCardPager) getView().findViewById(R.id.app_pager);
        appPager.setOnPageChangeListener(pageChangeListener);
        appPager.setAdapter(pagerAdapter);

        // The page margin comes from a dimension resource, truncated to whole pixels by the int
        // cast.
        appPager.setPageMargin((int) getResources().getDimension(R.dimen.getrecs_blue_padding));
        // Keeps up to 10 pages on each side of the current one alive, which covers the 6 ads
        // requested.
        appPager.setOffscreenPageLimit(10);
        appPager.setAppUnitState(AppUnitState.Loading);
    }

    @Override
    public void onAdsLoaded() {
        // getUniqueNativeAdCount can be fewer than the 6 requested. Any count above zero hands the
        // manager to the adapter, while zero is shown the same way as a failed load.
        if (adLoader.getUniqueNativeAdCount() != 0) {
            pagerAdapter.setAdsManager(adLoader);
            appPager.setAppUnitState(AppUnitState.Apps);
        } else {
            pagerAdapter.showError(true);
            appPager.setAppUnitState(AppUnitState.Error);
        }

    }

    @Override
    public void onAdError(AdError error) {
        // Update the UI to indicate that ad loading failed.
        appPager.setAppUnitState(AppUnitState.Error);

        if (error.getErrorCode() == 1005) {
            pagerAdapter.showError(false);
        } else {
            pagerAdapter.showError(true);
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unregister for ad load callbacks and release the loader.
        adLoader.setListener((NativeAdsManager.Listener) null);
        adLoader = null;

        appPager = null;
        pagerAdapter = null;

        super.onDestroy();
    }
}
