/*
 * Serializable bean for a city with id, province, city name, level and flag, each settable so
 * JSONUtil.toObject can fill it from the keys Id, Province, City, Level and Flag; absent keys
 * leave 0 or null.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 城市。
 */
@SuppressWarnings("serial")
public class City implements Serializable {
	private int id;
	private String province;
	private String city;
	private int level;
	private int flag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

}
