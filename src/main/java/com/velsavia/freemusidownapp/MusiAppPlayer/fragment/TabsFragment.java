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

/**
 * Hosts the seven library tabs, the toolbar with its drawer toggle, and one floating button shared
 * by two tabs.
 */
public class TabsFragment extends Fragment {


    private TabLayout tabLayout;
    /**
     * Static so HomeFragment can switch tabs. It holds the pager from the most recent onCreateView
     * and is null before the first call.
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
        // With 7 pages and a limit of 5, pages 0 to 5 stay built while page 0 is showing, and page
        // 6 is created on demand. From page 3, all seven stay alive.
        pager.setOffscreenPageLimit(5);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).c().a(true);
        // Looked up in the activity, not in this view, so the hosting activity's layout must
        // contain R.id.drawerLayout.
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.a(drawerToggle);
        drawerToggle.a();

        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        floatingActionButton.b();
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These cases must stay in step with FabTabListener, which shows the button only
                // on tabs 0 and 4; on any other tab a click does nothing. The casts depend on the
                // order of the child fragment list, and a fragment of another type at that index
                // throws ClassCastException.
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        ((SongsFragment) getChildFragmentManager().c().get(0)).shuffleClick();
                        break;
                    case 4:
                        ((PlaylistFragment) getChildFragmentManager().c().get(4)).addPlaylist();
                        break;
                }
            }
        });
        tabLayout.a(new FabTabListener(floatingActionButton));
        // Scrollable mode lets seven titles keep their natural width instead of being squeezed to
        // fit the screen.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager is deferred to a later main-thread message, so tabs and titles appear
        // only after this view has been returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(pager);
            }
        });

        return view;
    }

    /**
     * One button serves both tabs, so its icon is set again on every selection.
     */
    class FabTabListener implements TabLayout.OnTabSelectedListener {

        final FloatingActionButton fab;

        FabTabListener(FloatingActionButton floatingActionButton) {
            fab = floatingActionButton;
        }

        @Override
        public void a(TabLayout.Tab tabo) {
            switch (tabo.c()) {
                case 0:
                    fab.a();
                    fab.setImageDrawable(ContextCompat.a(getContext(), R.drawable.ic_shuffle_black_24dpoo));
                    break;
                case 4:
                    fab.a();
                    fab.setImageDrawable(ContextCompat.a(getContext(), R.drawable.ic_add_white_48dpoo));
                    break;
                default:
                    fab.b();
                    break;
            }
        }

        @Override
        public void b(TabLayout.Tab tabo) { }

        @Override
        public void c(TabLayout.Tab tabo) { }
    }


    /**
     * The position order is shared by a(int), c(int) and the button targets in HomeFragment. The
     * count of 7 must match cases 0 to 6; any other position yields null.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        TabPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment a(int position) {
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
        public int b() {
            return 7;
        }

        @Override
        public CharSequence c(int position) {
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
     * includeSongs only decides whether SongsFragment reloads; the other five always do. Each
     * reload needs that fragment's adapter to be built already.
     */
    public void refreshAllPages(boolean includeSongs) {
        SongsFragment songsFragment = (SongsFragment) getChildFragmentManager().c().get(0);
        AlbumFragment albumFragment = (AlbumFragment) getChildFragmentManager().c().get(1);
        ArtistFragment artistFragment = (ArtistFragment) getChildFragmentManager().c().get(2);
        GenresFragment genresFragment = (GenresFragment) getChildFragmentManager().c().get(3);
        PlaylistFragment playlistFragment = (PlaylistFragment) getChildFragmentManager().c().get(4);
        FolderFragment folderFragment = (FolderFragment) getChildFragmentManager().c().get(5);

        if(includeSongs) {
            songsFragment.reloadSongs();
            albumFragment.reloadAlbums();
            artistFragment.reloadArtists();
            genresFragment.reloadGenres();
            playlistFragment.reloadPlaylists();
            folderFragment.reloadFolders();
        }else {
            albumFragment.reloadAlbums();
            artistFragment.reloadArtists();
            genresFragment.reloadGenres();
            playlistFragment.reloadPlaylists();
            folderFragment.reloadFolders();
        }
    }

    /**
     * Same list-order rule as refreshAllPages: index 4 must hold a PlaylistFragment.
     */
    public void refreshPlaylists() {
        PlaylistFragment playlistFragment = (PlaylistFragment) getChildFragmentManager().c().get(4);
        playlistFragment.reloadPlaylists();
    }
}
