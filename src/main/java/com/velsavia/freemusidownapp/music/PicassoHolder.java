/*
 * Lazily builds one shared Picasso whose downloader is OkHttpDownloader with a cache limit of
 * Integer.MAX_VALUE bytes, roughly 2 GB, and hands back that same instance afterwards.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;

public class PicassoHolder {
    // building a holder stores the shared instance in the static field
    private PicassoHolder (Context context) {
        OkHttpDownloader downloader = new OkHttpDownloader(context, Integer.MAX_VALUE);
        com.squareup.picasso.Picasso.Builder builder = new com.squareup.picasso.Picasso.Builder(context);
        builder.downloader(downloader);
        instance = builder.build();
    }

    private static com.squareup.picasso.Picasso instance = null;
    /**
     * Only the Context from the first call is used; later contexts are ignored once the instance
     * exists.
     */
    public static com.squareup.picasso.Picasso getInstance (Context context) {
        if (instance != null) {
            return instance;
        } else {
            new PicassoHolder(context);
            return instance;
        }
    }
}
