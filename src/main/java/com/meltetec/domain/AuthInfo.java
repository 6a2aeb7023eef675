/*
 * Serializable bean of authentication data: realname, idcard, authType and an images string, with
 * a setter for each so JSONUtil.toObject can fill it from keys such as Realname and AuthType.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 认证信息。
 */
@SuppressWarnings("serial")
public class AuthInfo implements Serializable {
	private String realname;
	private String idcard;
	private int authType;
	private String images;

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getIdcard() {
		return idcard;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

}
