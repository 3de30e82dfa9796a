/*
 * Loads fonts from app assets with Typeface.createFromAsset and keeps each in a static Hashtable
 * keyed by asset path, so a font that loads is read only once.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache
{
    private static final Hashtable<String, Typeface> typefaceCache;

    static {
        typefaceCache = new Hashtable<String, Typeface>();
    }

    public static Typeface loadTypeface(final Context context, final String path) {
        synchronized (TypefaceCache.typefaceCache) {
            if (!TypefaceCache.typefaceCache.containsKey(path)) {
                try {
                    // A failed load is swallowed and nothing is stored, so get returns null and
                    // the next call for that path tries again.
                    TypefaceCache.typefaceCache.put(path, Typeface.createFromAsset(context.getAssets(), path));
                }
                catch (Exception ignored) {}
            }
            return TypefaceCache.typefaceCache.get(path);
        }
    }
}
