/*
 * Songs page: lists every song from MediaLibrary, filters them from the toolbar search, and plays
 * the loaded songs shuffled when TabsFragment's floating button is clicked on this tab. The list
 * starts with an adapter that has no items. LoadSongsTask fills the songs field and builds the
 * SongListAdapter in the background, then attaches it on the main thread. Search, reloadSongs and
 * shuffleClick all read those two fields, so they depend on that task having run.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.SongListAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.ShufflePlayer;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

public class SongsFragment extends Fragment implements SearchView.OnQueryTextListener {


    private SongListAdapter adapter;
    private ArrayList<Song> songs;

    public SongsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_musiplayer, container, false);
        RecyclerView recycleList = (RecyclerView) view.findViewById(R.id.recycleList);

        recycleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleList.addItemDecoration(new DividerDecoration(getActivity()));
        // With no items, onCreateViewHolder is never called. This adapter only holds the list
        // until LoadSongsTask attaches the real one.
        recycleList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });

        // Runs again whenever the view is recreated, attaching its adapter to this RecyclerView.
        new LoadSongsTask(recycleList).execute();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_menu_musiplayer, menu);

        // Unlike in PlaylistFragment, the search item and view stay local, since nothing here
        // collapses the search later.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit to SearchView's default handling; results already update on each
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filters the full songs list each time, so clearing the query restores everything.
        // adapter and songs are null until LoadSongsTask has finished its background step, and
        // until then there is nothing to filter.
        if (adapter == null)
            return true;
        adapter.setSongs(MusicUtils.filterSongs(songs, newText));
        return true;
    }

    /**
     * Loads the songs on the background thread, and swaps them into the adapter and calls
     * notifyDataSetChanged on the main thread, so the adapter from LoadSongsTask must already exist.
     */
    public void reloadSongs() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Replaces the field that search and shuffleClick read, so both use the reloaded
                // songs from here on.
                songs = MediaLibrary.getInstance().listSongs(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.replaceSongs(songs);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Plays the full loaded list, not the one narrowed by a search, since songs is never replaced
     * by a filtered list.
     */
    public void shuffleClick() {
        ShufflePlayer.playShuffled(getActivity(), songs);
    }

    /**
     * As an inner class, it writes the fragment's songs and adapter fields directly.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Void> {

        final RecyclerView recyclerView;

        LoadSongsTask(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            songs = MediaLibrary.getInstance().listSongs(getActivity());
            // The adapter is built here on the background thread and only attached in
            // onPostExecute, on the main thread.
            adapter = new SongListAdapter(getActivity(), songs, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            recyclerView.setAdapter(adapter);
        }
    }
}
