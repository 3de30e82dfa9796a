/*
 * Fills in details for the tracks of a TrackCardAdapter from a JSON response. In the background,
 * buildIdList gathers the ids of tracks whose durationMs is still -1, and the request URL is built
 * from a resource string with those ids. For each returned item it reads the duration, two
 * statistics values and the id, and the matching track gets durationMs, unusedLabel and
 * unusedText. The count of matched tracks goes to onPostExecute, which refreshes the adapter
 * unless the request as a whole failed and returned null.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.os.AsyncTask;

import com.velsavia.freemusidownapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDetailsTask extends AsyncTask {
    TrackCardAdapter adapter;

    public VideoDetailsTask(TrackCardAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    Context context;

    @Override
    protected Object doInBackground(Object... params) {
        return loadDetails(params);
    }

    /**
     * A failed request, an unparsable body or a null items entry yields null, so no refresh
     * happens; errors in single fields are caught inside the loop and processing continues.
     */
    protected Integer loadDetails(Object... params) {
        Integer successfulEntries = 0;
        String viewCount = null;
        String likeCount = null;
        String videoId = null;
        String duration = null;
        try {
            JSONObject detailsJSON = new JSONObject(HttpHelper.get(String.format(StringLoader.getDecodedString(context, R.string.details_url), buildIdList())));
            if (detailsJSON.isNull(StringLoader.getDecodedString(context, R.string.items_string_name)))
                return null;
            JSONArray items = detailsJSON.getJSONArray(StringLoader.getDecodedString(context, R.string.items_string_name));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.get(i);
                // Nothing carries over from the item before: a missing value stays null.
                viewCount = null;
                videoId = null;
                duration = null;
                try {
                    duration = ((JSONObject) item.get(StringLoader.getDecodedString(context, R.string.content_details_string))).getString(StringLoader.getDecodedString(context, R.string.duration_string_name));
                } catch (Exception e) {
                    e.printStackTrace();

                }
                try {
                    viewCount = ((JSONObject) item.get(StringLoader.getDecodedString(context, R.string.statistics_string))).getString(StringLoader.getDecodedString(context, R.string.view_count_string));
                } catch (Exception e) {
                    e.printStackTrace();

                }
                try {
                    likeCount = ((JSONObject) item.get(StringLoader.getDecodedString(context, R.string.statistics_string))).getString(StringLoader.getDecodedString(context, R.string.like_count_string));
                } catch (Exception e) {
                    // A missing value for this field falls back to "0" instead of staying unset.
                    likeCount = String.valueOf(0);
                    e.printStackTrace();

                }
                try {
                    videoId = item.getString(StringLoader.getDecodedString(context, R.string.id_string_name));
                } catch (Exception e) {
                    e.printStackTrace();

                }

                // Items whose id matches no track in the adapter are skipped and not counted.
                Track track = adapter.findByVideoId(videoId);

                if (track != null) {
                    // Without a duration the track keeps -1 and is picked up again by the next
                    // buildIdList.
                    if (duration != null)
                        track.durationMs = parseDuration(duration);
                    track.unusedLabel = viewCount;
                    track.unusedText = likeCount;
                    successfulEntries++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return successfulEntries;
    }

    // Collects up to 50 comma separated ids of tracks whose details are not loaded yet
    private String buildIdList() {
        StringBuilder idList = new StringBuilder();
        int addedCount = 0;
        // Only tracks with durationMs -1 are added, in adapter order; a comma follows each id
        // except the fiftieth.
        for (int i = 0; i < adapter.getItemCount() && addedCount < 50; i++) {
            Track track = adapter.getItem(i);
            if (track.durationMs == -1) {
                addedCount++;
                idList.append(track.videoId);
                if (addedCount < 50)
                    idList.append(",");
            }
        }
        return idList.toString();
    }

    @Override
    protected void onPostExecute(Object o) {
        onDetailsLoaded((Integer) o);
    }

    protected void onDetailsLoaded(Integer amount) {
        if (amount != null) {
            adapter.notifyDataSetChanged();
        }
        super.onPostExecute(amount);
    }

    // Skips the two leading characters and sums hours, minutes and seconds in milliseconds
    public long parseDuration(String duration) {
        long time = 0;
        duration = duration.substring(2);
        // Units are tried in hour, minute, second order, and each number found is removed together
        // with one marker character, so the text must list the units in that order with
        // single-character markers.
        for (Object[] i : new Object[][]{{StringLoader.getDecodedString(context, R.string.string_details_hour), 3600},
                {StringLoader.getDecodedString(context, R.string.string_details_minute), 60},
                {StringLoader.getDecodedString(context, R.string.string_details_second), 1}
        }) {
            int startIndex = duration.indexOf((String) i[0]);
            if (startIndex != -1) {
                String value = duration.substring(0, startIndex);
                // Example: if the text left after the first two characters is 4, the hour marker,
                // 5, the minute marker, the result is 4*3600*1000 + 5*60*1000 = 14700000 ms.
                time += (int) i[1] * Integer.parseInt(value) * 1000;
                duration = duration.substring(value.length() + 1);
            }
        }
        return time;
    }
}
