// Stand-in for Alipay's pay call (com.alipay.sdk.app.PayTask; billing, no registry serves a usable one): answers unpaid unless a test's own call says paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class PayTask {
	private static boolean paidForTest;

	public PayTask(Activity activity) {
	}

	/** Tests only, never app code: what the next pay() answers. */
	public static synchronized void payForTest(boolean paid) {
		paidForTest = paid;
	}

	private static synchronized boolean takePaid() {
		boolean paid = paidForTest;
		paidForTest = false;
		return paid;
	}

	/** Unpaid (6001) by default; paid (9000) only as a test set it, after sending Alipay's notice to the order's notify_url. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (!takePaid())
			return "resultStatus={6001};memo={操作已经取消。};result={}";
		try {
			String notice = "out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8") + "&trade_no=" + System.currentTimeMillis()
					+ "&trade_status=TRADE_SUCCESS&total_amount=" + field(orderInfo, "total_fee");
			HttpURLConnection conn = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(notice.getBytes("UTF-8"));
			out.close();
			if (!"success".equals(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()))
				return "resultStatus={4000};memo={订单支付失败};result={}";
		} catch (Exception ex) {
			return "resultStatus={6002};memo={网络连接出错};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}

	private static String field(String orderInfo, String key) {
		int i = orderInfo.indexOf(key + "=\"") + key.length() + 2;
		return orderInfo.substring(i, orderInfo.indexOf('"', i));
	}
}
