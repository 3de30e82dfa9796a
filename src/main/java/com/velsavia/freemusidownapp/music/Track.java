/*
 * Holds one track's metadata, progress and state counters, tags and local audio and video files.
 * findLocalFile resolves a file by type: first the remembered File, then DbHelper.findPath. A
 * database hit is stored through setLocalFile, where type 0 means audio and any other type means
 * video, so later calls skip the query. getLocalPath turns the result into an absolute path.
 * getDurationText formats durationMs as clock text or falls back to a label.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;

import com.velsavia.freemusidownapp.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the metadata and the audio, video and play state that TrackCardAdapter displays.
 */
public class Track implements Serializable {
    /**
     * A random value from 0 to Integer.MAX_VALUE - 1, with no check that two tracks differ.
     */
    public int id = (int)(Math.random() * Integer.MAX_VALUE);
    public String title;
    public String channel;
    public String videoId;
    public String thumbnailUrl;
    public String extra;
    public String durationLabel;
    public boolean audioCached;
    public boolean videoCached;
    public int audioProgress = 0;
    public int audioState = 0;
    public int videoProgress = 0;
    public int videoState = 0;
    public long durationMs = -1L;
    public String label = null;
    public int playState = 0;
    public ArrayList<Integer> tags = new ArrayList<>();
    public File videoFile;
    public File audioFile;
    public int unusedFlag = 0;
    public String unusedText = "";
    public String unusedNullText = null;
    public int unusedNumber = 0;
    public int unusedCounter;
    public String unusedLabel = "";

    /**
     * durationMs stays at -1, the marker getDurationText checks, until it is assigned.
     */
    public Track(Context context, String title, String channel, String thumbnailUrl, String extra, String videoId, boolean audioCached, boolean videoCached) {
        this.title = title;
        this.channel = channel;
        this.thumbnailUrl = thumbnailUrl;
        this.extra = extra;
        this.videoId = videoId;
        this.audioCached = audioCached;
        this.videoCached = videoCached;
    }

    public void addTag(int tagId) {
        // contains compares boxed Integers with equals, so each tag id is stored at most once.
        if(!this.tags.contains(tagId)) {
            this.tags.add(tagId);
        }

    }

    public void clearTags() {
        // A new list replaces the old one, so a reference taken earlier keeps the old tags.
        this.tags = new ArrayList<>();
    }

    public String getDurationText(Context context) {
        if(this.durationMs != -1L) {
            Calendar calendar = Calendar.getInstance();
            // Fields 11, 12, 13 and 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Hour,
            // minute and millisecond are zeroed on the current date.
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(14, 0);
            // The whole duration goes into SECOND, and the lenient Calendar carries it into
            // minutes and hours. For example, 3725000 ms gives 3725 s, the time 01:02:05. From 24
            // hours on, the day rolls over and only the time of day is kept.
            calendar.set(13, (int)(this.durationMs / 1000L));
            SimpleDateFormat dateFormat;
            // Only durations strictly over 3600000 ms use R.string.hh_mm_ss. Exactly 3600000 ms
            // falls to R.string.mm_ss.
            if(this.durationMs > 3600000L) {
                dateFormat = new SimpleDateFormat(StringLoader.getDecodedString(context, R.string.hh_mm_ss), Locale.US);
            } else {
                dateFormat = new SimpleDateFormat(StringLoader.getDecodedString(context, R.string.mm_ss), Locale.US);
            }

            return dateFormat.format(calendar.getTime());
        } else {
            // -1 marks an unknown duration. Then the label from setDurationLabel is shown, or the
            // decoded error string if none is set.
            return this.durationLabel != null?this.durationLabel: StringLoader.getDecodedString(context, R.string.string_no_time_error);
        }
    }

    public void setDurationLabel(String durationLabel) {
        this.durationLabel = durationLabel;
    }

    public boolean isAudioCached() {
        return this.audioCached;
    }

    public boolean isVideoCached() {
        return this.videoCached;
    }

    public String getLocalPath(Context context, int type) {
        File file = this.findLocalFile(context, type);
        return file != null?file.getAbsolutePath():null;
    }

    public File findLocalFile(Context context, int type) {
        if(type == 0) {
            // Type 0 first tries the remembered audio file. If that file is missing, control falls
            // through to the database lookup below, because the video check needs type 1.
            try {
                if(this.audioFile != null && this.audioFile.exists()) {
                    return this.audioFile;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        File file;
        if(type == 1 && this.videoFile != null && this.videoFile.exists()) {
            file = this.videoFile;
        } else {
            // Fall back to the path stored in the downloads database
            String databasePath = DbHelper.getInstance(context).findPath(this.videoId, type);
            if(databasePath != null) {
                File databaseFile = new File(databasePath);
                if(databaseFile.exists()) {
                    // The found file is remembered, and for any type but 0 it goes into videoFile.
                    this.setLocalFile(databaseFile, type);
                    file = databaseFile;
                } else {
                    file = null;
                }
            } else {
                file = null;
            }
        }

        return file;
    }

    public void setLocalFile(File file, int type) {
        if(type == 0) {
            this.audioFile = file;
        } else {
            this.videoFile = file;
        }

    }
}
