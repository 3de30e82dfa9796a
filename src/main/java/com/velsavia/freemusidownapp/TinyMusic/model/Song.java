/*
 * Mutable record for one song, filled in field by field through setters: its source, URL, file
 * name, title, artist and album, plus size, bitrate and length. Size, bitrate and length are held
 * as Strings, so no units or parsing apply here. Every object field starts null.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

public class Song {
	
	private String fileName;
	private String title;
	private String url;
	private String size;
	private String bitrate;
	private String length;
	private String artist;
	/**
	 * The ids are boxed so that unknown values can stay null.
	 */
	private Integer songId;
	private Integer albumId;
	private String album;
	
	/**
	 * Null until set; it is not defaulted to UNKNOWN.
	 */
	private SearchSource source;
	
	/**
	 * Stays -1 until setPosition is called, so -1 can be tested as "no position assigned".
	 */
	private int position = -1;	
		
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl(){ return this.url; }
	public void setUrl(String url){ this.url = url; }

	public String getBitrate() {
		return bitrate;
	}
	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}		
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Integer getSongId() {
		return songId;
	}
	public void setSongId(Integer songId) {
		this.songId = songId;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public SearchSource getSource() {
		return source;
	}
	public void setSource(SearchSource source) {
		this.source = source;
	}
	public Integer getAlbumId() {
		return albumId;
	}
	public void setAlbumId(Integer albumId) {
		this.albumId = albumId;
	}		
		
}
