/*
 * Adapts an OkHttp client to Picasso's Downloader interface, so image loads go through OkHttp and
 * its disk cache. The constructors chain: a Context yields a cache folder under the app cache
 * directory, the folder and a size build a client with a Cache, and that client's cache is kept so
 * shutdown can close it. load maps Picasso's network-policy flags onto an OkHttp CacheControl,
 * runs the request synchronously, and wraps the body stream in Picasso's Response.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.net.Uri;

import com.velsavia.freemusidownapp.R;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpDownloader implements com.squareup.picasso.Downloader {

    /**
     * Creates the named subfolder of the application cache directory if it is absent. The mkdirs
     * result is ignored, so a failure only shows up once the cache is used.
     */
    private static File createCacheDirectory(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), StringLoader.getDecodedString(context,R.string.picasso_cache_dir));
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    private static OkHttpClient createClient(File cacheDir, long maxSize) {
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, maxSize))
                .build();
        return client;
    }


    /**
     * Only newCall is needed from the client, so the narrower Call.Factory type is enough.
     */
    private final Call.Factory client;
    /**
     * Null when an injected client has no cache, which is why shutdown checks for it.
     */
    private final Cache cache;


    public OkHttpDownloader(Context context, long maxSize) {
        this(createCacheDirectory(context), maxSize);
    }

    public OkHttpDownloader(File cacheDir, long maxSize) {
        this(createClient(cacheDir, maxSize));
    }

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
        this.cache = client.cache();
    }

    @Override
    public com.squareup.picasso.Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // A policy of 0 sets no flags, so no CacheControl is attached and OkHttp's normal cache
        // rules apply.
        if (networkPolicy != 0) {
            if (com.squareup.picasso.NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // When nothing is cached, OkHttp answers a forced-cache request with 504, which
                // the >= 300 check below turns into an exception.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                if (!com.squareup.picasso.NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    cacheBuilder.noCache();
                }
                if (!com.squareup.picasso.NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cacheBuilder.noStore();
                }
                cacheControl = cacheBuilder.build();
            }
        }

        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        // execute blocks the calling thread until the response headers arrive.
        okhttp3.Response response = client.newCall(builder.build()).execute();
        int responseCode = response.code();
        // OkHttp follows redirects by default, so a 3xx here is one it did not follow. The body is
        // closed to free the connection before throwing. Code and message are joined with no
        // separator, for example "404Not Found".
        if (responseCode >= 300) {
            response.body().close();
            throw new com.squareup.picasso.Downloader.ResponseException(responseCode + response.message(), networkPolicy, responseCode);
        }

        // True whenever the cache contributed, including a cached copy revalidated over the
        // network.
        boolean fromCache = response.cacheResponse() != null;

        ResponseBody responseBody = response.body();
        // The caller owns the stream and must close it; contentLength is -1 when the length is
        // unknown.
        return new com.squareup.picasso.Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    @Override
    public void shutdown() {
        // Errors while closing the cache are swallowed.
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }

}
