/*
 * Serializable holder of an id, title, text body, image id and publication time; the time is kept
 * as a String, so nothing here parses or checks its format, and every field is only set and read
 * through accessors.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 资讯。
 */
@SuppressWarnings("serial")
public class Info implements Serializable {
	private int id;
	private String title;
	private String content;
	private String pubTime;
	private int imageId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

}
