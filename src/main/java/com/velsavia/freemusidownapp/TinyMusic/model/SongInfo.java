package com.velsavia.freemusidownapp.TinyMusic.model;

/**
 * One entry of a chart feed: its title, image URL and the term that searches for it.
 */
public class SongInfo {
	private String term;
	private String title;	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTerm() {
		return term;
	}
	public void setTerm(String term) {
		this.term = term;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	
	private String image;
}
