package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Context;
import android.content.Intent;

import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.AlbumAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.GenresDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.AlbumRef;

import java.util.ArrayList;

/**
 * Genres tab.
 */
public class GenresFragment extends LibraryTabFragment<AlbumRef, AlbumAdapter> implements AlbumAdapter.OnAlbumClickListener {

    public GenresFragment() {

    }

    @Override
    ArrayList<AlbumRef> list(Context context) {
        return MediaLibrary.getInstance().listGenres(context);
    }

    @Override
    AlbumAdapter createAdapter(ArrayList<AlbumRef> entries) {
        return new AlbumAdapter(getActivity(), entries, this);
    }

    @Override
    void show(AlbumAdapter adapter, ArrayList<AlbumRef> entries) {
        adapter.setAlbums(entries);
    }

    @Override
    Intent detailIntent(AlbumRef entry) {
        return new Intent(getActivity(), GenresDetailMusiActivity.class).putExtra("genres_id", entry.getId()).putExtra("genres_name", entry.getTitle());
    }
    @Override
    public void onAlbumClick(AlbumRef entry) {
        open(entry);
    }

    public void reloadGenres() {
        reload();
    }
}
