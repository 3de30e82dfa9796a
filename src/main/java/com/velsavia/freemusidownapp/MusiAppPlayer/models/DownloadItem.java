/*
 * Holds a download entry's id, URL, title and bitrate, fixed at construction; getters return the
 * id, URL and title, while the bitrate has none.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.models;

public class DownloadItem {

    private long id;
    private String url;
    private String title;
    private int bitrate;

    public DownloadItem(long id, String url, String title, int bitrate){
        this.id = id;
        this.url = url;
        this.title = title;
        this.bitrate = bitrate;
    }

    public long getId(){
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

}
