/*
 * Holds a playlist's id, title and size; only the title can change after construction, through
 * setTitle, so a rename keeps the same id and size.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.models;

/**
 * Model Class for Playlists
 */
public class Playlist {

    private long id;
    private String title;
    private int size;

    public Playlist( long id, String title, int size ) {
        this.id = id;
        this.title = title;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize(){
        return size;
    }
}
