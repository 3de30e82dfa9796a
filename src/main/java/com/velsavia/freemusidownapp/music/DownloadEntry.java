/*
 * Serializable record of one saved download, holding a title, a file path and a video id, plus
 * active and selected flags that stay false here.
 */
package com.velsavia.freemusidownapp.music;

import java.io.File;
import java.io.Serializable;

public class DownloadEntry implements Serializable {
    public boolean active;
    public boolean selected;
    public String path;
    public String title;
    public String videoId;

    public DownloadEntry(String title, String path, String videoId) {
        this.title = title;
        this.path = path;
        this.videoId = videoId;
    }

    public boolean fileExists() {
        // A null path makes the File constructor throw NullPointerException.
        File localFile = new File(this.path);
        return localFile.exists();
    }

    @Override
    public String toString() {
        return this.title == null? "":this.title;
    }
}
