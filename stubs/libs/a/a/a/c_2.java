/*
 * Stand-in for the unserved video-page stream extractor (its callers name it a.a.a.c_2): it
 * fetches the watch page it is given, as the library does, and hands the streams listed there,
 * keyed by itag, to a(...) on the main thread; null when the page can't be read.
 */
package a.a.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public abstract class c_2 extends AsyncTask<String, Void, SparseArray<d_2>> {

    public c_2(Context context) {
    }

    /** Starts the extraction of the watch page at pageUrl. */
    public void a(String pageUrl, boolean parseDashManifest, boolean includeWebM) {
        execute(pageUrl);
    }

    /** Gets the streams by itag, or null. */
    public abstract void a(SparseArray<d_2> streams, b_2 videoMeta);

    @Override
    protected SparseArray<d_2> doInBackground(String... pageUrl) {
        try {
            SparseArray<d_2> streams = new SparseArray<>();
            for (Element stream : Jsoup.connect(pageUrl[0]).get().select("a.stream")) {
                Format format = new Format(Integer.parseInt(stream.attr("data-itag")),
                        Integer.parseInt(stream.attr("data-audio-bitrate")), Integer.parseInt(stream.attr("data-height")));
                streams.put(format.b(), new d_2(stream.attr("href"), format));
            }
            return streams;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(SparseArray<d_2> streams) {
        a(streams, new b_2());
    }
}
