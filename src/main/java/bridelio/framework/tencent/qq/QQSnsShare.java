/*
 * Shares a web page to QQ friends. It reads the qq_app_id meta-data, packs title, summary, target
 * URL and image URL into a default-type share bundle, and hands it to Tencent's shareToQQ with the
 * calling activity. Only a completed share reaches the listener; errors and cancels are ignored,
 * and a null listener is allowed.
 */
package bridelio.framework.tencent.qq;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/** 通过QQ的SDK分享网页给QQ好友；AppID取清单的qq_app_id */
public class QQSnsShare {
	public static void share(Activity act, String title, String summary, String url, String imageUrl, final OnShareListener l) {
		String appId;
		try {
			// get with String.valueOf accepts a value the manifest parser stored as a number, as
			// an all-digit meta-data value is; a missing key gives the text "null".
			appId = String.valueOf(act.getPackageManager().getApplicationInfo(act.getPackageName(),
					PackageManager.GET_META_DATA).metaData.get("qq_app_id"));
		} catch (PackageManager.NameNotFoundException ex) {
			// A missing package becomes an unchecked exception here, whereas BaiduPush only logs
			// it.
			throw new RuntimeException(ex);
		}
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
		Tencent.createInstance(appId, act.getApplicationContext()).shareToQQ(act, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
				if (l != null)
					l.onComplete(response);
			}

			@Override
			public void onError(UiError e) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public interface OnShareListener {
		void onComplete(Object response);
	}
}
