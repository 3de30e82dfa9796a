package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsavia.freemusidownapp.LaunchHelper;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.SongAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.AlbumDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.DownloadItem;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * Album tab: loads the list off the main thread and opens the songs of the tapped entry.
 */
public class AlbumFragment extends Fragment implements SongAdapter.OnSongClickListener {
    private SongAdapter adapter;

    public AlbumFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_musiplayer, container, false);
        RecyclerView recycleList = (RecyclerView) view.findViewById(R.id.recycleList);
        recycleList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recycleList.addItemDecoration(new DividerDecoration(getActivity()));
        adapter = new SongAdapter(getActivity(), new ArrayList<DownloadItem>(), this);
        recycleList.setAdapter(adapter);
        reloadAlbums();
        return view;
    }

    @Override
    public void onSongClick(DownloadItem item) {
        LaunchHelper.beforeLaunch(getActivity());

        Intent intent = new Intent(getActivity(), AlbumDetailMusiActivity.class);
        intent.putExtra("album_id", item.getId());
        intent.putExtra("album_name", item.getUrl());
        // The activity starts the screen, so request code 10 comes back to its onActivityResult.
        getActivity().startActivityForResult(intent, 10);
    }

    public void reloadAlbums() {
        new AsyncTask<Void, Void, ArrayList<DownloadItem>>() {
            @Override
            protected ArrayList<DownloadItem> doInBackground(Void... params) {
                return MediaLibrary.getInstance().listAlbums(getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<DownloadItem> list) {
                adapter.setSongs(list);
            }
        }.execute();
    }
}
