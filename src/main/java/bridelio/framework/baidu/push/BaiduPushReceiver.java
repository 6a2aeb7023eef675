/*
 * After a successful push bind, sends the appid, user, channel and request ids to the server
 * through DataClient on a new thread, so the network call does not block onBind. A nonzero
 * errorCode is logged and nothing is registered.
 */
package bridelio.framework.baidu.push;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.meltetec.DataClient;

/** 推送服务绑定后，在后台线程把百度的appid、userId、channelId登记到服务器 */
public class BaiduPushReceiver extends PushMessageReceiver {
	@Override
	public void onBind(Context context, final int errorCode, final String appid, final String userId, final String channelId,
			final String requestId) {
		if (errorCode != 0) {
			Log.e("BaiduPush", "bind failed: " + errorCode);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = DataClient.getInstance().registerBPushUser(appid, userId, channelId, requestId);
				Log.i("BaiduPush", "registerBPushUser: " + result);
			}
		}).start();
	}
}
