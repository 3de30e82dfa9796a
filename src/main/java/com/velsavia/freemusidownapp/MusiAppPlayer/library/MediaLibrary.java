package com.velsavia.freemusidownapp.MusiAppPlayer.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velsavia.freemusidownapp.MusiAppPlayer.models.AlbumRef;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.ArtistRef;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.DownloadItem;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.SongRef;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Reads the device's media store: the songs of the whole library, of one album, artist, genre,
 * folder or playlist, and the lists that the library tabs show. Id -1 is the auto playlist of
 * recently added songs.
 */
public class MediaLibrary {
    private static final String MUSIC = "is_music=1 AND title != ''";
    private static MediaLibrary instance;

    public static synchronized MediaLibrary getInstance() {
        if (instance == null) {
            instance = new MediaLibrary();
        }
        return instance;
    }

    public ArrayList<Song> listSongs(Context context) {
        return listSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", MUSIC, null, "title");
    }

    public ArrayList<Song> listSongsInAlbum(Context context, long albumId) {
        return listSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", MUSIC + " AND album_id = ?", new String[]{String.valueOf(albumId)}, "title");
    }

    public ArrayList<Song> listSongsByArtist(Context context, long artistId) {
        return listSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", MUSIC + " AND artist_id = ?", new String[]{String.valueOf(artistId)}, "title");
    }

    public ArrayList<Song> listSongsByGenre(Context context, long genreId) {
        return listSongs(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), "audio_id", MUSIC, null, "title");
    }

    /** Songs directly in the folder, by the rule of MusicUtils.countSongsInFolder. */
    public ArrayList<Song> listSongsInFolder(Context context, String folderPath) {
        return listSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "_data LIKE ? AND _data NOT LIKE ?", new String[]{"%" + folderPath + "%", "%" + folderPath + "/%/%"}, "title");
    }

    public ArrayList<Song> listPlaylistSongs(Context context, long playlistId) {
        if (playlistId == -1) {
            return listSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", MusicUtils.buildRecentSelection().toString(), null, "date_added DESC");
        }
        return listSongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), "audio_id", null, null, "play_order");
    }

    /** The user's playlists by name; without withoutAutoPlaylist the auto playlist comes first. */
    public ArrayList<Playlist> listPlaylists(Context context, boolean withoutAutoPlaylist) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        if (!withoutAutoPlaylist) {
            playlists.add(new Playlist(-1, "Recently added", MusicUtils.countSongs(context)));
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, null, null, "name");
        while (cursor != null && cursor.moveToNext()) {
            playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1), MusicUtils.countPlaylistMembers(context, cursor.getLong(0))));
        }
        close(cursor);
        return playlists;
    }

    /** Albums: id, album name, artist and number of songs. */
    public ArrayList<DownloadItem> listAlbums(Context context) {
        ArrayList<DownloadItem> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"_id", "album", "artist", "numsongs"}, null, null, "album");
        while (cursor != null && cursor.moveToNext()) {
            albums.add(new DownloadItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
        }
        close(cursor);
        return albums;
    }

    /** Artists: id, name and number of songs. */
    public ArrayList<SongRef> listArtists(Context context) {
        ArrayList<SongRef> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{"_id", "artist", "number_of_tracks"}, null, null, "artist");
        while (cursor != null && cursor.moveToNext()) {
            artists.add(new SongRef(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
        }
        close(cursor);
        return artists;
    }

    /** Genres: id, name, number of songs and place in the list. */
    public ArrayList<AlbumRef> listGenres(Context context) {
        ArrayList<AlbumRef> genres = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, null, null, "name");
        while (cursor != null && cursor.moveToNext()) {
            genres.add(new AlbumRef(cursor.getLong(0), cursor.getString(1), MusicUtils.countGenreMembers(context, cursor.getLong(0)), genres.size()));
        }
        close(cursor);
        return genres;
    }

    /** Folders that hold songs: name, parent path (ending in "/") and number of songs. */
    public ArrayList<ArtistRef> listFolders(Context context) {
        TreeMap<String, File> folders = new TreeMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, MUSIC, null, null);
        while (cursor != null && cursor.moveToNext()) {
            File folder = new File(cursor.getString(0)).getParentFile();
            folders.put(folder.getName() + folder.getPath(), folder);
        }
        close(cursor);
        ArrayList<ArtistRef> list = new ArrayList<>();
        for (File folder : folders.values()) {
            list.add(new ArtistRef(folder.getName(), folder.getParent() + "/", MusicUtils.countSongsInFolder(context, folder.getPath())));
        }
        return list;
    }

    private ArrayList<Song> listSongs(Context context, Uri uri, String idColumn, String selection, String[] args, String order) {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{idColumn, "title", "artist", "duration", "album_id", "_data"}, selection, args, order);
        while (cursor != null && cursor.moveToNext()) {
            songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getLong(4), cursor.getString(5)));
        }
        close(cursor);
        return songs;
    }

    private static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
