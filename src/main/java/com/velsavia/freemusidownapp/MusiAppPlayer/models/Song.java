/*
 * Describes one track by id, title, artist, duration, album id and file path, all set in the
 * constructor with no setters. The album id is what the detail screens use to load cover art. The
 * path has no getter but is still written when Gson serializes a Song.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.models;

/**
 * Model class for Song
 */
public class Song {

    private long id;
    private String title;
    private String artist;
    private int duration;
    private long albumId;
    private String path;

    public Song(long id, String title, String artist, int duration, long albumId, String path){
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getDuration() {
        return duration;
    }

    public long getAlbumId() {
        return albumId;
    }
}
