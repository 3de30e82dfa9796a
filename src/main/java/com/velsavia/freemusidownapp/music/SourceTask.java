/*
 * Base class for track sources run as AsyncTasks. onPreExecute calls onTrackResolved with the
 * source's position, doInBackground runs the subclass's fetchSource, and onPostExecute routes the
 * returned string. A string that parses as a URL goes to onTrackResolvedWithName; anything else,
 * including the short codes subclasses return, goes to onTrackResolvedWithUrl. Both calls carry
 * the position and weight.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class SourceTask extends AsyncTask {
    public static int[] defaultLevels = {2,3,10};
    /**
     * Shared by all tasks; ConfigFetcher replaces it when a reply carries a non-empty array, while
     * defaultLevels keeps the built-in values.
     */
    public static int[] levels = {2,3,10};
    Track source;
    Context context;
    boolean enabled;
    TrackCallback listener;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchResult(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        reportResult((String) o);
    }

    public SourceTask(Track source, Context context, boolean enabled, TrackCallback listener) {
        this.source = source;
        this.context = context;
        this.enabled = enabled;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onTrackResolved(source, enabled, getPosition());
        super.onPreExecute();
    }

    protected String fetchResult(Object... params){
        return fetchSource();
    }

    protected void reportResult(String result){
        try {
            // The URL is built only as a test; the two listener calls take their arguments in
            // different orders.
            new URL(result);
            listener.onTrackResolvedWithName(source, enabled, result, getPosition(), getWeight());
        }catch (MalformedURLException e){
            listener.onTrackResolvedWithUrl(source, enabled, getWeight(), result, getPosition());
        }
        super.onPostExecute(result);
    }

    protected abstract String fetchSource();
    protected abstract int getWeight();
    protected abstract String getLabel();
    protected abstract int getPosition();

}
