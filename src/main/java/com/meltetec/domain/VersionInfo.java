/*
 * Serializable version record holding a description and a release file string, both null until
 * set; nothing here parses or checks the file value.
 */
package com.meltetec.domain;

import java.io.Serializable;

/**
 * 版本信息。
 */
@SuppressWarnings("serial")
public class VersionInfo implements Serializable {
	private String description;
	private String releaseFile;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReleaseFile() {
		return releaseFile;
	}

	public void setReleaseFile(String releaseFile) {
		this.releaseFile = releaseFile;
	}

}
