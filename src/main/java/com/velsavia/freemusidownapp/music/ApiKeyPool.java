/*
 * Keeps one process-wide pool of key strings in static fields. loadKeys fills the list once with
 * three strings decoded from resources, addKey and removeKey edit it, and setCurrentKey picks the
 * key that getApiKey hands back. getApiKey prefers the current key. With none set, it returns a
 * fixed literal while the list is non-empty, and null when the list is empty or loading throws.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;

import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;
import java.util.Random;

public class ApiKeyPool {
        static String getApiKey(Context context) {

            String key = null;
            try {
                loadKeys(context);
                if (currentKey != null) {
                    key = currentKey;
                } else if (keys.size() != 0) {
                    key = "YOUR_API_KEY";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return key;
        }

        static void removeKey(String key) {
            if (keys.contains(key)) {
                keys.remove(key);
            }
            // The current key is cleared even when the given key was not in the list, so getApiKey
            // falls back until setCurrentKey runs again.
            currentKey = null;
        }

        static void addKey(Context context, String key) {
            // Loading first makes sure the list exists, so the three resource keys always sit
            // ahead of any added key.
            loadKeys(context);
            if (!keys.contains(key)) {
                ApiKeyPool.keys.add(key);
            }
        }

        static void setCurrentKey(String key) {
            ApiKeyPool.currentKey = key;
        }

        private static Random random = new Random();
        /**
         * Set only by setCurrentKey and cleared by removeKey.
         */
        private static String currentKey;
        private static ArrayList<String> keys;

        public static void loadKeys(Context context) {
            // The null check makes this a one-time fill, so keys removed later are not restored by
            // calling it again.
            if (keys == null) {
                keys = new ArrayList<String>();
                keys.add(StringLoader.getDecodedString(context, R.string.yt_api_key_encrypted_new));
                keys.add(StringLoader.getDecodedString(context, R.string.yt_api_key_2_enc));
                keys.add(StringLoader.getDecodedString(context, R.string.yt_api_key_3_enc));
            }
        }

}
