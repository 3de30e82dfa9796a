package com.velsavia.freemusidownapp.TinyMusic.model;

/**
 * Holds a song link together with its title and artist text.
 */
public class SongInfo {
	private String url;
	private String title;	
	
	public String getArtist() {
		return title;
	}
	public void setArtist(String artist) {
		this.title = artist;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return artist;
	}
	public void setTitle(String title) {
		this.artist = title;
	}
	
	private String artist;
}
