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
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.FolderAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.FolderDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.ArtistRef;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * Folder tab: loads the list off the main thread and opens the songs of the tapped entry.
 */
public class FolderFragment extends Fragment implements FolderAdapter.OnFolderClickListener {
    private FolderAdapter adapter;

    public FolderFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_musiplayer, container, false);
        RecyclerView recycleList = (RecyclerView) view.findViewById(R.id.recycleList);
        recycleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleList.addItemDecoration(new DividerDecoration(getActivity()));
        adapter = new FolderAdapter(getActivity(), new ArrayList<ArtistRef>(), this);
        recycleList.setAdapter(adapter);
        reloadFolders();
        return view;
    }

    @Override
    public void onFolderClick(ArtistRef item) {
        LaunchHelper.beforeLaunch(getActivity());

        Intent intent = new Intent(getActivity(), FolderDetailMusiActivity.class);
        intent.putExtra("root_folder_name", item.getName());
        intent.putExtra("root_folder_path", item.getImageUrl());
        // The activity starts the screen, so request code 10 comes back to its onActivityResult.
        getActivity().startActivityForResult(intent, 10);
    }

    public void reloadFolders() {
        new AsyncTask<Void, Void, ArrayList<ArtistRef>>() {
            @Override
            protected ArrayList<ArtistRef> doInBackground(Void... params) {
                return MediaLibrary.getInstance().listFolders(getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<ArtistRef> list) {
                adapter.setFolders(list);
            }
        }.execute();
    }
}
