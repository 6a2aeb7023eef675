/*
 * Serializable bean for a brand with id, name and letter; under JSONUtil.toObject the setter names
 * map to the JSON keys Id, Name and Letter.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 品牌。
 */
@SuppressWarnings("serial")
public class Brand implements Serializable {
	private int id;
	private String name;
	private String letter;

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

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

}
