/*
 * Reports a resolved Track in three forms: with a failure flag, with a YouTube URL and cue
 * position, or with a stream URL and two cue positions.
 */
package com.velsavia.freemusidownapp.music;

public interface TrackCallback {

    void onTrackResolved(Track track, boolean failed,int sourceType);
    void onTrackResolvedWithUrl(Track track,boolean fromPreview,int sourceType,String youtubeUrl,int cueedPosition);
    void onTrackResolvedWithName(Track track, boolean fromPreview, String streamVideoUrl, int cueedPosition,int cueedPoistion);


}
