package com.velsavia.freemusidownapp.TinyMusic.model;

/**
 * Metadata for one song. The source field records which search source it came from.
 */
public class Song {
	
	private String fileName;
	private String downloadUrl;
	private String filePath;
	private String coverUrl;
	private String artist;
	private String genre;
	private String album;
	/**
	 * Year and duration are boxed so that unknown values can stay null.
	 */
	private Integer year;
	private Integer durationSeconds;
	private String title;
	
	private SearchSource source;
	
	/**
	 * Starts at -1 until setPosition is called.
	 */
	private int position = -1;	
		
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFilePath(){ return this.filePath; }
	public void setFilePath(String filepath){ this.filePath = filepath; }

	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getCoverUrl() {
		return coverUrl;
	}
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}		
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Integer getYear() {
		return year;
	}
	public void setYear(Integer year) {
		this.year = year;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public SearchSource getSource() {
		return source;
	}
	public void setSource(SearchSource source) {
		this.source = source;
	}
	public Integer getDurationSeconds() {
		return durationSeconds;
	}
	public void setDurationSeconds(Integer durationSeconds) {
		this.durationSeconds = durationSeconds;
	}		
		
}
