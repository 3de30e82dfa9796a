/*
 * Playlists page: lists playlists from MediaLibrary, narrows them with the toolbar search, opens a
 * playlist's detail screen on click and creates new playlists from a dialog. The list first gets
 * an adapter with no items. LoadPlaylistsTask then reads the playlists, builds the real
 * PlaylistAdapter off the main thread and attaches it. Searching, reloadPlaylists and addPlaylist
 * all use the playlists and adapter fields that task fills, so they depend on it having run.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsavia.freemusidownapp.LaunchHelper;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.PlaylistAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.PlaylistDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment implements SearchView.OnQueryTextListener, PlaylistAdapter.OnPlaylistClickListener {

    private PlaylistAdapter adapter;
    private ArrayList<Playlist> playlists;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    public PlaylistFragment() {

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
        // With zero items, onCreateViewHolder is never called, so its null result is never used.
        // The list holds this empty adapter until LoadPlaylistsTask's onPostExecute replaces it.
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
        // A new task runs every time the view is created and captures this RecyclerView, so the
        // loaded adapter is attached to the current view.
        new LoadPlaylistsTask(recycleList).execute();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_menu_musiplayer, menu);

        // Both are kept in fields because onPlaylistClick collapses the search after opening a
        // playlist, which needs this menu to have been created.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        // Returning true from both lets the search field expand and collapse; nothing else happens
        // on either.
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
    public void onPlaylistClick(Playlist playlist) {
        LaunchHelper.beforeLaunch(getActivity());

        Intent intent = new Intent(getActivity(), PlaylistDetailMusiActivity.class);
        intent.putExtra("playlist_id", playlist.getId());
        intent.putExtra("playlist_name", playlist.getTitle());
        // Started through the activity, so the result with request code 10 arrives in the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 10);
        if(searchView.isShown()) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to SearchView's default handling; filtering already
        // follows every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Always filters the full playlists list, not the one shown, so deleting characters widens
        // the result again. adapter and playlists stay null until LoadPlaylistsTask has run its
        // background step, and until then there is nothing to filter.
        if (adapter == null)
            return true;
        adapter.setPlaylists(filterPlaylists(playlists, s));
        return true;
    }

    public void addPlaylist() {
        // Called from TabsFragment's floating button on the Playlist tab. After the playlist is
        // created with the typed name, reloadPlaylists reads the list again so the new one shows
        // up.
        PlayerDialogs.showNewPlaylistDialog(getActivity(), new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {

                MusicUtils.createPlaylist(getActivity(), input.toString());
                reloadPlaylists();
            }
        });
    }

    /**
     * Case-insensitive substring match on titles using the default locale. It keeps the input
     * order in a new list and leaves input untouched. An empty query keeps every title, since
     * contains is true for an empty argument. The query "ro" keeps "Road Trip" and "Euro Hits" but
     * not "Jazz".
     */
    private ArrayList<Playlist> filterPlaylists(ArrayList<Playlist> input, String query) {
        query = query.toLowerCase();

        ArrayList<Playlist> filteredPlaylists = new ArrayList<>();
        for (Playlist playlist : input) {

            final String text = playlist.getTitle().toLowerCase();

            if (text.contains(query)) {
                filteredPlaylists.add(playlist);
            }
        }
        return filteredPlaylists;
    }

    /**
     * As an inner class, doInBackground writes the fragment's playlists and adapter fields
     * directly. The adapter is built on the background thread and only attached to the
     * RecyclerView in onPostExecute, on the main thread.
     */
    class LoadPlaylistsTask extends AsyncTask<Void, Void, Void> {

        final RecyclerView recyclerView;

        LoadPlaylistsTask(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            playlists = MediaLibrary.getInstance().listPlaylists(getActivity(), false);
            adapter = new PlaylistAdapter(getActivity(), playlists, PlaylistFragment.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Loads the data in the background, and swaps it in and notifies on the main thread. The adapter must already
     * have been built by LoadPlaylistsTask.
     */
    public void reloadPlaylists() {
        Log.d("Refresh", getClass().getSimpleName());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Replaces the field that onQueryTextChange filters, so later searches run against
                // the reloaded list.
                playlists = MediaLibrary.getInstance().listPlaylists(getActivity(), false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.updatePlaylists(playlists);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
