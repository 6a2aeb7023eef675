/*
 * Serializable bean with one field, getter and setter per attribute of a buy record: ids and names
 * for brand, models and vehicle, price, colours, cities, user details and status flags. Its setter
 * names follow the key form that JSONUtil.toObject reads, e.g. setModelsId takes the key ModelsId,
 * and a missing key leaves the field at 0 or null.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 求购信息。
 */
@SuppressWarnings("serial")
public class BuyInfo implements Serializable {
	/**
	 * No serialVersionUID is declared, so the default one is computed from the class structure and
	 * changes when fields are added or removed.
	 */
	private int id;
	private int userId;
	private int brandId;
	private String brandName;
	private int modelsId;
	private String modelsName;
	private int vehicleId;
	private String vehicleName;
	/**
	 * JSONUtil.toObject fills double fields with getDouble, which also accepts integer JSON
	 * numbers, e.g. 120000 becomes 120000.0.
	 */
	private double price;
	private String colors;
	private String colors2;
	private int dianBaoType;
	private String cities;
	private String cityNames;
	private int tiCheDays;
	private String tiCheDate;
	private int subscription;
	private int shangPaiCityId;
	private String shangPaiDistrict;
	/**
	 * Kept as text; StringUtil.getTimeText2 can label such a string when it is in yyyy-MM-dd
	 * HH:mm:ss form.
	 */
	private String pubTime;
	private int userType;
	private double userCredit;
	private int verified;
	/**
	 * Flags such as verified and paid are ints, so a JSON true or false under their keys would
	 * make getInt in JSONUtil.toObject throw.
	 */
	private int paid;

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

	public int getTiCheDays() {
		return tiCheDays;
	}

	public void setTiCheDays(int tiCheDays) {
		this.tiCheDays = tiCheDays;
	}

	public String getTiCheDate() {
		return tiCheDate;
	}

	public void setTiCheDate(String tiCheDate) {
		this.tiCheDate = tiCheDate;
	}

	public int getSubscription() {
		return subscription;
	}

	public void setSubscription(int subscription) {
		this.subscription = subscription;
	}

	public int getShangPaiCityId() {
		return shangPaiCityId;
	}

	public void setShangPaiCityId(int shangPaiCityId) {
		this.shangPaiCityId = shangPaiCityId;
	}

	public String getShangPaiDistrict() {
		return shangPaiDistrict;
	}

	public void setShangPaiDistrict(String shangPaiDistrict) {
		this.shangPaiDistrict = shangPaiDistrict;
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

	public double getUserCredit() {
		return userCredit;
	}

	public void setUserCredit(double userCredit) {
		this.userCredit = userCredit;
	}

	public int getVerified() {
		return verified;
	}

	public void setVerified(int verified) {
		this.verified = verified;
	}

	public int getPaid() {
		return paid;
	}

	public void setPaid(int paid) {
		this.paid = paid;
	}

}
