// Stand-in for Baidu's push SDK (no registry serves it): startWork binds at once and hands generated ids to the app's receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class PushManager {
	private static final Random rnd = new Random();

	/** Binds the app (API key) to the push service; the receiver declared for ACTION_RECEIVE gets onBind. */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra("errorCode", 0);
		intent.putExtra("appid", "" + (1000000 + rnd.nextInt(9000000)));
		intent.putExtra("userId", "" + Math.abs(rnd.nextLong()));
		intent.putExtra("channelId", "" + Math.abs(rnd.nextLong()));
		intent.putExtra("requestId", "" + Math.abs(rnd.nextInt()));
		context.sendBroadcast(intent);
	}
}
