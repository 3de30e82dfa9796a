/*
 * Drawer fragment that lists stored tracks of one source in a RecyclerView, with an empty-state
 * text. onCreateView builds the list, but the adapter, drawer and toggle exist only after the host
 * calls setupDrawer. updateList, reloadList, openDrawer, closeDrawer and onConfigurationChanged
 * therefore need that call first, while search and searchAndRecord quietly do nothing without an
 * adapter. The host activity must implement TrackAdapter.TrackActionListener, because it is handed
 * to the adapter as its listener. Tracks come from DbHelper.listByType for the musicSource passed
 * to setupDrawer.
 */
package com.velsavia.freemusidownapp.music;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

public class NavigationDrawerMusicFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private DrawerLayout drawerLayout;
    private TrackAdapter adapter;
    private ActionBarDrawerToggle drawerToggle;
    private View drawerContainer;
    /**
     * Set by setupDrawer and reused by reloadList to query the same source again.
     */
    private int musicSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_musidrawer, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);
        emptyView = (TextView) view.findViewById(R.id.emptyView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // A fixed size lets the list skip a full relayout when items are added or replaced.
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turns off the cross-fade on item changes, so an updated row is redrawn in place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        return view;
    }

    /**
     * False before setupDrawer, because drawerLayout is still null then.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    public void updateList(DownloadEntry downloadEntry) {
        adapter.addItem(downloadEntry);
        recyclerView.scrollToPosition(0);

        if (drawerContainer != null) {
            drawerContainer.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }

    public void search(String range) {
        if (adapter != null) {
            adapter.setItemSelected(range, false);
        }
    }

    /**
     * Differs from search only in the flag passed to TrackAdapter.setItemSelected.
     */
    public void searchAndRecord(String range) {
        if (adapter != null) {
            adapter.setItemSelected(range, true);
        }
    }

    public TrackAdapter getAdapter() {
        return adapter;
    }

    public void reloadList() {
        adapter.replaceItems(DbHelper.getInstance(getActivity()).listByType(musicSource));
        // getView is null once the fragment's view is destroyed, so the empty-state check is
        // skipped then.
        if (getView() != null) {
            if (adapter.getItemCount() != 0) {
                getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
            }
        }
    }

    public void setupDrawer(int fragmentResId, DrawerLayout drawerLayout, Toolbar toolbar, int musicSource, boolean isSearchResult) {
        this.musicSource = musicSource;
        this.adapter = new TrackAdapter(DbHelper.getInstance(getActivity()).listByType(musicSource),
                (TrackAdapter.TrackActionListener) getActivity(), musicSource);
        recyclerView.setAdapter(adapter);

        // The drawer container is the parent of the view with fragmentResId, so open, close and
        // isDrawerOpen act on that parent.
        drawerContainer = (View) getActivity().findViewById(fragmentResId).getParent();
        this.drawerLayout = drawerLayout;

        if (adapter.getItemCount() != 0) {
            drawerContainer.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }

        // A search-result drawer gets the placeholder text; otherwise sources 0 and 1 each get
        // their own text, and any other source keeps the layout's text.
        if (isSearchResult) {
            emptyView.setText(StringLoader.getDecodedString(getContext(), R.string.placeholder_string));
        } else {
            if (musicSource == 0) {
                emptyView.setText(StringLoader.getDecodedString(getContext(), R.string.string_resource_050));
            } else if (musicSource == 1) {
                emptyView.setText(StringLoader.getDecodedString(getContext(), R.string.string_resource_053));
            }
        }

        this.drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A detached fragment has no activity, so the menu refresh is skipped.
                if (!isAdded())
                    return;

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded())
                    return;

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Posted so syncState runs after the current layout pass, letting the toolbar icon match
        // the drawer's open or closed state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerContainer);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerContainer);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
