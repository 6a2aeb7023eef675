/*
 * Serializable holder of an id, a title, an image id and a text body, set and read through plain
 * accessors that do no checking; the ints start at 0 and the strings at null until set.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 内容。
 */
@SuppressWarnings("serial")
public class Content implements Serializable {
	private int id;
	private String title;
	private int imageId;
	private String content;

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

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
