package com.velsavia.freemusidownapp.TinyMusic.model;

/**
 * Holds one song's download status, progress, message and byte count.
 */
public class DownloadState {

    private DownloadStatus status;
    private int progress = 0;
    private String message;
    private int songId;
    private long bytesDownloaded = 0;

    /**
     * Mutable class for keeping track of download statuses
     */
    public DownloadState(int songId) {
        // A new download starts as PROCESSING with zero progress and zero bytes; message stays null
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
