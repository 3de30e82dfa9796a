/*
 * Feeds a pager with card fragments built from its state. reset shows one loading card,
 * setAdsManager copies the manager's ads and shows one card each, and showError shows one error
 * card. Each change calls notifyDataSetChanged, and getItemPosition answers POSITION_NONE, so
 * every card is rebuilt and none keeps the view of an old state. CardFragment reads the state,
 * offerRefresh and the refresh listener from its adapter when its view is created.
 */
package com.velsavia.freemusidownapp.facebookads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;

/**
 * Cards of the home screen's pager: one loading card, one card per native ad of the manager, or
 * one error card whose refresh button is offered when a new try may help.
 */
public class AppCardAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<NativeAd> ads = new ArrayList<>();
    private AppUnitState state = AppUnitState.Loading;
    private boolean offerRefresh;
    private View.OnClickListener refreshClickListener;

    public AppCardAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void reset() {
        ads.clear();
        state = AppUnitState.Loading;
        notifyDataSetChanged();
    }

    public void setOnRefreshClickListener(View.OnClickListener listener) {
        this.refreshClickListener = listener;
    }

    public void setAdsManager(NativeAdsManager manager) {
        ads.clear();
        // getUniqueNativeAdCount sets how many times nextNativeAd is called; with a count of 0 the
        // Apps state has no cards, since getCount then returns 0.
        for (int i = 0; i < manager.getUniqueNativeAdCount(); i++) {
            ads.add(manager.nextNativeAd());
        }
        state = AppUnitState.Apps;
        notifyDataSetChanged();
    }

    public void showError(boolean offerRefresh) {
        ads.clear();
        this.offerRefresh = offerRefresh;
        state = AppUnitState.Error;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Apps shows one card per ad, while Loading and Error always show exactly one card.
        return state == AppUnitState.Apps ? ads.size() : 1;
    }

    @Override
    public Fragment getItem(int position) {
        CardFragment card = new CardFragment();
        card.adapter = this;
        // Outside Apps the card gets no ad and draws the loading or error card instead.
        card.ad = state == AppUnitState.Apps ? ads.get(position) : null;
        return card;
    }

    @Override
    public int getItemPosition(Object object) {
        // Answering POSITION_NONE for every object makes the pager drop and recreate all cards on
        // each notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }

    public static class CardFragment extends Fragment {
        /**
         * Set by getItem, not stored in arguments, so a fragment the system recreates from saved
         * state has both null and shows the loading card.
         */
        AppCardAdapter adapter;
        NativeAd ad;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (ad != null) {
                return NativeAdView.render(getActivity(), ad, NativeAdView.Type.HEIGHT_300);
            }
            LinearLayout card = new LinearLayout(getActivity());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            TextView text = new TextView(getActivity());
            card.addView(text);
            // A null adapter counts as no error, so such a card reads as loading.
            boolean error = adapter != null && adapter.state == AppUnitState.Error;
            text.setText(error ? "No apps to show" : "Loading...");
            if (error && adapter.offerRefresh) {
                Button refresh = new Button(getActivity());
                refresh.setText("Refresh");
                // The listener is read when the view is made, so setting it later reaches only
                // cards built after that.
                refresh.setOnClickListener(adapter.refreshClickListener);
                card.addView(refresh);
            }
            return card;
        }
    }
}
