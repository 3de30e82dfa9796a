/*
 * AsyncTask that fetches a search results page, scrapes it with Jsoup into Track objects, and
 * passes them to a VideoSearchTask.SearchCallback. onPreExecute runs on the UI thread: it notifies
 * the listener and replaces known predefined query names with fixed page addresses. doInBackground
 * fetches and parses the page. onPostExecute delivers the list, or reports error code 1 when the
 * fetch failed. Parsing tries the card layout first, and if no card is found it loads a second
 * page address and reads table rows instead. Each Track is marked with whether DbHelper already
 * holds records of type 0 and 1 for its video id.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.velsavia.freemusidownapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YoutubeSearchTask extends AsyncTask {

    /**
     * Never assigned, so onResults always receives 0.
     */
    private int sourceType;
    private String title;

    /**
     * Written in onPreExecute and read in doInBackground; AsyncTask makes the earlier write
     * visible to the background thread.
     */
    private boolean predefinedQuery = false;
    String query;
    Context context;
    VideoSearchTask.SearchCallback listener;
    private boolean networkFlag;


    public YoutubeSearchTask(String query, String title, boolean networkFlag, Context context, VideoSearchTask.SearchCallback listener){
        this.query=query;
        this.context=context;
        this.title=title;
        this.listener=listener;
        this.networkFlag=networkFlag;
    }

    // predefined search names are replaced by the matching page url
    @Override
    protected void onPreExecute() {
        // The listener sees the query as typed, before any replacement below.
        listener.onStart(query,networkFlag);
        // These are separate ifs rather than else-ifs, so each one compares against the query as
        // possibly replaced by the check before it.
        if(query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_turkey))){
            query = StringLoader.getDecodedString(context, R.string.str_popular_turkey_mobile);
            predefinedQuery=true;
        }if(query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_this_week))){
            query = StringLoader.getDecodedString(context, R.string.str_popular_weekly_mobile);
            predefinedQuery=true;
        }if(query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_hiphop))){
            query = StringLoader.getDecodedString(context, R.string.str_popular_hiphop_mobile);
            predefinedQuery=true;
        }if(query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_pop))){
            query = StringLoader.getDecodedString(context, R.string.str_popular_pop_mobile);
            predefinedQuery=true;
        }if(query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_latest))){
            query = StringLoader.getDecodedString(context, R.string.str_popular_latest_mobile);
            predefinedQuery=true;
        }if(query.equals(StringLoader.getDecodedString(context, R.string.str_search_predefined_popular_musics))){
            query = StringLoader.getDecodedString(context, R.string.str_popular_worldwide_mobile);
            predefinedQuery=true;
        }
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The execute arguments are passed on, but fetchTracks does not use them.
        return fetchTracks(objects);
    }

    @Override
    protected void onPostExecute(Object tracks) {

        // A null list from a failed fetch passes straight through to deliverResults.
        deliverResults((ArrayList<Track>) tracks);
    }



    protected ArrayList<Track> fetchTracks(Object... params) {
        ArrayList<Track> tracks = new ArrayList<>();
        try {
            // A predefined query is already a full URL. Typed text is URL-encoded and appended to
            // the search page address.
            String urlStr = predefinedQuery ? query : StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_search_page) + Uri.encode(query);
            Document doc = Jsoup.parse(HttpHelper.get(urlStr));

            DbHelper helper=DbHelper.getInstance(context);

            // The card selector is applied again inside parseVideoCards.
            if (doc.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_yt_lockup)).size() > 0) {

                parseVideoCards(doc, helper, tracks);
            } else {
                // the newer page layout was not found, fall back to the older one
                if (!predefinedQuery) {
                    // Only typed queries log the fallback with the URL they used; the exception
                    // report is made with a null Throwable.
                    MusicMainActivity.logCustomData(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_fallback) + urlStr);
                    MusicMainActivity.reportSilentException((Throwable) null);
                }

                // A predefined query reloads the same URL, while a typed query switches to the
                // other search page address.
                String html = HttpHelper.get(predefinedQuery ? query : StringLoader.getDecodedString(context, R.string.youtube_mobile_search_page) + Uri.encode(query));
                doc = Jsoup.parse(html);

                parseTableRows(doc, helper, tracks);
            }
        } catch (HttpHelper.HttpException e) {
             // Null signals a failed fetch, which deliverResults turns into onError. A page that
             // parses to no items gives an empty list instead, and that goes to onResults.
             tracks = null;
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Any exception stops the loop, but tracks already added stay in the list.
     */
    private void parseVideoCards(Document doc, DbHelper helper, ArrayList<Track> tracks) {
        try {
            Elements videos = doc.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_yt_lockup));
            Iterator<Element> videoIterator = videos.iterator();

            while (videoIterator.hasNext()) {
                Element video = videoIterator.next();
                String thumbUrl = StringLoader.getDecodedString(context, R.string.youtube_mobile_localhost);
                // If the id cannot be parsed it stays empty, and the track is still added with the
                // base URL alone as its link.
                String videoId = "";

                // Only cards that contain the matched child element are turned into tracks.
                if (video.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_contains_addto)).size() > 0) {
                    Elements anchors = video.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_a_href_watch));

                    if (anchors.size() > 0) {
                        String href = anchors.get(0).attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_href));
                        String title = video.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_yt_lockup_title_a)).attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_title)).trim();
                        String author = video.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_yt_lockup_byline_a)).text().trim();
                        String dur = video.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_video_time)).text();

                        try {
                            videoId = parseQueryParams(href).get(StringLoader.getDecodedString(context, R.string.youtube_mobile_v_str)).get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Elements thumbnails = video.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_yt_thumb_img));
                        Iterator<Element> thumbIterator = thumbnails.iterator();

                        // For each image, the first attribute is preferred over the second, and
                        // the loop stops as soon as thumbUrl holds a valid URL.
                        while (thumbIterator.hasNext()) {
                            Element thumbnail = thumbIterator.next();

                            if (URLUtil.isValidUrl(thumbnail.attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_src)))) {
                                thumbUrl = thumbnail.attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_src));
                            } else if (URLUtil.isValidUrl(thumbnail.attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_data_thumb)))) {
                                thumbUrl = thumbnail.attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_v2_data_thumb));
                            }

                            if (URLUtil.isValidUrl(thumbUrl)) {
                                break;
                            }
                        }

                        // If no image gave a valid URL, the default string is restored.
                        if (!URLUtil.isValidUrl(thumbUrl)) {
                            thumbUrl = StringLoader.getDecodedString(context, R.string.youtube_mobile_localhost);
                        }

                        Track track = new Track(context, title, author, thumbUrl, StringLoader.getDecodedString(context, R.string.yt_base_url).concat(videoId), videoId
                                , helper.hasRecord(videoId, 0), helper.hasRecord(videoId, 1));
                        track.setDurationLabel(dur);
                        tracks.add(track);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseTableRows(Document doc, DbHelper helper, ArrayList<Track> tracks) {
        try {
            Elements rows = doc.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_table_body));
            Iterator<Element> rowIterator = rows.iterator();

            while (rowIterator.hasNext()) {
                Element row = rowIterator.next();
                String thumbUrl = StringLoader.getDecodedString(context, R.string.youtube_mobile_localhost);
                String videoId = "";
                Elements anchors = row.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_a_str));

                // A row needs at least two anchors, and the second one is taken as the video link.
                if (anchors.size() > 1) {
                    String href = anchors.get(1).attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_href));

                    if (href.contains(StringLoader.getDecodedString(context, R.string.youtube_mobile_watch))) {
                        String name = anchors.get(1).text().trim();
                        // div 3 is read as the artist and div 2 as the duration. A row with fewer
                        // than four divs throws, which the outer catch handles, so the remaining
                        // rows are skipped.
                        String artist = row.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_div)).get(3).text();
                        String dur = row.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_div)).get(2).text();

                        try {
                            videoId = parseQueryParams(href).get(StringLoader.getDecodedString(context, R.string.youtube_mobile_v_str)).get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Elements thumbnails = row.select(StringLoader.getDecodedString(context, R.string.youtube_mobile_img_str));
                        Iterator<Element> thumbIterator = thumbnails.iterator();

                        if (thumbIterator.hasNext()) {
                            // The thumbnail is the prefix resource joined to the first image's
                            // attribute, after every occurrence of the slash resource string has
                            // been removed.
                            thumbUrl = StringLoader.getDecodedString(context, R.string.youtube_mobile_http_str) + thumbIterator.next()
                                    .attr(StringLoader.getDecodedString(context, R.string.youtube_mobile_src_str))
                                    .replace(StringLoader.getDecodedString(context, R.string.youtube_mobile_slash_str), "");
                        }

                        Track track = new Track(context, name, artist, thumbUrl, StringLoader.getDecodedString(context, R.string.yt_base_url).concat(videoId), videoId
                                , helper.hasRecord(videoId, 0), helper.hasRecord(videoId, 1));
                        track.setDurationLabel(dur);
                        tracks.add(track);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads only the text between the first and second '?', splits it on '&', and splits each pair
     * on '='. Only the first two parts are kept, so a value containing '=' is cut short. Repeated
     * keys collect their values in order. For example, "/watch?v=abc&t=10" gives {v:[abc],
     * t:[10]}, and a key with no '=' gets "". With no '?', the map is empty, and the callers'
     * get(0) on the missing list throws, which their own try blocks catch.
     */
    public static Map<String, List<String>> parseQueryParams(String urlStr) {
        try {
            Map<String, List<String>> params = new HashMap<>();
            String[] urlParts = urlStr.split("\\?");

            if (urlParts.length > 1) {
                String query = urlParts[1];
                String[] pairs = query.split("&");
                int count = pairs.length;

                for (int index = 0; index < count; ++index) {
                    String param = pairs[index];
                    String[] keyValues = param.split("=");
                    String key = URLDecoder.decode(keyValues[0], "UTF-8");
                    String value = keyValues.length > 1 ? URLDecoder.decode(keyValues[1], "UTF-8") : "";
                    List<String> values = params.get(key);

                    if (values == null) {
                        values = new ArrayList<>();
                        params.put(key, values);
                    }

                    values.add(value);
                }
            }

            return params;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported on Java platforms, so this branch exists only to satisfy
            // the checked exception.
            throw new AssertionError(ex);
        }
    }

    /**
     * Only a null list counts as an error; an empty list is delivered as results.
     */
    protected void deliverResults(ArrayList<Track>tracks) {
        if (tracks != null) {
            listener.onResults(tracks,title,networkFlag,sourceType);
        } else {
            listener.onError(1,query);
        }
    }
}
