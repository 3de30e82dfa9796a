/*
 * Stores playlists, songs and feeds in a private SQLite database, and manages MediaStore audio
 * playlists, media rows and the download folder through the ContentResolver. The constructor only
 * checks whether the song directory is writable and fixes storageReady, which gates most
 * MediaStore work, so open() must be called before any method that uses the database field. New
 * songs are appended after the playlist's highest track_order. Removals, inserts and clears pass
 * through refreshPlayback, which re-resolves the app's current song by its row position in the
 * default playlist. Download files are named by buildSongPath, and reconciliation runs on a
 * background thread, adding files found on disk to a MediaStore playlist with a fixed name.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.TinyMusic.util.format.DurationFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaylistDatabase {

    private final Context context;
    /**
     * Class.toString yields "class " followed by the full class name, so log entries carry that
     * prefix.
     */
    private static final String logTag = PlaylistDatabase.class.toString();
    /**
     * Both the helper and the database stay null until open() runs, so any query or insert before
     * it throws.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private MainApplicationMusic app;
    private AppSettings settings;
    private ContentResolver resolver;
    /**
     * Computed once in the constructor and never refreshed, so granting storage access later does
     * not change these flags for this instance.
     */
    private Boolean canWriteStorage;
    /**
     * Starts with the same value as canWriteStorage; most MediaStore operations check this flag
     * and quietly do nothing when it is false.
     */
    private Boolean storageReady;

    public PlaylistDatabase(Context context) {
        this.context = context;
        app = (MainApplicationMusic) context.getApplicationContext();
        settings = new AppSettings(context);
        resolver = context.getContentResolver();
        // getSongDirectory returns null when the configured location is not writable, so the null
        // check guards the second call; each call may also create the default directories.
        canWriteStorage = getSongDirectory() != null && isWritableDirectory(getSongDirectory().getAbsolutePath());
        storageReady = canWriteStorage;
    }

    /**
     * getWritableDatabase creates or upgrades the schema through DatabaseHelper; returning this
     * lets callers chain open() after the constructor.
     */
    public PlaylistDatabase open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Replaces the whole feed list in one transaction and also clears every feed entry, since
     * entries belong to the old feeds. Any exception is logged and endTransaction then rolls back,
     * leaving the previous feeds in place.
     */
    public void saveFeeds(List<FeedEntry> feeds) {
        try {
            database.beginTransaction();
            database.delete("feed", null, null);
            database.delete("feed_entry", null, null);
            // SQLite numbers named parameters by first appearance, so the bind indexes 1 to 3
            // below map to :id, :title and :uri. The feed's own index becomes _id, so ids stay
            // stable across saves.
            SQLiteStatement statement = database.compileStatement("INSERT INTO feed(_id, title, feed_uri) VALUES (:id, :title, :uri)");
            for (FeedEntry feed : feeds) {
                statement.bindLong(1, feed.getIndex());
                statement.bindString(2, feed.getTitle());
                statement.bindString(3, feed.getLink());
                statement.execute();
                // Clearing the bindings stops one feed's values from carrying over into the next
                // row.
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(logTag, "Error inserting feeds", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryFeeds() {
        return database.rawQuery("SELECT _id, title, feed_uri FROM feed", new String[]{});
    }

    /**
     * Returns null when no feed has this id; the int is concatenated straight into the SQL text.
     */
    public FeedEntry getFeed(int id) {
        Cursor cursor = database.rawQuery("SELECT _id, title, feed_uri, feed_updated FROM feed WHERE _id = " + id, new String[]{});
        FeedEntry feed = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            feed = new FeedEntry();
            feed.setIndex(cursor.getInt(cursor.getColumnIndex("_id")));
            feed.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            feed.setLink(cursor.getString(cursor.getColumnIndex("feed_uri")));
            Long updated = cursor.getLong(cursor.getColumnIndex("feed_updated"));
            if (updated != null) {
                feed.setDate(new Date(updated));
            }
        }
        cursor.close();
        return feed;
    }

    /**
     * Replaces one feed's entries and stamps feed_updated with the current time in a single
     * transaction, so on failure neither the entries nor the timestamp change.
     */
    public void saveFeedEntries(FeedEntry feed, List<SongInfo> entries) {
        try {
            database.beginTransaction();
            database.delete("feed_entry", "feed_id = :feedId", new String[]{feed.getIndex().toString()});
            SQLiteStatement statement = database.compileStatement("INSERT INTO feed_entry(feed_id, title, feed_image, term) VALUES (:feedId, :title, :image, :term)");
            for (SongInfo entry : entries) {
                statement.bindLong(1, feed.getIndex());
                statement.bindString(2, entry.getTitle());
                // A parameter left unbound is NULL; the earlier clearBindings makes sure a
                // previous entry's image cannot leak into this row.
                if (entry.getImage() != null) {
                    statement.bindString(3, entry.getImage());
                }
                statement.bindString(4, entry.getTerm());
                statement.execute();
                statement.clearBindings();
            }
            ContentValues updateValues = new ContentValues();
            // Milliseconds since the epoch; getFeed turns this back into a Date.
            updateValues.put("feed_updated", new Date().getTime());
            database.update("feed", updateValues, "_id = :feedId", new String[]{feed.getIndex().toString()});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(logTag, "Error inserting feeds", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The feed id is concatenated into the SQL; the caller must close the cursor.
     */
    public Cursor queryFeedEntries(int feedId) {
        return database.rawQuery("SELECT _id, title, term, feed_image FROM feed_entry WHERE feed_id = " + feedId, new String[]{});
    }

    /**
     * Only the default playlist drives playback. Song.position holds the row _id (see readSong),
     * and getSongPosition converts it into the zero-based index stored in settings. For example,
     * default rows with _id 5, 9 and 12 in track order and a current song with _id 9 give index 1.
     * If the current song was removed, the position is null, the old index stays, and
     * loadCurrentSong clamps it.
     */
    public void refreshPlayback(Long playlistId) {
        if (playlistId == PLAYLIST_TYPE_DEFAULT) {
            app.clearStacks();
            if (app.getCurrentSong() != null) {
                Integer position = getSongPosition(PLAYLIST_TYPE_DEFAULT, app.getCurrentSong().getPosition());
                if (position != null) {
                    settings.setCurrentSongIndex(position);
                }
            }
            loadCurrentSong();
        }
    }

    /**
     * Removes the given media supplied by IDs
     *
     * @param uri The content resolver uri for the IDs
     * @param ids definite media found in that resolver's uri
     */
    public void deletePlaylistMembers(Uri uri, List<Integer> ids) {
        // Joins the ids into a comma list, so [4, 7] becomes "4,7" for the IN clause.
        String idsWhereString = "";
        for (Integer id : ids) {
            if (idsWhereString.length() > 0) {
                idsWhereString += ",";
            }
            idsWhereString += id;
        }
        resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " in (" + idsWhereString + ")", null);
    }

    /**
     * Single-song form; it discards the count returned by removeSongsFromPlaylist.
     */
    public void removeSongFromPlaylist(Long playlistId, Integer songId) {
        List<Integer> songIds = new ArrayList<Integer>();
        songIds.add(songId);
        removeSongsFromPlaylist(playlistId, songIds);
    }

    /**
     * Ids here are song table _id values, not song_id. Returns the number of rows deleted, or -1
     * if anything throws, including refreshPlayback after a delete that already succeeded.
     */
    public int removeSongsFromPlaylist(Long playlistId, List<Integer> songIds) {
        int numRemoved;
        try {
            String idsWhereString = "";
            for (Integer id : songIds) {
                if (idsWhereString.length() > 0) {
                    idsWhereString += ",";
                }
                idsWhereString += id;
            }
            numRemoved = database.delete("song", "playlist_id = " + playlistId.toString() + " and _id in (" + idsWhereString + ")", null);
            refreshPlayback(playlistId);
        } catch (Exception e) {
            Log.e("DataHelperMusi", "Failed removing songs", e);
            numRemoved = -1;
        }
        return numRemoved;
    }

    /**
     * Walks the playlist in track order and returns the zero-based cursor position of the row
     * whose _id matches, or null when none does.
     */
    public Integer getSongPosition(Long playlistId, int songId) {
        Integer position = null;
        Cursor cursor = database.rawQuery("SELECT _id FROM song WHERE playlist_id = :playlistId  ORDER BY track_order", new String[]{playlistId.toString()});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("_id")) == songId) {
                position = cursor.getPosition();
                break;
            }
        }
        cursor.close();
        return position;
    }

    /**
     * Wraps the single song in a list so it takes the same path as a batch insert.
     */
    public void addSongToPlaylist(Long playlistId, Song song) {
        insertSongs(playlistId, Arrays.asList(song));
    }

    /**
     * Raises the stored download count by the list size before inserting, whatever happens to each
     * row. Each song gets the next track_order: with the highest order at 4, two songs get 5 and
     * 6. A row that throws is logged and skipped, but its order number is already used, so orders
     * may skip values while the sort stays correct.
     */
    public void insertSongs(Long playlistId, List<Song> songs) {
        settings.setDownloadCount(settings.getDownloadCount() + songs.size());
        Integer lastOrder = getLastTrackOrder(playlistId);
        SQLiteStatement statement = database.compileStatement("INSERT INTO song(song_id, title, artist_name, album_name, source, song_uri, bitrate, length, size, playlist_id, album_id, track_order) VALUES (:songId, :title, :artist, :album, :source, :url, :bitrate, :length, :size, :playlistId, :albumId, :trackOrder)");
        for (Song song : songs) {
            try {
                if (song.getSongId() != null) {
                    statement.bindLong(1, song.getSongId());
                }
                // The title column receives the file name; readSong later reads it back into both
                // the file name and the title.
                statement.bindString(2, song.getFileName());
                if (song.getArtist() != null) {
                    statement.bindString(3, song.getArtist());
                }
                if (song.getAlbum() != null) {
                    statement.bindString(4, song.getAlbum());
                }
                if (song.getSource() != null) {
                    // The source is stored as its key string, which readSong turns back through
                    // SearchSource.fromKey.
                    statement.bindString(5, song.getSource().key);
                }
                statement.bindString(6, song.getUrl());
                if (song.getBitrate() != null) {
                    statement.bindString(7, song.getBitrate());
                }
                if (song.getLength() != null) {
                    statement.bindString(8, song.getLength());
                }
                if (song.getSize() != null) {
                    statement.bindString(9, song.getSize());
                }
                statement.bindLong(10, playlistId);
                if (song.getAlbumId() != null) {
                    statement.bindLong(11, song.getAlbumId());
                }
                statement.bindLong(12, ++lastOrder);
                statement.execute();
                statement.clearBindings();
            } catch (Exception e) {
                Log.e(logTag, "Failed inserting into Tiny playlist", e);
            }
        }
        refreshPlayback(playlistId);
    }

    /**
     * Does nothing unless storage is ready. It fetches the chosen MediaStore audio rows by _ID and
     * passes them to insertSongsFromCursor, which builds each song's content URI from that same
     * _ID column.
     */
    public void importSongs(Long playlistId, List<Integer> mediaSelections) {
        if (storageReady) {
            String mediaSelectionString = "";
            for (Integer mediaSelection : mediaSelections) {
                if (mediaSelectionString.length() > 0) {
                    mediaSelectionString += ", ";
                }
                mediaSelectionString += mediaSelection;
            }
            Cursor mediaCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST}, MediaStore.Audio.Media._ID + " in (" + mediaSelectionString + ")", null, null);
            insertSongsFromCursor(playlistId, mediaCursor, MediaStore.Audio.Media._ID);
            mediaCursor.close();
        }
    }

    /**
     * The cursor must hold the MediaStore _ID, TITLE, ARTIST, DURATION and ALBUM_ID columns plus
     * songIdField, which supplies the id for the stored content URI. The caller keeps ownership of
     * the cursor and closes it. refreshPlayback runs even when storage is not ready and nothing
     * was inserted.
     */
    public void insertSongsFromCursor(Long playlistId, Cursor songCursor, String songIdField) {

        if (storageReady) {
            Integer trackOrder = getLastTrackOrder(playlistId);
            SQLiteStatement statement = database.compileStatement("INSERT INTO song(song_id, title, song_uri, artist_name, length, playlist_id, album_id, track_order) VALUES (:songId, :title, :uri, :artist, :length, :playlistId, :albumId, :trackOrder)");
            List<String> songFiles = new ArrayList<String>();
            // Rewinds to the first row itself, so any position the caller left the cursor at is
            // ignored.
            songCursor.moveToFirst();
            while (!songCursor.isAfterLast()) {
                // The song URI is the external audio content URI with the id appended, e.g. id 42
                // becomes that URI followed by "/42".
                String songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songCursor.getInt(songCursor.getColumnIndex(songIdField))).toString();
                songFiles.add(songUri);
                statement.bindLong(1, songCursor.getInt(songCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID)));
                statement.bindString(2, songCursor.getString(songCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE)));
                statement.bindString(3, songUri);
                statement.bindString(4, songCursor.getString(songCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST)));
                // The length column is text, the same kind of value insertSongs stores from
                // Song.getLength.
                statement.bindString(5, DurationFormat.formatDuration(songCursor.getLong(songCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION))));
                statement.bindLong(6, playlistId);
                // A NULL album id stays unbound and is written as NULL, because clearBindings ran
                // after the previous row.
                if (!songCursor.isNull(songCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID))) {
                    statement.bindLong(7, songCursor.getInt(songCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID)));
                }
                statement.bindLong(8, ++trackOrder);
                statement.execute();
                statement.clearBindings();
                songCursor.moveToNext();
            }
        }
        refreshPlayback(playlistId);
    }

    /**
     * Starts a new thread per call and never joins it; reconcileDownloads catches and logs its own
     * failures, so nothing is reported back to the caller.
     */
    public void reconcileDownloadsAsync() {
        (new Thread(new Runnable() {
            public void run() {
                reconcileDownloads();
            }
        })).start();
    }

    /**
     * Returns the absolute paths of files in the download folder that are not members of the
     * download MediaStore playlist, matched by the member's DATA path. For example, disk files
     * a.mp3 and b.mp3 with only a.mp3 in the playlist give {b.mp3}. Any failure or a missing
     * folder yields an empty set.
     */
    public Set<String> findOrphanedDownloads() {
        Set<String> orphanedFiles = new HashSet<String>();
        try {
            File downloadDir = getSongDirectory();
            if (downloadDir != null && downloadDir.exists() && downloadDir.isDirectory()) {
                // This may create the playlist if it is missing. When storage is not ready the id
                // is null, unboxing it for getContentUri below throws, and the catch returns an
                // empty set.
                Integer downloadPlaylistId = getDownloadPlaylistId();
                Set<String> diskFiles = new HashSet<String>();
                // listFiles also returns subdirectories, which then count as disk entries.
                for (File file : downloadDir.listFiles()) {
                    diskFiles.add(file.getAbsolutePath());
                }
                Cursor downloadsCursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", downloadPlaylistId),
                        new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.DATA},
                        null, null, null);
                Map<String, Integer> playlistFiles = new HashMap<String, Integer>();
                if (downloadsCursor != null) {
                    downloadsCursor.moveToFirst();
                    while (!downloadsCursor.isAfterLast()) {
                        String mediaPath = downloadsCursor.getString(downloadsCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        int mediaId = downloadsCursor.getInt(downloadsCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                        playlistFiles.put(mediaPath, mediaId);
                        downloadsCursor.moveToNext();
                    }
                    downloadsCursor.close();
                }
                orphanedFiles.addAll(diskFiles);
                // Set difference: everything on disk minus every path already in the playlist.
                orphanedFiles.removeAll(playlistFiles.keySet());
            }
        } catch (Exception e) {
            Log.e(logTag, "Failed to reconcile download playlist", e);
        }
        return orphanedFiles;
    }

    /**
     * Reconciles downloads found on disk with entries in its companion playlist
     */
    private void reconcileDownloads() {
        try {
            Set<String> orphanedFiles = findOrphanedDownloads();
            if (orphanedFiles.size() > 0) {
                String orphanedFilesString = "";
                for (String f : orphanedFiles) {
                    if (orphanedFilesString.length() > 0) {
                        orphanedFilesString += ",";
                    }
                    orphanedFilesString += "'" + f.replace("'", "''") + "'";
                }
                Cursor inOrphans = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                        MediaStore.Audio.Media.DATA + " in (" + orphanedFilesString + ")", null, null);
                if (inOrphans != null) {
                    inOrphans.moveToFirst();
                    List<Integer> mediaIds = new ArrayList<Integer>();
                    while (!inOrphans.isAfterLast()) {
                        mediaIds.add(inOrphans.getInt(inOrphans.getColumnIndex(MediaStore.Audio.Media._ID)));
                        inOrphans.moveToNext();
                    }
                    inOrphans.close();
                    if (mediaIds.size() > 0) {
                        // The playlist id is looked up again here; a null id would fail on
                        // unboxing and be caught below.
                        addSongsToMediaPlaylist(getDownloadPlaylistId(), mediaIds);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Failed to reconcile download playlist", e);
        }
    }

    /**
     * Builds the playlist's URI by appending its id to the external playlists URI, then
     * bulk-inserts the members; nothing happens when storage is not ready.
     */
    public void addSongsToMediaPlaylist(Integer playlistId, List<Integer> mediaIds) {
        if (storageReady) {
            Uri mediaUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
            bulkInsertPlaylistMembers(mediaUri, mediaIds);
        }
    }

    /**
     * PLAY_ORDER counts from 0 within this batch and does not continue after existing members: ids
     * [15, 8] become (order 0, id 15) and (order 1, id 8).
     */
    public void bulkInsertPlaylistMembers(Uri playlistMediaUri, List<Integer> mediaIds) {
        List<ContentValues> entries = new ArrayList<ContentValues>();
        for (int i = 0; i < mediaIds.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mediaIds.get(i));
            entries.add(values);
        }
        resolver.bulkInsert(playlistMediaUri, entries.toArray(new ContentValues[]{}));
    }

    /**
     * Returns -1 when storage is not ready; otherwise it inserts the playlist and queries the
     * returned URI to read its new _id.
     */
    public Integer createPlaylist(String name) {
        Integer playlistId = -1;
        if (storageReady) {
            ContentValues playlistValues = new ContentValues(1);
            playlistValues.put(MediaStore.Audio.Playlists.NAME, name);
            Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
            Cursor playlistCursor = resolver.query(playlistUri, new String[]{"_id"}, null, null, null);
            playlistCursor.moveToFirst();
            playlistId = playlistCursor.getInt(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            playlistCursor.close();
        }
        return playlistId;
    }

    /**
     * Reads only the first row of a descending sort, i.e. the highest track_order, or 0 for an
     * empty playlist, so the first inserted song gets order 1.
     */
    public Integer getLastTrackOrder(Long playlistId) {
        Integer trackOrder = 0;
        Cursor maxOrderCursor = database.rawQuery("SELECT track_order FROM song WHERE playlist_id = :playlistId ORDER BY track_order DESC", new String[]{playlistId.toString()});
        if (maxOrderCursor.getCount() > 0) {
            maxOrderCursor.moveToFirst();
            trackOrder = maxOrderCursor.getInt(maxOrderCursor.getColumnIndex("track_order"));
        }
        maxOrderCursor.close();
        return trackOrder;
    }

    /**
     * querySong has already moved to the first row, so isAfterLast is true only when no row
     * matched.
     */
    public boolean containsSong(Long playlistId, int songId) {
        Cursor cursor = querySong(playlistId, songId);
        Boolean hasSong = cursor != null && !cursor.isAfterLast();
        if (cursor != null) {
            cursor.close();
        }
        return hasSong;
    }

    /**
     * Looks up by row _id in any playlist and returns null when the row does not exist.
     */
    public Song getSong(Integer id) {
        Song song = null;
        Cursor cursor = database.rawQuery("select * from song where _id = :songId", new String[]{id.toString()});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            song = readSong(cursor);
        }
        cursor.close();
        return song;
    }

    /**
     * Finds the MediaStore playlist by its fixed name or creates it when absent, returning its
     * _id. The result is null when storage is not ready or any call fails, after the error is
     * logged. The :playlistName parameter is bound from the selection arguments.
     */
    public Integer getDownloadPlaylistId() {
        Integer playlistId = null;
        if (storageReady) {
            Cursor existingCursor = null;
            Cursor downloadPlaylist = null;
            try {
                downloadPlaylist = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = :playlistName", new String[]{"TinyTunes Downloads"}, null);
                if (downloadPlaylist != null && downloadPlaylist.getCount() > 0) {
                    downloadPlaylist.moveToFirst();
                    playlistId = downloadPlaylist.getInt(downloadPlaylist.getColumnIndex(MediaStore.Audio.Playlists._ID));
                } else {
                    ContentValues playlistValues = new ContentValues(1);
                    playlistValues.put(MediaStore.Audio.Playlists.NAME, "TinyTunes Downloads");
                    Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
                    // A null projection returns every column, which includes the _ID read next.
                    existingCursor = resolver.query(playlistUri, null, null, null, null);
                    existingCursor.moveToFirst();
                    playlistId = existingCursor.getInt(existingCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    existingCursor.close();
                }
                downloadPlaylist.close();
            } catch (Exception e) {
                Log.e(logTag, "Error accessing playlists", e);
            } finally {
                if (downloadPlaylist != null) {
                    downloadPlaylist.close();
                }
                if (existingCursor != null) {
                    existingCursor.close();
                }
            }
        }
        return playlistId;
    }

    /**
     * Returns a cursor already moved to its first row, after the last row when nothing matched;
     * the caller must close it.
     */
    public Cursor querySong(Long playlistId, Integer songId) {
        Cursor cursor = database.rawQuery("select * from song where playlist_id = :playlistId  and _id = :songId", new String[]{playlistId.toString(), songId.toString()});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * A null playlist id binds an empty string instead of failing on toString; the cursor comes
     * back positioned at the first row in track order.
     */
    public Cursor querySongs(Long playlistId) {
        String playlistIdStr = "";
        if (playlistId != null) {
            playlistIdStr = playlistId.toString();
        }
        Cursor cursor = database.rawQuery("select * from song where playlist_id = :playlistId  order by track_order", new String[]{playlistIdStr});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Uses canWriteStorage, not storageReady, and returns null when storage is not writable;
     * results are sorted by playlist name.
     */
    public Cursor queryPlaylists() {
        return canWriteStorage ? resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Playlists.NAME) : null;
    }

    /**
     * The files' paths must be read from MediaStore before their rows are deleted, so each file is
     * removed from disk first and the media rows afterwards. A file that fails to delete is logged
     * and the loop continues.
     */
    public void deleteMediaFiles(List<Integer> mediaIds) {
        if (storageReady) {
            String whereIdIn = "";
            for (Integer id : mediaIds) {
                if (whereIdIn.length() > 0) {
                    whereIdIn += ",";
                }
                whereIdIn += id;
            }
            whereIdIn = MediaStore.Audio.Media._ID + " in (" + whereIdIn + ")";
            Cursor uriCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA}, whereIdIn, null, null);
            uriCursor.moveToFirst();
            while (!uriCursor.isAfterLast()) {
                String oldPath = uriCursor.getString(uriCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                try {
                    File file = new File(oldPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Could not delete file at: " + oldPath, e);
                }
                uriCursor.moveToNext();
            }
            uriCursor.close();
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, whereIdIn, null);
        }
    }

    /**
     * Takes a primitive long, so no null id can reach the URI builder here.
     */
    public void deletePlaylist(long id) {
        if (storageReady) {
            resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), null, null);
        }
    }

    /**
     * execSQL binds the id to the :playlistId parameter; refreshPlayback then resets playback when
     * the default playlist was cleared.
     */
    public void clearPlaylist(Long playlistId) {
        database.execSQL("DELETE FROM song WHERE playlist_id = :playlistId", new String[]{playlistId.toString()});
        refreshPlayback(playlistId);
    }

    /**
     * fromId and toId are row _id values. Moving up, for example source order 5 to target order 2,
     * adds 1 to orders 2 to 4 and then sets the source to 2. Moving down, source 2 to target 4,
     * subtracts 1 from orders 3 and 4 and sets the source to 4. Any exception propagates and the
     * transaction rolls back in finally.
     */
    public void movePlaylistSong(Long playlistId, int fromId, int toId) {
        try {
            database.beginTransaction();
            Cursor sourceCursor = querySong(playlistId, fromId);
            Cursor targetCursor = querySong(playlistId, toId);
            Integer targetTrackOrder = targetCursor.getInt(targetCursor.getColumnIndex("track_order"));
            Integer sourceTrackOrder = sourceCursor.getInt(sourceCursor.getColumnIndex("track_order"));
            String whereRange = "track_order >= " + targetTrackOrder + " AND track_order < " + sourceTrackOrder;
            String trackAdjustment = " + 1 ";
            if (targetTrackOrder > sourceTrackOrder) {
                whereRange = "track_order <= " + targetTrackOrder + " AND track_order > " + sourceTrackOrder;
                trackAdjustment = " - 1 ";
            }
            database.execSQL("UPDATE song SET track_order = track_order" + trackAdjustment
                    + " WHERE playlist_id = " + playlistId + " AND " + whereRange);
            database.execSQL("UPDATE song SET track_order = " + targetTrackOrder + " WHERE _id = " + fromId + " AND playlist_id = " + playlistId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Passes the default playlist's row count to app.setSelectedIndex, resets an out-of-range
     * stored index to 0 (three songs and index 5 gives 0), and publishes the song at that index,
     * or null when the playlist is empty.
     */
    public void loadCurrentSong() {
        Song currentSong = null;
        Cursor cursor = querySongs(PLAYLIST_TYPE_DEFAULT);
        app.setSelectedIndex(cursor.getCount());
        if (cursor.getCount() > 0) {
            if (settings.getCurrentSongIndex() > cursor.getCount() - 1 || settings.getCurrentSongIndex() < 0) {
                settings.setCurrentSongIndex(0);
            }
            cursor.moveToPosition(settings.getCurrentSongIndex());
            currentSong = readSong(cursor);
        }
        cursor.close();
        app.setCurrentSong(currentSong);
    }

    /**
     * position receives the row _id, which refreshPlayback and getSongPosition depend on; the
     * title column fills both the file name and the title.
     */
    public Song readSong(Cursor cursor) {
        Song song = new Song();
        song.setPosition(cursor.getInt(cursor.getColumnIndex("_id")));
        song.setSongId(cursor.getInt(cursor.getColumnIndex("song_id")));
        song.setAlbumId(cursor.getInt(cursor.getColumnIndex("album_id")));
        song.setSource(SearchSource.fromKey(cursor.getString(cursor.getColumnIndex("source"))));
        song.setFileName(cursor.getString(cursor.getColumnIndex("title")));
        song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        song.setArtist(cursor.getString(cursor.getColumnIndex("artist_name")));
        song.setAlbum(cursor.getString(cursor.getColumnIndex("album_name")));
        song.setUrl(cursor.getString(cursor.getColumnIndex("song_uri")));
        song.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
        song.setSize(cursor.getString(cursor.getColumnIndex("size")));
        song.setLength(cursor.getString(cursor.getColumnIndex("length")));
        return song;
    }

    /**
     * These values are stored as playlist_id; in this class only PLAYLIST_TYPE_DEFAULT changes
     * playback.
     */
    public static final Long PLAYLIST_TYPE_FEED = 2L;
    public static final Long PLAYLIST_TYPE_CUSTOM = 3L;
    public static final Long PLAYLIST_TYPE_DEFAULT = 1L;


    /**
     * mkdir creates a single level, so the base directory is made before the default song
     * directory. The result is true only if the default directory exists afterwards, and errors
     * are logged.
     */
    private boolean ensureSongDirectories() {
        boolean success = false;
        try {
            File baseDir = new File(AppSettings.baseDir);
            if (!baseDir.exists()) {
                baseDir.mkdir();
            }
            File defaultSongDir = new File(AppSettings.defaultSongDir);
            if (!defaultSongDir.exists()) {
                defaultSongDir.mkdir();
            }
            if (defaultSongDir != null && defaultSongDir.exists()) {
                success = true;
            }
        } catch (Exception e) {
            Log.e(logTag, "Error creating default song directory", e);
        }
        return success;
    }

    /**
     * Returns false for a null path and for a path that is missing or not writable.
     */
    public boolean isWritableDirectory(String path) {
        boolean writable = false;
        if (path != null) {
            File directory = new File(path);
            if (directory != null) {
                if (directory.exists() && directory.canWrite()) {
                    writable = true;
                }
            }
        }
        return writable;
    }

    /**
     * Starts from the sanitized stored file name plus ".mp3" and, while that file exists, tries
     * "_1" up to "_99": if Song.mp3 exists, Song_1.mp3 is returned. After 99 attempts the last
     * candidate is returned even if it exists. Returns null without a writable directory or a
     * matching song row.
     */
    public String buildSongPath(int songId) {
        String songPath = null;
        File songFile;
        File songDir = getSongDirectory();
        if (songDir != null) {
            Song song = getSong(songId);
            if (song != null) {
                String path = songDir.getPath() + "/" + sanitizeFileName(song.getFileName());
                songFile = new File(path + ".mp3");
                int x = 1;
                // brute force to find a non-existent name
                while (songFile.exists() && x < 100) {
                    songFile = new File(path + "_" + x + ".mp3");
                    x++;
                }
                songPath = songFile.getAbsolutePath();
            }
        }
        return songPath;
    }

    /**
     * Adds ".incomplete" to the free .mp3 path from buildSongPath. If that file already exists it
     * is returned as is, so an unfinished download for the same name is picked up again rather
     * than recreated. Returns null when no path can be built or the file cannot be created.
     */
    public File createIncompleteFile(int songId) {
        File incompleteFile = null;
        if (getSongDirectory() != null) {
            String path = buildSongPath(songId);
            if (path != null) {
                path += ".incomplete";
                File file = new File(path);
                if (file.exists()) {
                    incompleteFile = file;
                } else {
                    try {
                        file.createNewFile();
                        incompleteFile = file;
                    } catch (IOException e) {
                        Log.e(logTag, "Unable to create song file: " + path, e);
                    }
                }
            }
        }
        return incompleteFile;
    }

    /**
     * When the setting equals the default location, the value is saved again and the default
     * directories are created; the File is returned only if the location is writable, otherwise
     * null.
     */
    public File getSongDirectory() {
        String location = settings.getSongDownloadDirectory();
        if (AppSettings.defaultSongDir.equals(location)) {
            settings.setSongDownloadDirectory(settings.getSongDownloadDirectory());
            ensureSongDirectories();
        }
        return isWritableDirectory(location) ? new File(location) : null;
    }

    /**
     * Strips | \ ? * < " : > + [ ] / and ' from the name, so "AC/DC: Live?" becomes "ACDC Live"; a
     * null name throws.
     */
    private String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\|\\\\?\\*<\":>\\+\\[\\]/']", "");
    }

    /**
     * Fixed at construction; see the constructor.
     */
    public Boolean getStorageReady() {
        return storageReady;
    }

    /**
     * Fixed at construction and used by queryPlaylists.
     */
    public Boolean getCanWriteStorage() {
        return canWriteStorage;
    }

    /**
     * Opens the app's database at schema version 3; SQLiteOpenHelper calls onCreate for a new file
     * and onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "tinytunes", null, 3);
        }

        /**
         * The create statements already include feed_image and album_id, so a fresh install at
         * version 3 never runs the ALTER statements in onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists playlist (_id integer primary key autoincrement, name text not null, type integer not null);");
            db.execSQL(" create table if not exists song (_id integer primary key autoincrement, add_date timestamp default CURRENT_TIMESTAMP, source text, title text not null, song_id integer, album_id integer, song_uri text not null, bitrate text, length text, size text, playlist_id integer, song_name text, artist_name text, album_name text, genre text, year text, track_number text, cover_art_filename text, track_order integer not null default 0);");
            db.execSQL("create table if not exists feed (_id integer primary key autoincrement, title text not null, feed_uri text not null, feed_updated int);");
            db.execSQL("create table if not exists feed_entry (_id integer primary key autoincrement, feed_id integer not null, title text not null, feed_image text, term text not null);");

        }

        /**
         * The steps are cumulative: a version 1 database gains both columns, and a version 2
         * database gains only song.album_id.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE feed_entry ADD COLUMN feed_image text");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE song ADD COLUMN album_id integer");
            }
        }
    }

}
