/*
 * Read-only holder for a song's id, title and track number, each set in the constructor and
 * returned unchanged by its getter.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.models;

public class SongRef {

    private long id;
    private String title;
    private int trackNumber;

    public SongRef(long id, String title, int trackNumber){
        this.id = id;
        this.title = title;
        this.trackNumber = trackNumber;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }
}
