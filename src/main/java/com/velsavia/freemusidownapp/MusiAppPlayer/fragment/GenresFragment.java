package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsavia.freemusidownapp.LaunchHelper;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.AlbumAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.GenresDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.AlbumRef;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * Genres tab: loads the list off the main thread and opens the songs of the tapped entry.
 */
public class GenresFragment extends Fragment implements AlbumAdapter.OnAlbumClickListener {
    private AlbumAdapter adapter;

    public GenresFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_musiplayer, container, false);
        RecyclerView recycleList = (RecyclerView) view.findViewById(R.id.recycleList);
        recycleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleList.addItemDecoration(new DividerDecoration(getActivity()));
        adapter = new AlbumAdapter(getActivity(), new ArrayList<AlbumRef>(), this);
        recycleList.setAdapter(adapter);
        reloadGenres();
        return view;
    }

    @Override
    public void onAlbumClick(AlbumRef item) {
        LaunchHelper.beforeLaunch(getActivity());

        Intent intent = new Intent(getActivity(), GenresDetailMusiActivity.class);
        intent.putExtra("genres_id", item.getId());
        intent.putExtra("genres_name", item.getTitle());
        // The activity starts the screen, so request code 10 comes back to its onActivityResult.
        getActivity().startActivityForResult(intent, 10);
    }

    public void reloadGenres() {
        new AsyncTask<Void, Void, ArrayList<AlbumRef>>() {
            @Override
            protected ArrayList<AlbumRef> doInBackground(Void... params) {
                return MediaLibrary.getInstance().listGenres(getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<AlbumRef> list) {
                adapter.setAlbums(list);
            }
        }.execute();
    }
}
