/*
 * Serializable message with an id, title, kind, business data string and read flag, filled and
 * read only through its accessors.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 消息。
 */
@SuppressWarnings("serial")
public class Message implements Serializable {
	private int id;
	private String title;
	private String msgKind;
	private String bizData;
	/**
	 * The read flag is an int, not a boolean, so whatever number is set is kept unchanged; it is 0
	 * until set.
	 */
	private int isRead;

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

	public String getMsgKind() {
		return msgKind;
	}

	public void setMsgKind(String msgKind) {
		this.msgKind = msgKind;
	}

	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

}
