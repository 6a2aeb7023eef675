/*
 * Lazily created singleton that reads server_url from manifest meta-data and the version name from
 * the package info. It then builds image, brand, models and avatar URLs by appending a path and
 * query parameters to that server URL.
 */
package com.meltetec;

import android.content.Context;
import android.content.pm.PackageManager;

public class Global {
	private static Global _instance = null;
	private String serverUrl;
	private String appVersion;

	private Global(Context context) {
		try {
			serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("server_url");
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Built from MyApplication.getCurrent(), so the first call must come after the application's
	 * onCreate has set that instance.
	 */
	public static Global getInstance() {
		if (_instance == null) {
			_instance = new Global(MyApplication.getCurrent());
		}
		return _instance;
	}

	/** 服务器地址（清单中的server_url） */
	public String getServerUrl() {
		return serverUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getImageUrl(String id, int width, int height) {
		// E.g. id abc at 200 by 100 gives the server URL followed by image?id=abc&w=200&h=100.
		return String.format("%simage?id=%s&w=%d&h=%d", serverUrl, id, width, height);
	}

	public String getBrandImageUrl(int brandId, int size) {
		return String.format("%sbrandimage?id=%d&size=%d", serverUrl, brandId, size);
	}

	public String getModelsImageUrl(int modelsId, int size) {
		return String.format("%smodelsimage?id=%d&size=%d", serverUrl, modelsId, size);
	}

	public String getUserAvatarUrl(int userId, int width) {
		return String.format("%savatar?userid=%d&w=%d", serverUrl, userId, width);
	}
}
