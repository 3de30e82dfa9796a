/*
 * Static helpers around Android's MediaStore audio tables, plus a few pure helpers for touch
 * hit-testing, duration text, title filtering and id extraction. The MediaStore helpers cover
 * playlists, ringtones, song deletion, album art, file paths and row counts. Most of them call the
 * ContentResolver directly with raw column names such as "name", "audio_id", "play_order", "_data"
 * and "_id" on the "external" volume. setAsRingtone chains getFilePath and findSongIdByPath to
 * choose between inserting and updating a media row, and countSongs reuses buildRecentSelection.
 * The class holds no state, and a Context is passed into each call.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velsavia.freemusidownapp.MusiAppPlayer.helper.StoragePermission;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MusicUtils {
    /**
     * bounds are inclusive on all four sides; adding 0.5 before the int cast rounds non-negative
     * translations to the nearest pixel
     */
    public static boolean isTouchInsideView(View view, int x, int y) {
        // getLeft and the other edges are layout positions in the parent, so x and y must be in
        // the parent's coordinates. The translation is added to test where the view is actually
        // drawn. For example, a translation of 2.6 gives 3 and 2.4 gives 2, but -2.6 gives (int)
        // -2.1, which is -2.
        int offsetX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        int offsetY = (int) (ViewCompat.getTranslationY(view) + 0.5f);
        if (x < view.getLeft() + offsetX || x > view.getRight() + offsetX || y < view.getTop() + offsetY || y > view.getBottom() + offsetY) {
            return false;
        }
        return true;
    }

    public static String formatDuration(long millis) {
        // Worked example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, and the result is
        // "1:2:05". 185,000 ms gives "3:05". Any leftover under one second is dropped, so 59,999
        // ms gives "0:59".
        int hours = (int) (millis / 3600000);
        int minutes = (int) ((millis % 3600000) / 60000);
        int seconds = (int) (((millis % 3600000) % 60000) / 1000);
        String text = "";
        if (hours > 0) {
            text = hours + ":";
        }
        // Minutes are never zero-padded, and the hours part appears only when there is at least
        // one full hour.
        text = text + minutes + ":";
        
        // Only seconds are padded to two digits.
        text = seconds < 10 ? text + "0" + seconds : text + seconds;

        return text;
    }

    public static void createPlaylist(Context context, String name) {
        // The playlist row is inserted only while storage permission is held; otherwise only a
        // toast is shown. The insert result is discarded, and the name is not checked for
        // duplicates.
        if (StoragePermission.isGranted(context)) {
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("name", name);
            contentResolver.insert(uri, contentValues);
            return;
        }

        Toast.makeText(context, context.getString(R.string.allow_storage_explain), Toast.LENGTH_SHORT).show();
    }

    public static void addToPlaylist(Context context, long songId, long playlistId) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{"count(*)"};
        Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Projecting "count(*)" returns a single row whose first column is the playlist's member
        // count.
        Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
        cursor.moveToFirst();
        int memberCount = cursor.getInt(0);
        cursor.close();
        ContentValues contentValues = new ContentValues();
        // append after the songs already in the playlist
        contentValues.put("play_order", (long) memberCount);
        contentValues.put("audio_id", songId);
        contentResolver.insert(contentUri, contentValues);
    }

    public static void removeFromPlaylist(Context context, long songId, long playlistId) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{"count(*)"};
        Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
        cursor.moveToFirst();
        cursor.close();
        // The selection removes every membership row for this audio id, so a song added twice is
        // removed completely. The count queried above is never read.
        contentResolver.delete(contentUri, "audio_id = " + songId, null);
    }

    public static void renamePlaylist(Context context, String name, long playlistId) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("name", name);
        // Matches the playlist by _id. An id that does not exist updates zero rows without raising
        // an error.
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues, "_id=" + playlistId, null);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        // The row is addressed by appending the id to the playlists URI, so no selection is
        // needed.
        Uri playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
        context.getContentResolver().delete(playlistUri, null, null);
    }

    public static void setAsRingtone(Context context, Song song) {
        // Below Android M, no runtime check is made. From M onward, Settings.System.canWrite must
        // be true; otherwise the branch below opens the system screen for that grant, and this
        // call sets no ringtone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
            // The path comes from the song's MediaStore _data column. getFilePath returns "" when
            // no row exists.
            File file = new File(getFilePath(context, songUri));
            Log.d("MusiUtils", "MusiSong uri: " + songUri);
            Log.d("MusiUtils", "MusiSong path: " + file);
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", file.getAbsolutePath());
            contentValues.put("title", song.getTitle());
            contentValues.put("mime_type", "audio/*");
            contentValues.put("is_ringtone", true);
            // The path lookup chooses the next branch. With no media row for this path, a new row
            // is inserted on the volume that getContentUriForPath picks from the path. Otherwise
            // the existing row is updated, and its content URI is rebuilt from the found id.
            String existingId = findSongIdByPath(context, file.getAbsolutePath());
            Uri ringtoneUri;
            if (existingId == null || existingId.equals("")) {
                ringtoneUri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), contentValues);
                Log.d("MusiUtils", "Insert new uri");
            } else {
                context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, "_id = ?", new String[]{existingId});
                ringtoneUri = Uri.parse(String.format("content://media/external/audio/media/%1$s", existingId));
                Log.d("MusiUtils", "Update old uri");
            }
            Log.d("MusiUtils", "New uri: " + ringtoneUri);
            // The application context is passed, so the default ringtone is written with the app's
            // context whatever kind of Context the caller supplied.
            RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(context, context.getString(R.string.set) + " " + song.getTitle() + " " + context.getString(R.string.as_your_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // needed when the context is not an activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void deleteSong(Context context, long songId) {
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        // The path is read before the MediaStore row is deleted, because it comes from that row. A
        // failed file delete is only logged and never thrown to the caller.
        String filePath = getFilePath(context, songUri);
        context.getContentResolver().delete(songUri, null, null);
        try {
            if (!new File(filePath).delete()) {
                Log.e("MusiUtils", "Failed to delete file " + filePath);
            }
        } catch (SecurityException e) {
            Log.e("MusiUtils", e.toString());
        }
    }

    /**
     * returns null when the album has no art, when albumId is null or on any error
     */
    public static Bitmap loadAlbumArt(Context context, Long albumId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            // Each album's art is read through the albumart content URI with the album id
            // appended. It is decoded at full size with default options, so no downsampling is
            // done.
            ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId), "r");
            if (fileDescriptor != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                fileDescriptor.close();
            }
        } catch (Exception e) {
            Log.e("MusiUtils", e.toString());
        }
        return bitmap;
    }

    /**
     * returns null when albumId is null
     */
    public static Uri getAlbumArtUri(Long albumId) {
        Uri uri = null;
        try {
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        } catch (Exception e) {
            Log.e("MusiUtils", e.toString());
        }
        return uri;
    }

    public static String getFilePath(Context context, Uri uri) {
        String[] projection = new String[]{"_data"};
        // loadInBackground runs the query synchronously on the calling thread.
        // getColumnIndexOrThrow throws if the cursor has no _data column.
        Cursor cursor = new CursorLoader(context, uri, projection, null, null, null).loadInBackground();
        int dataColumn = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        // The result is the first row's _data, or "" when the URI matches no row.
        String path = cursor.getCount() >= 1 ? cursor.getString(dataColumn) : "";
        cursor.close();
        return path;
    }

    private static String findSongIdByPath(Context context, String path) {
        if (path != null) {
            try {
                String[] projection = new String[]{"_id"};

                // The query is an exact match on _data passed as a bound argument. The id of the
                // first matching row is returned, and any exception is printed, after which null
                // is returned.
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "_data = ?", new String[]{path}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                    return id;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return null;
    }

    /**
     * case-insensitive substring match on title; an empty query keeps every song; the input list is
     * not changed
     */
    public static ArrayList<Song> filterSongs(ArrayList<Song> songs, String query) {
        String lowerQuery = query.toLowerCase();
        ArrayList<Song> matches = new ArrayList<>();
        Iterator<Song> it = songs.iterator();
        while (it.hasNext()) {
            Song song = it.next();
            // For example, the query "Love" matches "Lovely Day" and "Glove" but not "Lvoe".
            if (song.getTitle().toLowerCase().contains(lowerQuery)) {
                matches.add(song);
            }
        }
        return matches;
    }

    public static long[] getSongIds(ArrayList<Song> songs) {
        // The ids are returned in list order, one per song. An empty list gives an empty array.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    // music added within the last 28 days (2419200 seconds)
    public static StringBuilder buildRecentSelection() {
        // date_added is in seconds, hence currentTimeMillis() / 1000. The selection also drops
        // non-music entries and empty titles. It is returned as a StringBuilder so callers can
        // append more conditions.
        return new StringBuilder().append("is_music=1").append(" AND title != ''").append(" AND date_added>").append((System.currentTimeMillis() / 1000) - 2419200L);
    }

    public static int countPlaylistMembers(Context context, long playlistId) {
        // The count is the number of rows that the member query returns, and a null cursor counts
        // as 0.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), new String[]{"title"}, null, null, null);
        int size = 0;
        if (cursor == null) {
            size = 0;
        } else {
            size = cursor.getCount();
            cursor.close();
        }
        return size;
    }

    public static int countSongs(Context context) {
        StringBuilder selection = buildRecentSelection();
        // Counts only the recent songs defined by buildRecentSelection, not the whole library. The
        // sort order does not change the count.
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, selection.toString(), null, "date_added DESC");
        int size = 0;
        if (query == null) {
            size = 0;
        } else {
            size = query.getCount();
            query.close();
        }
        return size;
    }
    
    public static int countGenreMembers(Context context, long genreId) {
        // The count is the number of member rows for this genre id, and a null cursor gives 0.
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), new String[]{"_display_name"}, null, null, null);
        int size = 0;
        if (query == null) {
            size = 0;
        } else {
            size = query.getCount();
            query.close();
        }
        return size;
    }

    public static int countSongsInFolder(Context context, String folderName) {
        String inFolder = "%" + folderName + "%";
        String inSubfolder = "%" + folderName + "/%/%";
        // Counts files directly in the folder. For folderName "Music", "/sdcard/Music/a.mp3" is
        // counted, while "/sdcard/Music/Rock/b.mp3" also matches "%Music/%/%" and is excluded. Any
        // path that merely contains the name, such as "/sdcard/MyMusic/a.mp3", is also counted. A
        // % or _ inside folderName acts as a LIKE wildcard.
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, "_data LIKE ? AND _data NOT LIKE ? ", new String[]{inFolder, inSubfolder}, null);
        int size = 0;
        if (query == null) {
            size = 0;
        } else {
            size = query.getCount();
            query.close();
        }
        return size;
    }
}
