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
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.ArtistAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.ArtistDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.SongRef;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * Artist tab: loads the list off the main thread and opens the songs of the tapped entry.
 */
public class ArtistFragment extends Fragment implements ArtistAdapter.OnArtistClickListener {
    private ArtistAdapter adapter;

    public ArtistFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_musiplayer, container, false);
        RecyclerView recycleList = (RecyclerView) view.findViewById(R.id.recycleList);
        recycleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleList.addItemDecoration(new DividerDecoration(getActivity()));
        adapter = new ArtistAdapter(getActivity(), new ArrayList<SongRef>(), this);
        recycleList.setAdapter(adapter);
        reloadArtists();
        return view;
    }

    @Override
    public void onArtistClick(SongRef item) {
        LaunchHelper.beforeLaunch(getActivity());

        Intent intent = new Intent(getActivity(), ArtistDetailMusiActivity.class);
        intent.putExtra("artist_id", item.getId());
        intent.putExtra("artist_name", item.getTitle());
        // The activity starts the screen, so request code 10 comes back to its onActivityResult.
        getActivity().startActivityForResult(intent, 10);
    }

    public void reloadArtists() {
        new AsyncTask<Void, Void, ArrayList<SongRef>>() {
            @Override
            protected ArrayList<SongRef> doInBackground(Void... params) {
                return MediaLibrary.getInstance().listArtists(getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<SongRef> list) {
                adapter.setArtists(list);
            }
        }.execute();
    }
}
