/*
 * Holds the settings JSON as a lazily created singleton; load replaces the values only when the
 * text parses, and getValue returns null for a missing key.
 */
package com.meltetec;

import org.json.JSONObject;

/**
 * 服务器下发的设置，应用启动时由DataClient.getSettings()填充
 */
public class Settings {
	private static Settings _instance = null;
	private JSONObject values = new JSONObject();

	private Settings() { }

	public static Settings getInstance() {
		if (_instance == null) {
			_instance = new Settings();
		}
		return _instance;
	}

	public void load(String text) {
		try {
			values = new JSONObject(text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getValue(String key) {
		return values.optString(key, null);
	}
}
