/*
 * Read-only holder for an artist's name, image URL and a count, each set once in the constructor
 * and returned unchanged by its getter.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.models;

public class ArtistRef {

    private String name;
    private String imageUrl;
    private int count;

    public ArtistRef(String name, String imageUrl, int count){
        this.name = name;
        this.imageUrl = imageUrl;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCount() {
        return count;
    }
}
