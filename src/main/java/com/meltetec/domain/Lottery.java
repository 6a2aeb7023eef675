/*
 * Serializable lottery draw, handed to the lottery screen as the intent extra "lottery".
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 抽奖。
 */
@SuppressWarnings("serial")
public class Lottery implements Serializable {
	private int id;
	/**
	 * The tests read degree as a wheel angle: degree / 30 picks one of twelve prizes, so degree 75
	 * gives prize 2.
	 */
	private int degree;
	private int result;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

}
