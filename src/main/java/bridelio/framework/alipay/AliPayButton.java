/*
 * Wraps an inflated payment layout. doPay builds an Alipay order string from an OrderInfo and the
 * manifest meta-data, runs PayTask.pay on an AsyncTask worker thread, and parses the raw reply
 * into an AlipayResult for the listener on the UI thread. The listener is read only when the
 * payment finishes, so one set after doPay still gets the result; with no listener the result is
 * dropped.
 */
package bridelio.framework.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;
import com.meltetec.R;

import java.util.Locale;

/** 支付宝支付按钮：doPay在后台调用支付宝付款，结果在UI线程交给AliPayListener */
public class AliPayButton extends LinearLayout {
	private AliPayListener listener;

	public AliPayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.alipay_button, this);
	}

	public void setAliPayListener(AliPayListener listener) {
		this.listener = listener;
	}

	public void doPay(OrderInfo info, Activity activity) {
		// The order string, including the meta-data lookup, is built on the calling thread before
		// the task starts.
		new PayAsyncTask(activity).execute(getOrderString(info, activity));
	}

	/** 支付宝移动支付的订单串，通知地址取自清单的alipay_notify_url */
	private static String getOrderString(OrderInfo info, Activity activity) {
		String notifyUrl;
		try {
			notifyUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("alipay_notify_url");
		} catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
		// Each value is quoted and the pairs are joined with &. total_fee uses Locale.US so the
		// decimal mark is a dot, e.g. amount 12.5f becomes "12.50".
		return "out_trade_no=\"" + info.orderNo + "\"&subject=\"" + info.summary + "\"&body=\"" + info.body
				+ "\"&total_fee=\"" + String.format(Locale.US, "%.2f", info.amount) + "\"&notify_url=\"" + notifyUrl
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
	}

	private class PayAsyncTask extends AsyncTask<String, Integer, String> {
		private Activity activity;

		public PayAsyncTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			// PayTask.pay blocks until the payment flow returns its reply string, which is why it
			// runs in doInBackground.
			return new PayTask(activity).pay(params[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null)
				listener.onPayComplete(new AlipayResult(result));
		}
	}

	public interface AliPayListener {
		void onPayComplete(AlipayResult payResult);
	}
}
