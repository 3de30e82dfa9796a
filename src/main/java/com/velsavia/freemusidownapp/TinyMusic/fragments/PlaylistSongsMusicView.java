/*
 * Narrows the inherited song list to the members of the downloads playlist: when the playlist
 * database returns an id, the parent's content URI and playlist and downloads flags are set just
 * before the parent builds its loader; with no id, the parent's own settings stand.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

public class PlaylistSongsMusicView extends LibrarySongMusicView {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Integer playlistId = playlistDatabase.getDownloadPlaylistId();
        if (playlistId != null) {
            contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId.intValue());
            isPlaylistMode = true;
            isDownloadsView = true;
        }

        return super.onCreateLoader(id, args);
    }


}
