package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.util.SparseArray;

import com.velsavia.freemusidownapp.R;

public class AlphaSource extends SourceTask {

    /**
     * Volatile because the callback writes it and the polling loop in fetchSource reads it,
     * possibly from another thread; null means no result has arrived yet.
     */
    private volatile String resultUrl = null;

    public AlphaSource(Track source, Context context, boolean enabled, TrackCallback listener) {
        super(source, context, enabled, listener);
    }

    @Override
    protected int getWeight() {
        return 3;
    }

    @Override
    protected int getPosition() {
        return 0;
    }

    @Override
    protected String getLabel() {
        return StringLoader.getDecodedString(context, R.string.alpha_slow_name);
    }

    @Override
    protected String fetchSource() {
        String url = null;
        try {
            a.a.a.c_2 c = new a.a.a.c_2(context) {
                @Override
                public void a(SparseArray<a.a.a.d_2> sparseArray, a.a.a.b_2 videoMeta) {
                    // Tag 140 is preferred; the search loop below runs only when the array has no
                    // entry under 140.
                    int selectedTag = 140;
                    if(sparseArray != null) {
                        try {
                            if (sparseArray.get(140) == null) {
                                int maxQSelector = 0;
                                int currentQuality = -1;
                                while (maxQSelector < sparseArray.size()) {
                                    a.a.a.d_2 format = sparseArray.get(sparseArray.keyAt(maxQSelector));
                                    int quality = format.b() == null ? 0 : format.b().a();
                                    // Keeps the entry with the largest b().a() among entries whose
                                    // b().a() is positive and whose b().d() is zero or less; the
                                    // strict less-than keeps the first of tied entries, so values
                                    // 128, 256, 256 select the first 256.
                                    if (format.b() != null && format.b().a() > 0 && format.b().d() <= 0 && currentQuality < quality) {
                                        currentQuality = quality;
                                        selectedTag = format.b().b();
                                    }
                                    maxQSelector++;
                                }
                            }
                            // If no entry qualified, selectedTag is still 140, which is known to
                            // be absent, so resultUrl stays null and the wait below runs to its
                            // timeout.
                            if (selectedTag > 0 && sparseArray.get(selectedTag) != null) {
                                resultUrl = sparseArray.get(selectedTag).a();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            };
            c.a("http://" + source.extra, true, true);
            // wait up to 20 seconds for the extraction callback
            final long start = System.currentTimeMillis();
            while (resultUrl == null && System.currentTimeMillis() - start < 20000){
                Thread.sleep(200);
            }
            if(resultUrl != null){
                url = resultUrl;
            }else{
                url = "1";
            }
        }catch (Exception e){
            // An exception here, including an interrupted sleep, leaves url null, and null is what
            // the task returns.
            e.printStackTrace();
        }
        return url;
    }
}
