/*
 * Serializable search filter for listings: brand, user, models, cities and page number.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 车源查询条件。
 */
@SuppressWarnings("serial")
public class SellCondition implements Serializable {
	private int brandId;
	private int userId;
	/**
	 * models and cities start as empty strings rather than null, so a fresh condition can be read
	 * or joined without a null check; the ints start at 0.
	 */
	private String models = "";
	private String cities = "";
	private int page;

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getModels() {
		return models;
	}

	public void setModels(String models) {
		this.models = models;
	}

	public String getCities() {
		return cities;
	}

	public void setCities(String cities) {
		this.cities = cities;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

}
