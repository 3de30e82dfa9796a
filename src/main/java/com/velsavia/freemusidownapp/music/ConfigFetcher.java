/*
 * Fetches remote configuration and applies it. onPreExecute reads a stored last-check timestamp to
 * decide whether a daily check is due and whether this is the first launch. fetchConfig posts the
 * package name, schema version, app version code, SDK level and those two flags to a configured
 * address. parseConfig applies the JSON reply on the main thread: it may replace
 * SourceTask.levels, store values in default SharedPreferences, add keys to ApiKeyPool, and call
 * onPackageReceived or onAdReceived. onConfigComplete follows, except when a package entry
 * arrives, because that branch returns early.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velsavia.freemusidownapp.R;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher extends AsyncTask {
    private Context context;
    /**
     * True only when no timestamp has ever been stored; it adds an extra flag field to the
     * request.
     */
    private boolean firstLaunch;
    /**
     * Set in onPreExecute and read in doInBackground; AsyncTask always runs onPreExecute first, so
     * the value is ready before the request is built.
     */
    private boolean checkDue;
    private SharedPreferences prefs;
    private ConfigListener listener;

    public interface ConfigListener {
        void onPackageReceived(String packageId, boolean allMusic, boolean useGeo, String apkDownloadUrl);
        void onAdReceived(int id, String title, String text, String url);
        void onConfigComplete();
    }

    public ConfigFetcher(Context context, ConfigListener listener){
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        try {
            long timeLastCheck = prefs.getLong(StringLoader.getDecodedString(context, R.string.string_lastcheck_name), 0);
            if(timeLastCheck == 0){
                checkDue = true;
                firstLaunch = true;
            }else {
                // Due when the last check is more than 86,400,000 ms (24 hours) old; a check 25
                // hours ago is due, one 23 hours ago is not.
                checkDue = timeLastCheck < System.currentTimeMillis() - (1000 * 60 * 60 * 24);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the timestamp cannot be read, no check is flagged.
            checkDue = false;
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object[] params) {
        return fetchConfig(params);
    }

    protected String fetchConfig(Object... params){
        String data = null;
        try {
            Map<String, String> content = new HashMap<>();
            // A failure while gathering fields still lets the post go ahead with whatever fields
            // were added before it.
            try {
                content.put(StringLoader.getDecodedString(context, R.string.string_p_name), context.getPackageName());
                content.put(StringLoader.getDecodedString(context, R.string.string_o_name), StringLoader.getSchemaVersion());
                content.put(StringLoader.getDecodedString(context, R.string.string_v_name), String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
                // The SDK field has its own try so that its failure is also passed to
                // reportSilentException without dropping the flags that follow.
                try {
                    content.put(StringLoader.getDecodedString(context, R.string.string_a_name), String.valueOf(Build.VERSION.SDK_INT));
                } catch (Exception e) {
                    e.printStackTrace();
                    MusicMainActivity.reportSilentException(e);
                }
                // Both flags send the same value resource, string_1_name, under different keys.
                if(checkDue){
                    content.put(StringLoader.getDecodedString(context, R.string.string_d_name), StringLoader.getDecodedString(context, R.string.string_1_name));
                }
                if(firstLaunch){
                    content.put(StringLoader.getDecodedString(context, R.string.string_f_name), StringLoader.getDecodedString(context, R.string.string_1_name));
                }
            }catch (Exception ignored){
                ignored.printStackTrace();
            }
            // The result stays null when the post throws, and parseConfig then goes straight to
            // onConfigComplete.
            data = HttpHelper.post(StringLoader.getDecodedString(context, R.string.ayrovo_info_url_string), content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPostExecute(Object o) {
        parseConfig((String) o);
    }

    protected void parseConfig(String result){
        if(result != null){
            JSONObject jResult = null;
            try {
                jResult = new JSONObject(result);
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                if(jResult.has(StringLoader.getDecodedString(context, R.string.string_n_name))){
                    JSONArray levelArray = jResult.getJSONArray(StringLoader.getDecodedString(context, R.string.string_n_name));
                    int[] levels = new int[levelArray.length()];
                    for (int i = 0; i < levelArray.length(); i++) {
                        levels[i] = levelArray.getInt(i);
                    }
                    // An empty array keeps the current levels rather than leaving SourceTask with
                    // none.
                    if(levels.length > 0) {
                        SourceTask.levels = levels;
                    }

                }

            } catch (Exception e){
                e.printStackTrace();
            }
            try {
                if(jResult.has(StringLoader.getDecodedString(context, R.string.j_api_key_remote))){
                    prefs.edit().putString(StringLoader.getDecodedString(context, R.string.j_api_key_remote), jResult.getString(StringLoader.getDecodedString(context, R.string.j_api_key_remote))).apply();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                if(jResult.has(StringLoader.getDecodedString(context, R.string.y_api_key_remote))){
                    JSONArray keys = jResult.getJSONArray(StringLoader.getDecodedString(context, R.string.y_api_key_remote));
                    for (int i = 0; i < keys.length(); i++) {
                        // Each element is cast to String; a non-string element throws and ends
                        // this whole block, which skips the site, id, package and ad handling and
                        // the timestamp write.
                        ApiKeyPool.addKey(context, (String) keys.get(i));
                    }
                }
                try {
                    if(jResult.has(StringLoader.getDecodedString(context, R.string.string_site_p_name))){
                        prefs.edit().putString(StringLoader.getDecodedString(context, R.string.string_site_p_name), jResult.getString(StringLoader.getDecodedString(context, R.string.string_site_p_name))).apply();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(jResult.has(StringLoader.getDecodedString(context, R.string.id_string_name)) ){
                    prefs.edit().putString(StringLoader.getDecodedString(context, R.string.id_string_name), jResult.getString(StringLoader.getDecodedString(context, R.string.id_string_name))).apply();
                }
                if(jResult.has(StringLoader.getDecodedString(context, R.string.string_p_name))){
                    // Lowercasing with Locale.ENGLISH keeps the stored name the same whatever the
                    // device locale is.
                    String p_name = jResult.getString(StringLoader.getDecodedString(context, R.string.string_p_name)).trim().toLowerCase(Locale.ENGLISH);
                    // optString yields an empty string when the link is absent, and sanitizeUrl
                    // maps empty or invalid links to StringLoader's empty value.
                    String url = sanitizeUrl(jResult.optString(StringLoader.getDecodedString(context, R.string.string_link_name)).trim());
                    try {
                        prefs.edit().putString(StringLoader.getDecodedString(context, R.string.prefs_packages_string_name), p_name).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each boolean is true only when its key is present and holds true; the reply
                    // reuses the request key names string_f_name and string_o_name.
                    listener.onPackageReceived(p_name, jResult.has(StringLoader.getDecodedString(context, R.string.string_f_name)) && jResult.getBoolean(StringLoader.getDecodedString(context, R.string.string_f_name)), jResult.has(StringLoader.getDecodedString(context, R.string.string_o_name)) && jResult.getBoolean(StringLoader.getDecodedString(context, R.string.string_o_name)), url);
                    // Returning here skips both the last-check timestamp write and
                    // onConfigComplete.
                    return;
                }else if(jResult.has(StringLoader.getDecodedString(context, R.string.string_ad_name))){
                    JSONObject ad = jResult.getJSONObject(StringLoader.getDecodedString(context, R.string.string_ad_name));
                    // All four fields must be present or the ad is ignored without any callback.
                    if(ad.has(StringLoader.getDecodedString(context, R.string.id_string_name))
                            && ad.has(StringLoader.getDecodedString(context, R.string.string_title_name)) && ad.has(StringLoader.getDecodedString(context, R.string.string_text_name)) && ad.has(StringLoader.getDecodedString(context, R.string.string_url_name))){
                        listener.onAdReceived(
                                ad.getInt(StringLoader.getDecodedString(context, R.string.id_string_name)),
                                ad.getString(StringLoader.getDecodedString(context, R.string.string_title_name)),
                                ad.getString(StringLoader.getDecodedString(context, R.string.string_text_name)),
                                ad.getString(StringLoader.getDecodedString(context, R.string.string_url_name)));
                    }
                }
                // Reached only when the reply has no package entry and nothing above threw in this
                // block; the next daily check is measured from this time.
                this.prefs.edit().putLong(StringLoader.getDecodedString(context, R.string.string_lastcheck_name), System.currentTimeMillis()).apply();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Also reached when the request returned null.
        listener.onConfigComplete();
        super.onPostExecute(result);
    }

    /**
     * Returns the input only when it parses both as a URL and as a URI, otherwise the empty value;
     * for example, a link with a space in its path passes the URL parse but fails toURI.
     */
    private String sanitizeUrl(String url) {
        try {
            if(url != null && !url.isEmpty()){
                new URL(url).toURI();
            }else{
                url = StringLoader.getEmptyValue();
            }
        }catch (URISyntaxException | MalformedURLException e){
            url = StringLoader.getEmptyValue();
        }
        return url;
    }
}
