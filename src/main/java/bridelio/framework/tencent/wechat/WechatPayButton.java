/*
 * Inflates a pay button layout and, on doPay, runs an AsyncTask that posts the order as a form to
 * the URL in the manifest meta-data wxpay_server_url and reads a prepay id from the JSON reply.
 * The prepay id goes to the listener on the worker thread first. onPostExecute then builds and
 * sends a PayReq through the WeChat SDK on the main thread, using the app id from the
 * wechat_app_id meta-data. Any failure in the request yields null, and no payment is started.
 */
package bridelio.framework.tencent.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;

import bridelio.framework.wechat.R;

/**
 * 微信支付按钮：doPay在后台向微信支付服务器（清单的wxpay_server_url）取预支付号，
 * 在后台线程交给WechatPayListener，再通过微信SDK发起支付
 */
public class WechatPayButton extends LinearLayout {
	private WechatPayListener listener;

	public WechatPayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.wechat_pay_button, this);
	}

	public void setWechatPayListener(WechatPayListener listener) {
		this.listener = listener;
	}

	public void doPay(OrderInfo info, Activity activity) {
		new PayAsyncTask(activity).execute(info);
	}

	/**
	 * Reads one string from the application's manifest meta-data, giving null for an absent key; a
	 * missing package is rethrown unchecked.
	 */
	private static String getMetaData(Activity activity, String name) {
		try {
			return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** 统一下单，返回预支付号，失败时返回null */
	private static String getPrepayId(String serverUrl, OrderInfo info) {
		try {
			// The server gets only out_trade_no, total_fee in fen and the URL-encoded body; e.g.
			// order A1 for 1.50 yuan sends out_trade_no=A1&total_fee=150&body=...
			String form = "out_trade_no=" + URLEncoder.encode(info.orderNo, "UTF-8") + "&total_fee=" + info.amount
					+ "&body=" + URLEncoder.encode(info.body, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// The \A delimiter makes Scanner return the whole reply as one token; an empty reply
			// throws, and the catch turns that into null.
			JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			conn.disconnect();
			// Only a return_code of SUCCESS counts; a SUCCESS reply without prepay_id throws from
			// getString and also ends as null.
			return "SUCCESS".equals(json.optString("return_code")) ? json.getString("prepay_id") : null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private class PayAsyncTask extends AsyncTask<OrderInfo, Integer, String> {
		private Activity activity;

		public PayAsyncTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(OrderInfo... params) {
			// The listener is called here on the worker thread, so it must not touch views
			// directly.
			String prepayId = getPrepayId(getMetaData(activity, "wxpay_server_url"), params[0]);
			if (prepayId != null && listener != null)
				listener.onGetPrepayIdComplete(prepayId);
			return prepayId;
		}

		@Override
		protected void onPostExecute(String prepayId) {
			if (prepayId == null)
				return;
			String appId = getMetaData(activity, "wechat_app_id");
			IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
			api.registerApp(appId);
			PayReq req = new PayReq();
			req.appId = appId;
			req.prepayId = prepayId;
			req.packageValue = "Sign=WXPay";
			// The nonce is a random UUID with its dashes removed, 32 hex characters, and the
			// timestamp is in seconds, not milliseconds.
			req.nonceStr = UUID.randomUUID().toString().replace("-", "");
			req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			api.sendReq(req);
		}
	}

	public interface WechatPayListener {
		void onGetPrepayIdComplete(String prepayId);
	}
}
