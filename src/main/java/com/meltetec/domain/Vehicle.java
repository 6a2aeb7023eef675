/*
 * Serializable vehicle entry with its own id and name, the brand and models it belongs to, a price
 * and two colour strings; the tests hand one to a publish screen as the intent extra "vehicle".
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 车款。
 */
@SuppressWarnings("serial")
public class Vehicle implements Serializable {
	private int id;
	private String name;
	/**
	 * brandId and brandName, and modelsId and modelsName, are kept side by side with nothing
	 * linking them, so changing an id leaves its name as it was.
	 */
	private int brandId;
	private String brandName;
	private int modelsId;
	private String modelsName;
	private double price;
	private String colors;
	private String colors2;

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

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public int getModelsId() {
		return modelsId;
	}

	public void setModelsId(int modelsId) {
		this.modelsId = modelsId;
	}

	public String getModelsName() {
		return modelsName;
	}

	public void setModelsName(String modelsName) {
		this.modelsName = modelsName;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getColors() {
		return colors;
	}

	public void setColors(String colors) {
		this.colors = colors;
	}

	public String getColors2() {
		return colors2;
	}

	public void setColors2(String colors2) {
		this.colors2 = colors2;
	}

}
