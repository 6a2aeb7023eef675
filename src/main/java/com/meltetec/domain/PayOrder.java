/*
 * Serializable payment order as the data layer submits and lists it: order and trade numbers, the
 * business and its data, a summary, the pay mode and status, the amount and the pay time. Every
 * field is plain and reached only through accessors, with no checks on any value.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 支付订单。
 */
@SuppressWarnings("serial")
public class PayOrder implements Serializable {
	private String orderNo;
	private String tradeNo;
	/**
	 * The tests use business values "charge", "sell", "sell_assure" and "buy_assure"; bizData then
	 * holds, as a string, the id the payment is for.
	 */
	private String business;
	private String bizName;
	private String bizData;
	private String summary;
	private int subscription;
	private int payMode;
	/**
	 * Amount is a double, so whole and half amounts such as 30 + 12.5 add exactly, but a value
	 * like 0.1 is not held exactly.
	 */
	private double amount;
	private int payStatus;
	private String payTime;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getBusiness() {
		return business;
	}

	public void setBusiness(String business) {
		this.business = business;
	}

	public String getBizName() {
		return bizName;
	}

	public void setBizName(String bizName) {
		this.bizName = bizName;
	}

	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getSubscription() {
		return subscription;
	}

	public void setSubscription(int subscription) {
		this.subscription = subscription;
	}

	public int getPayMode() {
		return payMode;
	}

	public void setPayMode(int payMode) {
		this.payMode = payMode;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

}
