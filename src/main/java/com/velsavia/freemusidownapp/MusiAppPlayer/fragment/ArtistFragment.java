package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Context;
import android.content.Intent;

import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.ArtistAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.ArtistDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.SongRef;

import java.util.ArrayList;

/**
 * Artist tab.
 */
public class ArtistFragment extends LibraryTabFragment<SongRef, ArtistAdapter> implements ArtistAdapter.OnArtistClickListener {

    public ArtistFragment() {

    }

    @Override
    ArrayList<SongRef> list(Context context) {
        return MediaLibrary.getInstance().listArtists(context);
    }

    @Override
    ArtistAdapter createAdapter(ArrayList<SongRef> entries) {
        return new ArtistAdapter(getActivity(), entries, this);
    }

    @Override
    void show(ArtistAdapter adapter, ArrayList<SongRef> entries) {
        adapter.setArtists(entries);
    }

    @Override
    Intent detailIntent(SongRef entry) {
        return new Intent(getActivity(), ArtistDetailMusiActivity.class).putExtra("artist_id", entry.getId()).putExtra("artist_name", entry.getTitle());
    }
    @Override
    public void onArtistClick(SongRef entry) {
        open(entry);
    }

    public void reloadArtists() {
        reload();
    }
}
