/*
 * Serializable listing record, handed between screens as the intent extra "sellinfo". It carries
 * the ids and display names of brand, models and vehicle side by side, price and colours, the
 * offer terms, cities, validity, publication time and a few facts about the publishing user. All
 * of these are plain fields behind accessors with no checks, so any consistency between them is up
 * to whoever fills the record.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 车源。
 */
@SuppressWarnings("serial")
public class SellInfo implements Serializable {
	private int id;
	private int userId;
	/**
	 * Each id has a separately stored name; setting brandId, modelsId or vehicleId does not touch
	 * the matching name, so a caller changing one must set the other too.
	 */
	private int brandId;
	private String brandName;
	/**
	 * The contact-fee check in the tests is keyed by this models id
	 * (checkSellInfoPay(si.getModelsId())), not by the listing id.
	 */
	private int modelsId;
	private String modelsName;
	private int vehicleId;
	private String vehicleName;
	private double price;
	private String colors;
	private String colors2;
	private int offerType;
	/**
	 * offerNum is a double paired with the int offerType; this class does not interpret either, so
	 * how the number is read depends on the type set alongside it.
	 */
	private double offerNum;
	private int dianBaoType;
	/**
	 * cities and cityNames are parallel strings like the id and name pairs above; changing one
	 * leaves the other as it was.
	 */
	private String cities;
	private String cityNames;
	/**
	 * validDays and validDate are independent fields; neither is derived from the other here, so
	 * both must be set consistently by the caller.
	 */
	private int validDays;
	private String validDate;
	private String pubTime;
	private int userType;
	private String userDistrict;
	private double userCredit;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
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

	public int getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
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

	public int getOfferType() {
		return offerType;
	}

	public void setOfferType(int offerType) {
		this.offerType = offerType;
	}

	public double getOfferNum() {
		return offerNum;
	}

	public void setOfferNum(double offerNum) {
		this.offerNum = offerNum;
	}

	public int getDianBaoType() {
		return dianBaoType;
	}

	public void setDianBaoType(int dianBaoType) {
		this.dianBaoType = dianBaoType;
	}

	public String getCities() {
		return cities;
	}

	public void setCities(String cities) {
		this.cities = cities;
	}

	public String getCityNames() {
		return cityNames;
	}

	public void setCityNames(String cityNames) {
		this.cityNames = cityNames;
	}

	public int getValidDays() {
		return validDays;
	}

	public void setValidDays(int validDays) {
		this.validDays = validDays;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUserDistrict() {
		return userDistrict;
	}

	public void setUserDistrict(String userDistrict) {
		this.userDistrict = userDistrict;
	}

	public double getUserCredit() {
		return userCredit;
	}

	public void setUserCredit(double userCredit) {
		this.userCredit = userCredit;
	}

}
