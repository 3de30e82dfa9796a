/*
 * Plain mutable holder for one feed item: its position, title, link and date. Every field is null
 * until its setter is called, since there is no constructor setting them.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

import java.util.Date;

public class FeedEntry {
	private Integer index;
	private String title;
	private String link;
	private Date date;
	
	public Integer getIndex() {
		return index;
	}
	public void setIndex(Integer index) {
		this.index = index;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}
