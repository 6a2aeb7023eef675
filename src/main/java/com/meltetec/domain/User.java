/*
 * Serializable profile of the signed-in user: real name, company, mobile, auth type, credit, score
 * and balance, held as plain fields behind accessors.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 用户。
 */
@SuppressWarnings("serial")
public class User implements Serializable {
	private String realname;
	private String company;
	private String mobile;
	/**
	 * authType is an int code with no meaning defined in this class; it is 0 until set.
	 */
	private int authType;
	/**
	 * credit and balance are doubles while score is an int, so fractions are kept for credit and
	 * balance but score holds only whole numbers.
	 */
	private double credit;
	private int score;
	private double balance;

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public double getCredit() {
		return credit;
	}

	public void setCredit(double credit) {
		this.credit = credit;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

}
