/*
 * A serializable data holder for one offer made against a buy record. It carries the ids of the
 * offer, the buy record and the offering user, the offer's time, type, amount, unread marker and
 * valid date, and the offering user's type, district, credit, real name, mobile and company. Each
 * field is set and read only through its plain getter and setter, with no checks or conversions.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 报价单。
 */
@SuppressWarnings("serial")
public class BuyOffer implements Serializable {
	/**
	 * No serialVersionUID is declared, so Java derives one from the class shape, and adding,
	 * removing or retyping a field makes earlier serialized instances fail to deserialize.
	 */
	private int id;
	private int buyId;
	private int userId;
	/**
	 * offerTime and validDate are plain strings, and no date format is parsed or enforced here.
	 */
	private String offerTime;
	private int offerType;
	/**
	 * A double, so amounts carry binary floating-point rounding; for example, 0.1 + 0.2 does not
	 * equal 0.3 exactly.
	 */
	private double offerNum;
	private int unread;
	private String validDate;
	private int dianBaoType;
	/**
	 * userType through userCompany sit beside userId, and nothing in this class keeps them in step
	 * with it.
	 */
	private int userType;
	private String userDistrict;
	private double userCredit;
	private String userRealname;
	private String userMobile;
	private String userCompany;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBuyId() {
		return buyId;
	}

	public void setBuyId(int buyId) {
		this.buyId = buyId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getOfferTime() {
		return offerTime;
	}

	public void setOfferTime(String offerTime) {
		this.offerTime = offerTime;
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

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public int getDianBaoType() {
		return dianBaoType;
	}

	public void setDianBaoType(int dianBaoType) {
		this.dianBaoType = dianBaoType;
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

	public String getUserRealname() {
		return userRealname;
	}

	public void setUserRealname(String userRealname) {
		this.userRealname = userRealname;
	}

	public String getUserMobile() {
		return userMobile;
	}

	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}

	public String getUserCompany() {
		return userCompany;
	}

	public void setUserCompany(String userCompany) {
		this.userCompany = userCompany;
	}

}
