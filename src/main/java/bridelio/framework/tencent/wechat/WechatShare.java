/*
 * Shares a web page to WeChat through the SDK. It reads the app id from the manifest meta-data
 * wechat_app_id, registers it, and wraps url, title and description in a media message with an
 * optional thumbnail. The message goes to the timeline for scene 1 and to a chat for any other
 * value.
 */
package bridelio.framework.tencent.wechat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 通过微信SDK分享网页，scene为0发给好友，1发到朋友圈；AppID取清单的wechat_app_id */
public class WechatShare {
	public static void share(Context ctx, int scene, String title, String description, String url, Bitmap thumb) {
		String appId;
		try {
			appId = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
		} catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
		IWXAPI api = WXAPIFactory.createWXAPI(ctx, appId);
		api.registerApp(appId);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// 缩略图不能超过32K
		if (thumb != null)
			msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 100, 100, true));

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Appending the current milliseconds gives each call its own transaction tag.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
