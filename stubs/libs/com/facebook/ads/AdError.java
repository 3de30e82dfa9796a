/*
 * Stand-in for the unserved Facebook Audience Network SDK: only the members the app calls.
 * Every request ends in "no fill": onError (or onAdError) is posted on the main looper and
 * nothing is shown.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001);

    private final int errorCode;

    private AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Posts NO_FILL to the listener that the ad holds when the main looper gets to it. */
    static void answerNoFill(final Ad ad, final ListenerSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.listener();
                if (listener != null) {
                    listener.onError(ad, NO_FILL);
                }
            }
        });
    }

    interface ListenerSource {
        AdListener listener();
    }
}
