/*
 * Serializable pair of an id and a name, set and read through plain accessors with no validation.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 车型。
 */
@SuppressWarnings("serial")
public class Models implements Serializable {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
