package com.velsavia.freemusidownapp.MusiAppPlayer.fragment;

import android.content.Context;
import android.content.Intent;

import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.FolderAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.FolderDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.ArtistRef;

import java.util.ArrayList;

/**
 * Folder tab.
 */
public class FolderFragment extends LibraryTabFragment<ArtistRef, FolderAdapter> implements FolderAdapter.OnFolderClickListener {

    public FolderFragment() {

    }

    @Override
    ArrayList<ArtistRef> list(Context context) {
        return MediaLibrary.getInstance().listFolders(context);
    }

    @Override
    FolderAdapter createAdapter(ArrayList<ArtistRef> entries) {
        return new FolderAdapter(getActivity(), entries, this);
    }

    @Override
    void show(FolderAdapter adapter, ArrayList<ArtistRef> entries) {
        adapter.setFolders(entries);
    }

    @Override
    Intent detailIntent(ArtistRef entry) {
        return new Intent(getActivity(), FolderDetailMusiActivity.class).putExtra("root_folder_name", entry.getName()).putExtra("root_folder_path", entry.getImageUrl());
    }
    @Override
    public void onFolderClick(ArtistRef entry) {
        open(entry);
    }

    public void reloadFolders() {
        reload();
    }
}
