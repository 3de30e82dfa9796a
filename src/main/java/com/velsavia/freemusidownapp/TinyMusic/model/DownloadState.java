package com.velsavia.freemusidownapp.TinyMusic.model;

/**
 * Holds one song's download status, progress, path and byte count.
 */
public class DownloadState {

    private DownloadStatus status;
    private int progress = 0;
    private String path;
    private int songId;
    private long bytesDownloaded = 0;

    /**
     * Mutable class for keeping track of download statuses
     */
    public DownloadState(int songId) {
        // A new download starts as PROCESSING with zero progress and zero bytes; path stays null
        // until set.
        this.status = DownloadStatus.PROCESSING;
        this.songId = songId;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }
}
