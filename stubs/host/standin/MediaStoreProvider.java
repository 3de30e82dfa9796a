/*
 * Stand-in for the device's media store (host, not app; Robolectric has none), registered by the
 * tests and the start under authority "media". It keeps the songs, albums, artists, genres and
 * playlists on SQLite, answers the MediaStore URIs and columns that the app queries, inserts,
 * updates and deletes, and passes the app's selection and arguments through to SQLite. It starts
 * with four songs whose files exist: two albums, two artists, two genres, two folders, one playlist.
 * It also stands in for the device's media scanner, which adds scanned files to it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only the columns declared in these tables and views exist; a projection, selection or
        // sort that names any other MediaStore column makes SQLite throw, where a device would
        // answer it.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, is_music INTEGER DEFAULT 1, date_added INTEGER, date_modified INTEGER, mime_type TEXT, is_ringtone INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs FROM audio WHERE is_music = 1 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio WHERE is_music = 1 GROUP BY artist_id");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_map (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE VIEW genre_members AS SELECT a.*, a._id AS audio_id, m.genre_id FROM genre_map m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m._id, m.audio_id, m.playlist_id, m.play_order, a.title, a.artist, a.artist_id, a.album, a.album_id, a.duration, a._data, a._display_name, a.is_music, a.date_modified FROM playlist_map m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN DELETE FROM playlist_map WHERE audio_id = old._id; DELETE FROM genre_map WHERE audio_id = old._id; END");
        db.execSQL("CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN DELETE FROM playlist_map WHERE playlist_id = old._id; END");
        seed();
        return true;
    }

    private void seed() {
        long now = System.currentTimeMillis() / 1000;
        long jazz = insertRow("genres", values("name", "Jazz"));
        long rock = insertRow("genres", values("name", "Rock"));
        long[] ids = {
                song("Jazz", "Blue Train", "Anna", 1, "Night Drive", 10, 185000, now - 3600, jazz),
                song("Jazz", "Red Sky", "Anna", 1, "Night Drive", 10, 201000, now - 7200, jazz),
                song("Rock", "Green Fields", "Ben", 2, "Open Road", 11, 240000, now - 90 * 86400, rock),
                song("Rock", "Yellow Sun", "Ben", 2, "Open Road", 11, 199000, now - 120 * 86400, rock)};
        long favourites = insertRow("playlists", values("name", "Favourites"));
        insertRow("playlist_map", values("playlist_id", favourites, "audio_id", ids[0], "play_order", 0));
        insertRow("playlist_map", values("playlist_id", favourites, "audio_id", ids[2], "play_order", 1));
    }

    private long song(String folder, String title, String artist, long artistId, String album, long albumId, int duration, long added, long genre) {
        // The seeded files hold only their title's bytes, not audio, so they exist on storage but
        // do not play.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + folder + "/" + title + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(title.getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long id = insertRow("audio", values("_data", file.getPath(), "_display_name", file.getName(), "title", title, "artist", artist, "artist_id", artistId,
                "album", album, "album_id", albumId, "duration", duration, "date_added", added, "date_modified", added, "mime_type", "audio/mpeg"));
        insertRow("genre_map", values("genre_id", genre, "audio_id", id));
        return id;
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private long insertRow(String table, ContentValues values) {
        return db.insertOrThrow(table, null, values);
    }

    /** The table a URI reads, and the condition that its path adds. */
    private static final class Target {
        String table;
        String where;
        String[] args = new String[0];
        String ownerColumn;
        String ownerId;

        String where(String selection) {
            if (selection == null || selection.trim().isEmpty()) {
                return where;
            }
            return where == null ? selection : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            if (selectionArgs == null) {
                return args;
            }
            String[] all = new String[args.length + selectionArgs.length];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    private static Target target(Uri uri, boolean writing) {
        List<String> path = uri.getPathSegments();
        Target target = new Target();
        // Only external audio URIs are served, and anything else throws. For example,
        // …/external/audio/playlists/3/members reads playlist_members with "playlist_id = ?" and
        // the argument 3, while the same URI used for a write goes to playlist_map.
        if (path.size() < 3 || !path.get(1).equals("audio")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String kind = path.get(2);
        String id = path.size() > 3 ? path.get(3) : null;
        if (path.size() == 5 && path.get(4).equals("members")) {
            boolean playlist = kind.equals("playlists");
            target.table = writing ? (playlist ? "playlist_map" : "genre_map") : (playlist ? "playlist_members" : "genre_members");
            target.ownerColumn = playlist ? "playlist_id" : "genre_id";
            target.ownerId = id;
            target.where = target.ownerColumn + " = ?";
            target.args = new String[]{id};
            return target;
        }
        switch (kind) {
            case "media": target.table = "audio"; break;
            case "albums": target.table = "albums"; break;
            case "artists": target.table = "artists"; break;
            case "genres": target.table = "genres"; break;
            case "playlists": target.table = "playlists"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id != null) {
            target.where = "_id = ?";
            target.args = new String[]{id};
        }
        return target;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri, false);
        Cursor cursor = db.query(target.table, projection, target.where(selection), target.args(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // As on the device, inserting into one playlist adds a member to it.
        List<String> path = uri.getPathSegments();
        Target target = target(path.size() == 4 && path.get(2).equals("playlists") ? Uri.withAppendedPath(uri, "members") : uri, true);
        ContentValues row = new ContentValues(values);
        if (target.ownerColumn != null) {
            row.put(target.ownerColumn, target.ownerId);
        }
        if (target.table.equals("playlists") || target.table.equals("audio")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        if (target.table.equals("audio")) {
            row.put("date_modified", System.currentTimeMillis() / 1000);
        }
        long id = db.insertOrThrow(target.table, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri, true);
        int count = db.update(target.table, values, target.where(selection), target.args(selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri, true);
        int count = db.delete(target.table, target.where(selection), target.args(selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The device's media scanner: a scanned audio file joins the media store, titled by its file
     * name, in an album named by its folder, with the length its WAV header gives.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        long now = System.currentTimeMillis() / 1000;
        long id;
        try (Cursor known = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[]{file.getPath()})) {
            // A file that is already known keeps its row. A new file takes its title from its
            // name, its album from its folder and "<unknown>" as artist, and is always typed
            // audio/mpeg whatever its format, where a device's scanner reads the file's own tags
            // and type.
            id = known.moveToFirst() ? known.getLong(0) : insertRow("audio", values("_data", file.getPath(), "_display_name", file.getName(), "title", name,
                    "artist", "<unknown>", "artist_id", nextId("artist_id", "artist", "<unknown>"), "album", file.getParentFile().getName(),
                    "album_id", nextId("album_id", "album", file.getParentFile().getName()), "duration", wavLength(file), "date_added", now, "date_modified", now,
                    "mime_type", "audio/mpeg"));
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        return out;
    }

    /** The id that a row with this value already has, or the next free one. */
    private long nextId(String idColumn, String column, String value) {
        try (Cursor c = db.rawQuery("SELECT COALESCE((SELECT " + idColumn + " FROM audio WHERE " + column + " = ?), (SELECT COALESCE(MAX(" + idColumn + "), 0) + 1 FROM audio))", new String[]{value})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static long wavLength(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[32];
            in.readFully(header);
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            // The length is read only from a WAV header: bytes 28 to 31 hold the byte rate, and
            // the audio is taken to start at byte 44. A file of 1,764,044 bytes at 176,400 bytes/s
            // therefore gives 10,000 ms, while any other file, or one shorter than 32 bytes, gets
            // 0.
            return new String(header, 0, 4, "US-ASCII").equals("RIFF") && byteRate > 0 ? (file.length() - 44) * 1000 / byteRate : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null type here, while a device's media store reports a MIME type for
        // its URIs.
        return null;
    }
}
