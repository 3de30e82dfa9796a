/*
 * Stand-in for the unserved Google Mobile Ads SDK (AdMob): only the members the app calls.
 * Every request ends in "no fill": the failure callback is posted on the main looper and
 * nothing is shown.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Tells the listener that is set when the main looper gets to it that no ad was found. */
    static void answerNoFill(final ListenerSource source) {
        // Every load here fails with no fill on the main looper, unlike the SDK, which requests an
        // ad over the network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.listener();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    interface ListenerSource {
        AdListener listener();
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
