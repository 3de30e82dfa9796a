/*
 * Resolves string resources by id through one synchronized static method, which keeps a per-id
 * cache and builds a decoder on first use. That first call also sets plainMode, so every call that
 * returns hands back context.getString directly. The decode-and-cache path and its fallbacks run
 * only while plainMode is false.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class StringLoader {
    private static Crypto decoder = null;
    private static boolean plainMode = false;
    private static boolean decodedOnce = false;

    private static ConcurrentHashMap<Integer, String> cache = new ConcurrentHashMap<>();

    private static void initDecoder(final Context context) {
        if (decoder == null) {
            decoder = new Crypto();
            plainMode = true;

        }
    }

    public static String getEmptyValue() {
        return "";
    }


    public static synchronized String getDecodedString(final Context context, final int id) {
        initDecoder(context);
        if (plainMode) {
            return context.getString(id);
        }
        try {
            if (cache.containsKey(id)) {
                return cache.get(id);
            } else {
                // Decoded text is round-tripped through UTF-8 bytes before caching, and
                // putIfAbsent keeps the first value stored for an id.
                String decodedString = new String(StringLoader.decoder.decrypt(context.getString(id)));
                byte[] rawByte = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(decodedString);
                String result = org.apache.commons.codec.binary.StringUtils.newStringUtf8(rawByte);
                cache.putIfAbsent(id, result);
                decodedOnce = true;
                return result;
            }

        } catch (Exception e) {
            // fall back to the cached or raw resource string below
        }
        if (cache.containsKey(id)) {
            return cache.get(id);
        }

        String result = context.getString(id);
        // Raw fallbacks are cached only until some decode succeeds; after that they are returned
        // uncached, so later calls try decoding that id again.
        if (!decodedOnce) {
            cache.putIfAbsent(id, result);
        }
        return result;
    }

    public static String getSchemaVersion() {
        return String.valueOf(1);
    }

}
