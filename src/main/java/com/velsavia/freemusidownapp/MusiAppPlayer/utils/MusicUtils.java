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
     * offsets from ViewCompat.m and ViewCompat.n to the nearest pixel
     */
    public static boolean isTouchInsideView(View view, int i, int i2) {
        int offsetX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        int offsetY = (int) (ViewCompat.getTranslationY(view) + 0.5f);
        if (i < view.getLeft() + offsetX || i > view.getRight() + offsetX || i2 < view.getTop() + offsetY || i2 > view.getBottom() + offsetY) {
            return false;
        }
        return true;
    }

    /**
     * formats milliseconds as h:m:ss, with the hour part only when it is above zero; e.g. 185000
     * gives "3:05" and 3725000 gives "1:2:05"
     */
    public static String formatDuration(long j) {
        int i = (int) (j / 3600000);
        int i2 = (int) ((j % 3600000) / 60000);
        int i3 = (int) (((j % 3600000) % 60000) / 1000);
        String str = "";
        if (i > 0) {
            str = i + ":";
        }
        str = new StringBuilder(String.valueOf(str)).append(i2).append(":").toString();
        
        // only seconds are zero-padded to two digits; minutes are never padded
        str = i3 < 10 ? new StringBuilder(String.valueOf(str)).append("0").append(i3).toString() : new StringBuilder(String.valueOf(str)).append(i3).toString();

        return str;
    }

    /**
     * inserts a playlist row only when storage permission is granted, otherwise only a toast is
     * shown; duplicate names are not checked here
     */
    public static void createPlaylist(Context context, String str) {
        if (StoragePermission.isGranted(context)) {
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("name", str);
            contentResolver.insert(uri, contentValues);
            return;
        }

        Toast.makeText(context, context.getString(R.string.allow_storage_explain), Toast.LENGTH_SHORT).show();
    }

    /**
     * j is the audio id and j2 the playlist id
     */
    public static void addToPlaylist(Context context, long j, long j2) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] strArr = new String[]{"count(*)"};
        Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", j2);
        // count(*) returns the current member count; with 3 members the new row gets play_order 3
        Cursor query = contentResolver.query(contentUri, strArr, null, null, null);
        query.moveToFirst();
        int i = query.getInt(0);
        query.close();
        ContentValues contentValues = new ContentValues();
        // append after the songs already in the playlist
        contentValues.put("play_order", Long.valueOf((long) i));
        contentValues.put("audio_id", Long.valueOf(j));
        contentResolver.insert(contentUri, contentValues);
    }

    /**
     * j is the audio id and j2 the playlist id
     */
    public static void removeFromPlaylist(Context context, long j, long j2) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] strArr = new String[]{"count(*)"};
        Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", j2);
        Cursor query = contentResolver.query(contentUri, strArr, null, null, null);
        query.moveToFirst();
        query.close();
        // deletes every member row with this audio id, so a song added twice is removed entirely
        contentResolver.delete(contentUri, "audio_id = " + j, null);
    }

    public static void renamePlaylist(Context context, String str, long j) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("name", str);
        // matches by _id; an unknown id updates nothing
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues, new StringBuilder("_id=").append(j).toString(), null);
    }

    public static void deletePlaylist(Context context, long j) {
        Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, j);
        context.getContentResolver().delete(withAppendedId, null, null);
    }

    public static void setAsRingtone(Context context, Song song) {
        // from API 23 writing the ringtone needs the write-settings permission; without it the
        // settings screen for this package is opened and nothing is changed
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context)) {
            Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
            File file = new File(getFilePath(context, withAppendedId));
            Log.d("MusiUtils", "MusiSong uri: " + withAppendedId);
            Log.d("MusiUtils", "MusiSong path: " + file);
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", file.getAbsolutePath());
            contentValues.put("title", song.getTitle());
            contentValues.put("mime_type", "audio/*");
            contentValues.put("is_ringtone", Boolean.valueOf(true));
            // reuses the existing media row for this file path so the same file is not inserted a
            // second time
            String existingId = findSongIdByPath(context, file.getAbsolutePath());
            Uri insert;
            if (existingId == null || existingId.equals("")) {
                insert = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), contentValues);
                Log.d("MusiUtils", "Insert new uri");
            } else {
                context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, "_id = ?", new String[]{existingId});
                insert = Uri.parse(String.format("content://media/external/audio/media/%1$s", new Object[]{existingId}));
                Log.d("MusiUtils", "Update old uri");
            }
            Log.d("MusiUtils", "New uri: " + insert);
            // type 1 is RingtoneManager.TYPE_RINGTONE
            RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), 1, insert);
            Toast.makeText(context, context.getString(R.string.set) + " " + song.getTitle() + " " + context.getString(R.string.as_your_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when the context is not an activity
        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    public static void deleteSong(Context context, long j) {
        Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, j);
        // the path must be read before the media row is deleted, since that row is where it comes
        // from
        String filePath = getFilePath(context, withAppendedId);
        context.getContentResolver().delete(withAppendedId, null, null);
        try {
            // failure to delete the file is only logged; the media row is already gone by then
            if (!new File(filePath).delete()) {
                Log.e("MusiUtils", "Failed to delete file " + filePath);
            }
        } catch (SecurityException e) {
            Log.e("MusiUtils", e.toString());
        }
    }

    /**
     * returns null when the album has no art, when l is null or on any error
     */
    public static Bitmap loadAlbumArt(Context context, Long l) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), l.longValue()), "r");
            if (openFileDescriptor != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(openFileDescriptor.getFileDescriptor(), null, options);
                openFileDescriptor.close();
            }
        } catch (Exception e) {
            Log.e("MusiUtils", e.toString());
        }
        return bitmap;
    }

    /**
     * returns null when l is null
     */
    public static Uri getAlbumArtUri(Long l) {
        Uri uri = null;
        try {
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), l.longValue());
        } catch (Exception e) {
            Log.e("MusiUtils", e.toString());
        }
        return uri;
    }

    /**
     * runs the query on the calling thread; returns "" when no row matches, and throws if the
     * _data column is absent
     */
    public static String getFilePath(Context context, Uri uri) {
        String[] strArr = new String[]{"_data"};
        Cursor loadInBackground = new CursorLoader(context, uri, strArr, null, null, null).loadInBackground();
        int columnIndexOrThrow = loadInBackground.getColumnIndexOrThrow("_data");
        loadInBackground.moveToFirst();
        String path = loadInBackground.getCount() >= 1 ? loadInBackground.getString(columnIndexOrThrow) : "";
        loadInBackground.close();
        return path;
    }

    /**
     * returns null for a null path, for no match or on any error
     */
    private static String findSongIdByPath(Context context, String str) {
        if (str != null) {
            try {
                String[] strArr = new String[]{"_id"};

                Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, strArr, "_data = ?", new String[]{str}, null);
                if (query != null && query.moveToFirst()) {
                    String string = query.getString(query.getColumnIndex(strArr[0]));
                    query.close();
                    return string;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return null;
    }

    /**
     * case-insensitive substring match on title; an empty str keeps every song; the input list is
     * not changed
     */
    public static ArrayList<Song> filterSongs(ArrayList<Song> arrayList, String str) {
        String toLowerCase = str.toLowerCase();
        ArrayList<Song> arrayList2 = new ArrayList<>();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Song song = (Song) it.next();
            if (song.getTitle().toLowerCase().contains(toLowerCase)) {
                arrayList2.add(song);
            }
        }
        return arrayList2;
    }

    /**
     * ids come out in the same order as the list
     */
    public static long[] getSongIds(ArrayList<Song> arrayList) {
        long[] jArr = new long[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            jArr[i] = ((Song) arrayList.get(i)).getId();
        }
        return jArr;
    }

    // music added within the last 28 days (2419200 seconds)
    public static StringBuilder buildRecentSelection() {
        // date_added is in seconds, hence the division by 1000; rows with an empty title are
        // excluded
        return new StringBuilder().append("is_music=1").append(" AND title != ''").append(" AND date_added>").append((System.currentTimeMillis() / 1000) - 2419200L);
    }

    /**
     * a null cursor counts as 0
     */
    public static int countPlaylistMembers(Context context, long playlistId) {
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

    /**
     * counts only the recent songs matched by buildRecentSelection; the sort order does not affect
     * the count
     */
    public static int countSongs(Context context) {
        StringBuilder buildRecentSelection = buildRecentSelection();
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, buildRecentSelection.toString(), null, "date_added DESC");
        int size = 0;
        if (query == null) {
            size = 0;
        } else {
            size = query.getCount();
            query.close();
        }
        return size;
    }
    
    /**
     * a null cursor counts as 0
     */
    public static int countGenreMembers(Context context, long genreId) {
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
        // matches any path that contains folderName anywhere; % or _ in folderName act as LIKE
        // wildcards
        String build1 = new StringBuilder().append("%").append(folderName).append("%").toString();
        // excludes paths with two more slashes after "folderName/", i.e. files in subfolders:
        // "/x/Music/a.mp3" counts, "/x/Music/sub/a.mp3" does not
        String build2 = new StringBuilder().append("%").append(folderName).append("/%/%").toString();
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, "_data LIKE ? AND _data NOT LIKE ? ", new String[]{build1, build2}, null);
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
