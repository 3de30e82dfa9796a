package com.velsavia.freemusidownapp.music;

import android.content.Context;

public class PicassoHolder {
    // building a holder stores the shared instance in the static field
    private PicassoHolder (Context context) {
        // The cache limit is Integer.MAX_VALUE bytes, about 2 GB.
        OkHttpDownloader downloader = new OkHttpDownloader(context, Integer.MAX_VALUE);
        com.f.a.t.a_2 builder = new com.f.a.t.a_2(context);
        builder.a(downloader);
        instance = builder.a();
    }

    private static com.f.a.t instance = null;
    /**
     * The context is used only on the first call. Later calls return the stored instance, whatever
     * context is passed.
     */
    public static com.f.a.t getInstance (Context context) {
        if (instance != null) {
            return instance;
        } else {
            new PicassoHolder(context);
            return instance;
        }
    }
}
