/*
 * Writes a JSON backup to the app storage directory on a new thread. The backup holds all default
 * SharedPreferences except three keys, plus audio (type 0) and video (type 1) download entries
 * whose files still exist, each with video id, path and title. The text of settings_comment_text
 * is written ahead of the JSON. onExportStarted runs on the caller's thread; onExportFinished runs
 * on the worker thread and only after a successful write, so a failure ends with no finish
 * callback.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velsavia.freemusidownapp.R;

import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsExporter {

    private Context context;
    private ExportListener listener;

    public interface ExportListener {
        void onExportStarted();
        void onExportFinished();
    }

    public SettingsExporter(Context context, ExportListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void exportSettings() {
        listener.onExportStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file name is appended directly to the directory's string form with no
                    // separator added, so the resource value has to supply any separator needed.
                    FileWriter writer = new FileWriter(MusicMainActivity.getStorageDir(context) + StringLoader.getDecodedString(context, R.string.setting_file_name));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    JSONObject exported = new JSONObject();
                    // A snapshot of every preference, built through JSONObject's map constructor.
                    JSONObject settings = new JSONObject(prefs.getAll());
                    JSONArray videos = new JSONArray();
                    JSONArray tracks = new JSONArray();
                    // The imported flag is left out, along with the two values ConfigFetcher
                    // stores from its server reply: prefs_packages_string_name and
                    // string_site_p_name.
                    if(settings.has(StringLoader.getDecodedString(context, R.string.settings_key_imported))){
                        settings.remove(StringLoader.getDecodedString(context, R.string.settings_key_imported));
                    }
                    if(settings.has(StringLoader.getDecodedString(context, R.string.prefs_packages_string_name))){
                        settings.remove(StringLoader.getDecodedString(context, R.string.prefs_packages_string_name));
                    }
                    if(settings.has(StringLoader.getDecodedString(context, R.string.string_site_p_name))){
                        settings.remove(StringLoader.getDecodedString(context, R.string.string_site_p_name));
                    }
                    // Type 0 entries go under the tracks array and type 1 entries under videos.
                    ArrayList<DownloadEntry> audioEntries = DbHelper.getInstance(context).listByType(0);
                    ArrayList<DownloadEntry> videoEntries = DbHelper.getInstance(context).listByType(1);
                    for (DownloadEntry audioEntry : audioEntries) {
                        // Entries whose files no longer exist are left out of the backup.
                        if (!audioEntry.fileExists()) continue;
                        JSONObject item = new JSONObject();
                        item.put(StringLoader.getDecodedString(context, R.string.export_video_id), audioEntry.videoId);
                        item.put(StringLoader.getDecodedString(context, R.string.export_path), audioEntry.path);
                        item.put(StringLoader.getDecodedString(context, R.string.export_title), audioEntry.title);
                        tracks.put(item);
                    }
                    for (DownloadEntry videoEntry : videoEntries) {
                        if(!videoEntry.fileExists()) continue;
                        JSONObject item = new JSONObject();
                        item.put(StringLoader.getDecodedString(context, R.string.export_video_id), videoEntry.videoId);
                        item.put(StringLoader.getDecodedString(context, R.string.export_path), videoEntry.path);
                        item.put(StringLoader.getDecodedString(context, R.string.export_title), videoEntry.title);
                        videos.put(item);
                    }
                    exported.put(StringLoader.getDecodedString(context, R.string.export_videos), videos);
                    exported.put(StringLoader.getDecodedString(context, R.string.export_tracks), tracks);
                    exported.put(StringLoader.getDecodedString(context, R.string.export_settings), settings);
                    // toString(2) indents nested JSON by two spaces.
                    writer.write(StringLoader.getDecodedString(context, R.string.settings_comment_text) + exported.toString(2));
                    writer.flush();
                    writer.close();
                    // Runs on the worker thread, so a listener that touches views must move to the
                    // main thread first.
                    listener.onExportFinished();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }



}
