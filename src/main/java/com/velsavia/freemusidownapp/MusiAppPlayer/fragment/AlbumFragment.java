package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.SongAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.AlbumDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.DownloadItem;

import java.util.ArrayList;

/**
 * Album grid tab.
 */
public class AlbumFragment extends LibraryTabFragment<DownloadItem, SongAdapter> implements SongAdapter.OnSongClickListener {

    public AlbumFragment() {

    }

    @Override
    ArrayList<DownloadItem> list(Context context) {
        return MediaLibrary.getInstance().listAlbums(context);
    }

    @Override
    SongAdapter createAdapter(ArrayList<DownloadItem> entries) {
        return new SongAdapter(getActivity(), entries, this);
    }

    @Override
    void show(SongAdapter adapter, ArrayList<DownloadItem> entries) {
        adapter.setSongs(entries);
    }

    @Override
    Intent detailIntent(DownloadItem entry) {
        return new Intent(getActivity(), AlbumDetailMusiActivity.class).putExtra("album_id", entry.getId()).putExtra("album_name", entry.getUrl());
    }

    @Override
    RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void onSongClick(DownloadItem entry) {
        open(entry);
    }

    public void reloadAlbums() {
        reload();
    }
}
