/*
 * Turns the result codes sent to this ResultReceiver into typed calls on a Callback, taking each
 * call's arguments out of the Bundle. Each bundle key name is looked up through StringLoader from
 * a string resource, so the sender has to store its values under names built from the same
 * resources. Codes 8200 to 8204 and 83xx carry an int handler id. The 827x codes identify the item
 * by a video id string instead. When a Handler is given, the calls run on that Handler's thread.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.velsavia.freemusidownapp.R;

import java.io.File;

public class DownloadResultReceiver extends ResultReceiver {
    /**
     * Receives exactly one call for each recognized result code; unknown codes produce no call.
     */
    private Callback callback;
    /**
     * Used only to look up the bundle key names.
     */
    private Context context;

    public DownloadResultReceiver(Handler handler, Callback callback, Context context) {
        super(handler);
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        super.onReceiveResult(resultCode, bundle);
        // Read before the switch for every code, including the video codes that never use it. The
        // bundle must be non-null or this line throws. A missing key gives 0.
        int handlerId = bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_id));
        switch (resultCode) {
            case 8200:
                callback.onStart(handlerId);
                break;
            case 8201:
                callback.onStarted(handlerId, bundle.getString(StringLoader.getDecodedString(context, R.string.handler_title)),
                        bundle.getBoolean(StringLoader.getDecodedString(context, R.string.handler_isnetwork)));
                break;
            case 8202:
                callback.onProgress(handlerId, bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_progress)));
                break;
            case 8203:
                callback.onPaused(handlerId, bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_progress)));
                break;
            case 8204:
                // Only the handler id lookup above touches the bundle for this code; nothing else
                // in it is read.
                callback.onCompleted();
                break;
            case 8270:
                callback.onVideoReady(bundle.getString(StringLoader.getDecodedString(context, R.string.handler_video_id)));
                break;
            case 8271:
                callback.onVideoStarted(bundle.getString(StringLoader.getDecodedString(context, R.string.handler_video_id)),
                        bundle.getString(StringLoader.getDecodedString(context, R.string.handler_title)),
                        bundle.getBoolean(StringLoader.getDecodedString(context, R.string.handler_isnetwork)));
                break;
            case 8273:
                callback.onVideoProgress(bundle.getString(StringLoader.getDecodedString(context, R.string.handler_video_id)),
                        bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_progress)));
                break;
            case 8274:
                callback.onVideoTitle(bundle.getString(StringLoader.getDecodedString(context, R.string.handler_video_id)),
                        bundle.getString(StringLoader.getDecodedString(context, R.string.handler_title)));
                break;
            case 8322:
                // The download type defaults to 0 when the sender left it out; the same default is
                // used for every code below.
                callback.onRetry(handlerId, bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_download_type), 0));
                break;
            case 8333:
                {
                    // A missing key means false, exactly as getBoolean's own default would.
                    boolean noSpace = bundle.containsKey(StringLoader.getDecodedString(context, R.string.handler_nospace))
                            ? bundle.getBoolean(StringLoader.getDecodedString(context, R.string.handler_nospace)) : false;
                    Track track = (Track) bundle.getSerializable(StringLoader.getDecodedString(context, R.string.intent_extra_track));
                    // -1 stands for "no engine" when the key is absent.
                    int engineId = bundle.getInt(StringLoader.getDecodedString(context, R.string.intent_extra_engine_id), -1);
                    callback.onQueued(handlerId, track, noSpace,
                            bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_download_type), 0), engineId);
                    break;
                }
            case 8344:
                // Without a progress value, the finished notice is dropped entirely and onFinished
                // is not called.
                if (bundle.containsKey(StringLoader.getDecodedString(context, R.string.handler_progress))) {
                    int progress = bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_progress));
                    Track track = (Track) bundle.getSerializable(StringLoader.getDecodedString(context, R.string.intent_extra_track));
                    // the file is only passed along once the download reached 100%
                    File file = progress == 100 && bundle.containsKey(StringLoader.getDecodedString(context, R.string.handler_file))
                            ? (File) bundle.getSerializable(StringLoader.getDecodedString(context, R.string.handler_file)) : null;
                    // For example, progress 42 gives a null file, and so does progress 100 with no
                    // file key.
                    callback.onFinished(handlerId, progress, file,
                            bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_download_type), 0), track);
                }
                break;
            case 8366:
                callback.onProcessing(handlerId, bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_download_type), 0),
                        bundle.getInt(StringLoader.getDecodedString(context, R.string.intent_extra_engine_id), -1));
                break;
            case 8377:
                callback.onCancelled(handlerId, bundle.getInt(StringLoader.getDecodedString(context, R.string.handler_download_type), 0));
                break;
            // Codes this switch does not know, such as 8272, are ignored silently.
            default:
                break;
        }
    }

    /**
     * Each method matches one result code above; the receiver's owner implements it to react to
     * download and video events.
     */
    interface Callback {

        void onStart(int handlerId);
        void onProgress(int handlerId,int progress);
        /**
         * The download type arrives here as itemType, and engine is -1 when the sender gave none.
         */
        void onProcessing(int itemId, int itemType, int engine);
        void onFinished(int handlerId,int progress,File downloadedFile,int mediaType,Track track);
        void onQueued(int handlerId, Track track, boolean noSpace,int mediaType,int engine);
        void onStarted(int handlerId,String title,boolean isNetwork);
        void onVideoReady(String videoId);
        void onVideoProgress(String videoId,int progress);
        void onVideoTitle(String videoId,String title);
        void onVideoStarted(String videoId,String title,boolean isNetwork);
        void onCancelled(int handlerId,int itemType);
        void onRetry(int handlerId,int mediaType);
        void onPaused(int handlerId,int progress);
        void onCompleted();

    }
}
