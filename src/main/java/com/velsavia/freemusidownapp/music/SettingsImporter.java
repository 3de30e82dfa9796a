/*
 * Restores exported settings from a JSON file in the app's storage path, on a new thread. The
 * export_settings object is copied into the default SharedPreferences, skipping two keys, and an
 * imported flag is set. Then the track and video arrays become DbHelper records, but only for
 * entries whose file still exists. The listener hears onImportStarted once the file is found and
 * onImportFinished after all inserts, both on the worker thread. A missing file produces neither
 * callback, and an exception ends the import silently.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velsavia.freemusidownapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsImporter {

    private Context context;
    private ImportListener listener;

    public SettingsImporter(Context context, ImportListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void importSettings() {
        // File reading and database inserts run off the calling thread, so nothing has been
        // imported yet when importSettings returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File settingsFile = new File(MusicMainActivity.getStoragePath(context) + StringLoader.getDecodedString(context, R.string.setting_file_name));
                    if (settingsFile.exists()) {
                        listener.onImportStarted();
                        FileInputStream stream = new FileInputStream(settingsFile);
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stream.close();

                        // The bytes are decoded with the platform default charset before parsing.
                        JSONObject settingsObject = new JSONObject(new String(buffer));
                        // getJSONObject throws when this key is absent, ending the import before
                        // any preference is written; the track and video arrays are optional and
                        // checked with has.
                        JSONObject prefsObject = settingsObject.getJSONObject(StringLoader.getDecodedString(context, R.string.export_settings));

                        Iterator<String> keys = prefsObject.keys();
                        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = prefsObject.get(key);
                            // These two keys are never restored from the file, so the device keeps
                            // its own values for them.
                            if (key.equals(StringLoader.getDecodedString(context, R.string.prefs_packages_string_name))
                                    || key.equals(StringLoader.getDecodedString(context, R.string.string_site_p_name))) {
                                continue;
                            }
                            // Only Boolean, String, Integer, Float and Long values are written.
                            // Other values, such as nested objects, arrays or JSON null, are
                            // skipped without error.
                            if (value instanceof Boolean) {
                                prefsEditor.putBoolean(key, (boolean) value);
                            } else if (value instanceof String) {
                                prefsEditor.putString(key, (String) value);
                            } else if (value instanceof Integer) {
                                prefsEditor.putInt(key, (int) value);
                            } else if (value instanceof Float) {
                                prefsEditor.putFloat(key, (float) value);
                            } else if (value instanceof Long) {
                                prefsEditor.putLong(key, (long) value);
                            }
                        }
                        // The flag is written in the same edit as the restored values, so they are
                        // applied together; apply() writes to disk asynchronously.
                        prefsEditor.putBoolean(StringLoader.getDecodedString(context, R.string.settings_key_imported), true);
                        prefsEditor.apply();

                        DbHelper dbHelper = DbHelper.getInstance(context);

                        if (settingsObject.has(StringLoader.getDecodedString(context, R.string.export_tracks))) {
                            JSONArray tracksArray = settingsObject.getJSONArray(StringLoader.getDecodedString(context, R.string.export_tracks));
                            for (int i = 0; i < tracksArray.length(); i++) {
                                JSONObject trackObject = tracksArray.getJSONObject(i);

                                String path = trackObject.getString(StringLoader.getDecodedString(context, R.string.export_path));
                                File file = new File(path);
                                // Tracks are inserted with type 0 and videos below with type 1. A
                                // missing field in an entry throws and stops the rest of the
                                // import, including the finish callback.
                                if (file.exists()) {
                                    dbHelper.insertRecord(trackObject.getString(StringLoader.getDecodedString(context, R.string.export_video_id)),
                                            trackObject.getString(StringLoader.getDecodedString(context, R.string.export_path)),
                                            trackObject.getString(StringLoader.getDecodedString(context, R.string.export_title)), 0);
                                }
                            }
                        }

                        if (settingsObject.has(StringLoader.getDecodedString(context, R.string.export_videos))) {
                            JSONArray videosArray = settingsObject.getJSONArray(StringLoader.getDecodedString(context, R.string.export_videos));
                            for (int i = 0; i < videosArray.length(); i++) {
                                JSONObject trackObject = videosArray.getJSONObject(i);

                                String path = trackObject.getString(StringLoader.getDecodedString(context, R.string.export_path));
                                File file = new File(path);
                                if (file.exists()) {
                                    dbHelper.insertRecord(trackObject.getString(StringLoader.getDecodedString(context, R.string.export_video_id)),
                                            trackObject.getString(StringLoader.getDecodedString(context, R.string.export_path)),
                                            trackObject.getString(StringLoader.getDecodedString(context, R.string.export_title)), 1);
                                }
                            }
                        }
                        listener.onImportFinished();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).start();

    }

    /**
     * Both callbacks arrive on the import thread, so UI work in them must be posted to the main
     * thread.
     */
    public interface ImportListener {
        void onImportStarted();

        void onImportFinished();
    }
}
