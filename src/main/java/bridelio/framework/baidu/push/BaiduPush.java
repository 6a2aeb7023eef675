/*
 * Starts the Baidu push service with the api_key meta-data from the manifest, passing the
 * application context, and the bind result later arrives at BaiduPushReceiver. If the package info
 * can't be found, the error is only logged and no service is started.
 */
package bridelio.framework.baidu.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;

/** 百度云推送：用清单meta-data "api_key"开始推送服务，绑定结果由BaiduPushReceiver交给服务器 */
public class BaiduPush {
	public static void register(Context context, String appVersion) {
		try {
			String apiKey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("api_key");
			PushManager.startWork(context.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, apiKey);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("BaiduPush", ex.toString());
		}
	}
}
