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
     * loads "fonts/<name>.ttf" from assets on first request and reuses the cached Typeface
     * afterwards.
     */
    public static Typeface loadTypeface(Context context, String name) {
        Typeface typeface = cache.get(name);

        if (typeface == null) {

            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            cache.put(name, typeface);
        }
        return typeface;
    }
}
