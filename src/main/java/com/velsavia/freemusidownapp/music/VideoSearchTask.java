/*
 * Runs one video search as an AsyncTask: onStart on the UI thread, the HTTP request and JSON
 * parsing in the background, then onResults or onError on the UI thread. The caller must set
 * query, context and callback before execute. fetchVideos fills nextPageToken, totalResults and
 * errorCode, which deliverResults reads afterwards. Predefined query labels map to fixed URL
 * templates, and any other text goes through buildSearchUrl.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velsavia.freemusidownapp.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSearchTask extends AsyncTask<Object, Void, ArrayList<Track>> {
    String query;
    String url;
    Context context;
    private boolean predefined;
    private String nextPageToken;
    private boolean loadingFirstPage;
    private int totalResults;
    SearchCallback callback;
    private int errorCode;
    private String apiKey;

    @Override
    protected ArrayList<Track> doInBackground(Object... voids) {
        return runSearch(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<Track> results) {
        deliverResults(results);
    }

    @Override
    protected void onPreExecute() {
        callback.onStart(query, loadingFirstPage);
        super.onPreExecute();
    }

    protected ArrayList<Track> runSearch(Object... voids) {
        return fetchVideos();
    }

    protected void deliverResults(ArrayList<Track> results) {
        // A null list is the failure signal; errorCode is 0 unless an HTTP error from 400 to 410
        // was recorded.
        if (results != null)
            callback.onResults(results, nextPageToken, loadingFirstPage, totalResults);
        else
            callback.onError(errorCode, query);
    }



    /**
     * Returns null when ApiKeyPool has no key, when the body is not JSON, or on IOException.
     * Otherwise it returns a list, possibly empty.
     */
    private ArrayList<Track> fetchVideos() {
        ArrayList<Track> results = null;
        String key = ApiKeyPool.getApiKey(context);
        if (key == null) {
            return null;
        }
        apiKey = key;


        // These checks are independent ifs, so all six comparisons run; a match sets url from its
        // template formatted with apiKey and marks the query predefined.
        if (query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_turkey))) {
            url = String.format(StringLoader.getDecodedString(context, R.string.str_link_for_youtube_popular_turkey), apiKey);
            predefined = true;
        }
        if (query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_this_week))) {
            url = String.format(StringLoader.getDecodedString(context, R.string.str_link_for_youtube_popular_this_week), apiKey);
            predefined = true;
        }
        if (query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_hiphop))) {
            url = String.format(StringLoader.getDecodedString(context, R.string.str_link_for_youtube_popular_hiphop), apiKey);
            predefined = true;
        }
        if (query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_pop))) {
            url = String.format(StringLoader.getDecodedString(context, R.string.str_link_for_youtube_popular_pop), apiKey);
            predefined = true;
        }
        if (query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_latest))) {
            url = String.format(StringLoader.getDecodedString(context, R.string.str_link_for_youtube_popular_latest_musics), apiKey);
            predefined = true;
        }
        if (query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_musics))) {
            url = String.format(StringLoader.getDecodedString(context, R.string.str_link_for_youtube_popular_musics), apiKey);
            predefined = true;
        }


        results = new ArrayList<>();
        try {
            // For free text, buildSearchUrl asks ApiKeyPool for a key again and overwrites apiKey,
            // so the key marked current on the next line is the one used in that URL.
            String json = HttpHelper.get(predefined ? appendPageToken(url) : buildSearchUrl(query));

            ApiKeyPool.setCurrentKey(apiKey);
            DbHelper dbHelper = DbHelper.getInstance(context);
            JSONObject obj = null;
            try {
                obj = new JSONObject(json);
            } catch (JSONException e) {
                // A body that is not JSON fails the fetch, as an IOException does.
                e.printStackTrace();
                return null;
            }
            // Without the token field, nextPageToken becomes null, which tells the caller there is
            // no further page; if reading it fails, the previous value stays.
            if (obj.has(StringLoader.getDecodedString(context, R.string.next_page_token))) {
                try {
                    nextPageToken = obj.getString(StringLoader.getDecodedString(context, R.string.next_page_token));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                nextPageToken = null;
            try {
                // totalResults keeps its prior value when page info is absent and becomes 0 if
                // reading it throws.
                if (obj.has(StringLoader.getDecodedString(context, R.string.page_info)))
                    totalResults = obj.getJSONObject(StringLoader.getDecodedString(context, R.string.page_info)).getInt(StringLoader.getDecodedString(context, R.string.total_results));
            } catch (Exception e) {
                totalResults = 0;
                e.printStackTrace();
            }
            try {
                // isNull is true both for a missing field and for JSON null, so either case yields
                // an empty list and onResults rather than onError.
                if (!obj.isNull(StringLoader.getDecodedString(context, R.string.items_string_name))) {
                    JSONArray array = obj.getJSONArray(StringLoader.getDecodedString(context, R.string.items_string_name));
                    for (int i = 0; i < array.length(); i++) {
                        // Per-item try: an item missing any field is skipped and the loop
                        // continues with the rest.
                        try {
                            JSONObject object = (JSONObject) array.get(i);

                            String title = object.getJSONObject(StringLoader.getDecodedString(context, R.string.snippet_string_name)).getString(StringLoader.getDecodedString(context, R.string.title_string_name));
                            String by = object.getJSONObject(StringLoader.getDecodedString(context, R.string.snippet_string_name)).getString(StringLoader.getDecodedString(context, R.string.channel_title));
                            String cover = object.getJSONObject(StringLoader.getDecodedString(context, R.string.snippet_string_name)).getJSONObject(StringLoader.getDecodedString(context, R.string.thumbnails)).getJSONObject(StringLoader.getDecodedString(context, R.string.high_string_name)).getString(StringLoader.getDecodedString(context, R.string.url_string_name));
                            Object idValue = object.get(StringLoader.getDecodedString(context, R.string.id_string_name));
                            String videoID;
                            // There are three id shapes: a plain string id for non-predefined
                            // results; a videoId nested under the string_snipped_name and
                            // string_resourceid_name objects for predefined ones; otherwise a
                            // video_id field inside an id object.
                            if (!predefined && idValue instanceof String)
                                videoID = object.getString(StringLoader.getDecodedString(context, R.string.id_string_name));
                            else if (predefined)
                                videoID = object.getJSONObject(StringLoader.getDecodedString(context, R.string.string_snipped_name)).getJSONObject(StringLoader.getDecodedString(context, R.string.string_resourceid_name)).getString(StringLoader.getDecodedString(context, R.string.string_videoid_name));
                            else
                                videoID = object.getJSONObject(StringLoader.getDecodedString(context, R.string.id_string_name)).getString(StringLoader.getDecodedString(context, R.string.video_id));
                            String viewUrl = StringLoader.getDecodedString(context, R.string.yt_base_url).concat(videoID);
                            // The two flags come from DbHelper.hasRecord for this video id, with
                            // arguments 0 and 1.
                            Track trackData = new Track(context, title, by, cover, viewUrl, videoID, dbHelper.hasRecord(videoID, 0), dbHelper.hasRecord(videoID, 1));
                            results.add(trackData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure discards any partial list, so the caller gets onError.
            results = null;
        } catch (HttpHelper.HttpException e) {
            // Codes 400 through 410 record the code, drop the key from the pool and rerun the
            // whole fetch, which picks a key and rebuilds predefined URLs afresh. The chain stops
            // at the first attempt outside this range, or when ApiKeyPool returns null, which
            // gives onError with the last recorded code. Other codes leave results as the empty
            // list created above, so the caller gets onResults with no tracks.
            if (e.getCode() >= 400 && e.getCode() <= 410) {
                errorCode = e.getCode();
                ApiKeyPool.removeKey(apiKey);
                results = fetchVideos();
            }
            e.printStackTrace();
        }

        return results;
    }

    /**
     * An empty query builds the yt_videos template with the key, adds yt_01 plus the region code
     * when that code has two letters, then yt_02. Any other query uses the yt_03 template followed
     * by the query Uri-encoded, so "a b" becomes a%20b. Both add yt_04 and the page token when one
     * is set.
     */
    private String buildSearchUrl(String query) throws UnsupportedEncodingException {
        StringBuilder videoSearchUrl = new StringBuilder();

        String key = ApiKeyPool.getApiKey(context);
        apiKey = key;
        if (query.length() == 0) {
            videoSearchUrl.append(String.format(StringLoader.getDecodedString(context, R.string.yt_videos), key));
            videoSearchUrl.append(Uri.encode(query));

            String regionCode = Locale.getDefault().getCountry();
            // The locale's country can be empty, as for a language-only locale, in which case no
            // region is added.
            if (regionCode != null && regionCode.length() == 2)
                videoSearchUrl.append(StringLoader.getDecodedString(context, R.string.yt_01)).append(regionCode);

            videoSearchUrl.append(StringLoader.getDecodedString(context, R.string.yt_02));
        } else {
            videoSearchUrl.append(String.format(StringLoader.getDecodedString(context, R.string.yt_03), key));
            videoSearchUrl.append(Uri.encode(query));

        }
        if (nextPageToken != null)
            videoSearchUrl.append(StringLoader.getDecodedString(context, R.string.yt_04)).append(nextPageToken);
        return videoSearchUrl.toString();
    }


    /**
     * Adds the same page-token suffix as buildSearchUrl, for the already formatted predefined
     * URLs.
     */
    private String appendPageToken(String s) {
        StringBuilder videoSearchUrl = new StringBuilder();
        videoSearchUrl.append(s);
        if (nextPageToken != null)
            videoSearchUrl.append(StringLoader.getDecodedString(context, R.string.yt_04)).append(nextPageToken);
        return videoSearchUrl.toString();
    }

    /**
     * onError gets the recorded code and the query. onResults gets the tracks, the next page token
     * (null at the end), the first-page flag and the total count from the response.
     */
    public interface SearchCallback {
        void onError(int e, String query);

        void onStart(String query, boolean firstPage);

        void onResults(ArrayList<Track> result, String nextPageToken, boolean firstPage, int count);
    }

}
