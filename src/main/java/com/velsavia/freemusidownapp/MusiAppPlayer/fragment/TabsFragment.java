/*
 * Hosts the music library as a seven-page ViewPager with scrollable tabs. It sets the toolbar up
 * as the activity's action bar with a drawer toggle, and owns one floating button whose action
 * depends on the selected tab. The pager is kept in a static field so HomeFragment's shortcut
 * buttons can switch pages. Pages live in this fragment's child FragmentManager. findPage,
 * refreshAllPages and refreshPlaylists search that manager, so they reach only pages that have
 * been built.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsavia.freemusidownapp.R;

public class TabsFragment extends Fragment {


    private TabLayout tabLayout;
    /**
     * Static, so it points to the pager from the most recent onCreateView; HomeFragment calls
     * setCurrentItem on it directly.
     */
    public static ViewPager pager;

    public TabsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tab_musiplayer, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getActivity()));
        // Keeps pages up to 5 positions away on each side alive. With positions 0 to 6, only 0 and
        // 6 are farther apart. From Home, pages 1 to 5 stay built but Folder may be destroyed, and
        // the same holds for Home when Folder is shown.
        pager.setOffscreenPageLimit(5);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The drawer is looked up in the activity's layout, not this fragment's view, so that
        // layout must contain R.id.drawerLayout. syncState makes the toggle's icon match whether
        // the drawer is open.
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        // Starts hidden; FabTabListener shows it only when tab 1 or 5 is selected.
        floatingActionButton.hide();
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These cases must stay in step with FabTabListener, which shows the button only
                // on the Songs (1) and Playlist (5) tabs; on any other tab a click does nothing.
                switch (tabLayout.getSelectedTabPosition()) {
                    case 1:
                        findPage(SongsFragment.class).shuffleClick();
                        break;
                    case 5:
                        findPage(PlaylistFragment.class).addPlaylist();
                        break;
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new FabTabListener(floatingActionButton));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager is posted to the main thread's queue, so it runs after onCreateView
        // has returned. It then builds the tabs from the adapter's getPageTitle values.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(pager);
            }
        });

        return view;
    }

    /**
     * Only onTabSelected acts; unselect and reselect leave the button as it is.
     */
    class FabTabListener implements TabLayout.OnTabSelectedListener {

        final FloatingActionButton fab;

        FabTabListener(FloatingActionButton floatingActionButton) {
            fab = floatingActionButton;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tabo) {
            switch (tabo.getPosition()) {
                case 1:
                    fab.show();
                    // The icon is set on each selection because one button serves both tabs:
                    // shuffle for Songs, add for Playlist.
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_shuffle_black_24dpoo));
                    break;
                case 5:
                    fab.show();
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_white_48dpoo));
                    break;
                default:
                    fab.hide();
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tabo) { }

        @Override
        public void onTabReselected(TabLayout.Tab tabo) { }
    }


    /**
     * The position order is shared by getItem, getPageTitle and the button targets in HomeFragment. The
     * count of 7 must match cases 0 to 6; any other position yields null.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Used only to read the page titles from string resources.
         */
        private Context context;

        TabPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager holds no fragment for the
            // position yet, so an existing page is reused instead of created again.
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new SongsFragment();
                    break;
                case 2:
                    fragment = new AlbumFragment();
                    break;
                case 3:
                    fragment = new ArtistFragment();
                    break;
                case 4:
                    fragment = new GenresFragment();
                    break;
                case 5:
                    fragment = new PlaylistFragment();
                    break;
                case 6:
                    fragment = new FolderFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            switch (position) {
                case 0:
                    title = context.getString(R.string.home);
                    break;
                case 1:
                    title = context.getString(R.string.track);
                    break;
                case 2:
                    title = context.getString(R.string.album);
                    break;
                case 3:
                    title = context.getString(R.string.artist);
                    break;
                case 4:
                    title = context.getString(R.string.genres);
                    break;
                case 5:
                    title = context.getString(R.string.playlist);
                    break;
                case 6:
                    title = context.getString(R.string.folder);
                    break;
                default:
                    title = null;
                    break;
            }

            return title;
        }
    }

    /**
     * includeSongs only decides whether SongsFragment reloads; the other pages that are built
     * always do, and pages not built yet load fresh when they are.
     */
    public void refreshAllPages(boolean includeSongs) {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // The chain is else-if, so a SongsFragment with includeSongs false matches none of the
            // later types and is skipped. HomeFragment matches no branch and is never reloaded.
            if (page instanceof SongsFragment && includeSongs) {
                ((SongsFragment) page).reloadSongs();
            } else if (page instanceof AlbumFragment) {
                ((AlbumFragment) page).reloadAlbums();
            } else if (page instanceof ArtistFragment) {
                ((ArtistFragment) page).reloadArtists();
            } else if (page instanceof GenresFragment) {
                ((GenresFragment) page).reloadGenres();
            } else if (page instanceof PlaylistFragment) {
                ((PlaylistFragment) page).reloadPlaylists();
            } else if (page instanceof FolderFragment) {
                ((FolderFragment) page).reloadFolders();
            }
        }
    }

    public void refreshPlaylists() {
        PlaylistFragment playlistFragment = findPage(PlaylistFragment.class);
        // Nothing is reloaded if the Playlist page hasn't been built yet; it loads fresh once it
        // is.
        if (playlistFragment != null) {
            playlistFragment.reloadPlaylists();
        }
    }

    /** The built page of that type, or null. */
    private <T> T findPage(Class<T> type) {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // Returns the first match in the manager's list. isInstance is false for null, so any
            // null entries in that list are skipped rather than cast.
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        return null;
    }
}
