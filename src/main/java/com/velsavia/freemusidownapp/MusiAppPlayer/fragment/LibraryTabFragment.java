package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Context;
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
import com.velsavia.freemusidownapp.MusiAppPlayer.custom_view.DividerDecoration;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * A library tab of albums, artists, genres or folders: it loads its entries off the main thread
 * and opens the detail screen of the tapped one.
 */
public abstract class LibraryTabFragment<T, A extends RecyclerView.Adapter> extends Fragment {
    private A adapter;

    abstract ArrayList<T> list(Context context);

    abstract A createAdapter(ArrayList<T> entries);

    abstract void show(A adapter, ArrayList<T> entries);

    abstract Intent detailIntent(T entry);

    RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_musiplayer, container, false);
        RecyclerView recycleList = (RecyclerView) view.findViewById(R.id.recycleList);
        recycleList.setLayoutManager(createLayoutManager());
        recycleList.addItemDecoration(new DividerDecoration(getActivity()));
        adapter = createAdapter(new ArrayList<T>());
        recycleList.setAdapter(adapter);
        reload();
        return view;
    }

    void open(T entry) {
        LaunchHelper.beforeLaunch(getActivity());
        // The activity starts the screen, so request code 10 comes back to its onActivityResult.
        getActivity().startActivityForResult(detailIntent(entry), 10);
    }

    void reload() {
        new AsyncTask<Void, Void, ArrayList<T>>() {
            @Override
            protected ArrayList<T> doInBackground(Void... params) {
                return list(getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<T> entries) {
                show(adapter, entries);
            }
        }.execute();
    }
}
