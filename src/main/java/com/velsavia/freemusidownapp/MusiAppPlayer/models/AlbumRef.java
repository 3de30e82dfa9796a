/*
 * Read-only holder for an album's id, title and track count, all set in the constructor; a
 * position value is stored too, but no getter returns it.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.models;

public class AlbumRef {

    private long id;
    private String title;
    private int trackCount;
    private int position;

    public AlbumRef(long id, String title, int trackCount, int position){
        this.id = id;
        this.title = title;
        this.trackCount = trackCount;
        this.position = position;
    }

    public long getId(){
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackCount() {
        return trackCount;
    }

}
