package com.velsavia.freemusidownapp.MusiAppPlayer.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * fonts are keyed by name, so each asset font is loaded at most once per name.
 */
public class TypefaceCache {
    private static Hashtable<String, Typeface> cache = new Hashtable<>(4);

    /**
     * loads "fonts/<str>.ttf" from assets on first request and reuses the cached Typeface
     * afterwards.
     */
    public static Typeface loadTypeface(Context context, String str) {
        Typeface createFromAsset = cache.get(str);

        if (createFromAsset == null) {

            createFromAsset = Typeface.createFromAsset(context.getAssets(), "fonts/" + str + ".ttf");
            cache.put(str, createFromAsset);
        }
        return createFromAsset;
    }
}
