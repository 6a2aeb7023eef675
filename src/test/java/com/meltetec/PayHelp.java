package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.activity.BalancePayActivity;
import com.meltetec.domain.PayOrder;

import java.net.URL;
import java.util.Scanner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import bridelio.framework.utils.MD5Util;

/** Helpers for the pay screens' tests: users with money, the pay providers' stand-ins, paying through the balance screen. */
public class PayHelp {
	public static final String PAY_PASSWD = "666666";

	/** A new logged-in user with the pay password 666666 and the given balance. */
	public static void richUser(double balance) {
		Fixtures.newUser("1");
		assertEquals(0, DataClient.getInstance().setPayPasswd(MD5Util.getMD5String(Fixtures.PASSWD), MD5Util.getMD5String(PAY_PASSWD)).intValue());
		if (balance > 0)
			charge(balance);
	}

	/** Charges the logged-in user's balance through an order that Alipay's notice pays. */
	public static void charge(double amount) {
		PayOrder po = new PayOrder();
		po.setBusiness("charge");
		po.setSummary("转入");
		po.setPayMode(3);
		po.setAmount(amount);
		String no = (String) DataClient.getInstance().submitPayOrder(po).get("OrderNo");
		assertEquals("success", http("alipay/notify?out_trade_no=" + no + "&trade_no=t" + no + "&trade_status=TRADE_SUCCESS"));
	}

	/** A GET on the stub server, e.g. wxpay/pay?prepay_id=..., the user paying in WeChat. */
	public static String http(String path) {
		try (Scanner s = new Scanner(new URL(Global.getInstance().getServerUrl() + path).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static double balance() {
		return DataClient.getInstance().getUserInfo(0).getBalance();
	}

	public static PayOrder newestOrder() {
		return DataClient.getInstance().getPayOrders(1).get(0);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a pay screen's 余额支付 and opens the balance screen it starts, once the balance is shown. */
	public static BalancePayActivity openBalancePay(Activity screen) {
		screen.findViewById(R.id.balancePayLayout).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BalancePayActivity.class.getName(), started.intent.getComponent().getClassName());
		final BalancePayActivity pay = Robolectric.buildActivity(BalancePayActivity.class, started.intent).setup().get();
		Fixtures.until(() -> pay.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return pay;
	}

	/** Pays on the balance screen with the pay password and hands its result back to the pay screen. */
	public static void payByBalance(Activity screen, BalancePayActivity pay, String passwd) {
		((EditText) pay.findViewById(R.id.passwdEdit)).setText(passwd);
		pay.findViewById(R.id.payLayout).performClick();
		Fixtures.until(() -> "支付成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		shadowOf(screen).receiveResult(pay.getIntent(), Activity.RESULT_OK, null);
	}

	/** A pay screen closes with RESULT_OK, as its caller reads it. */
	public static void assertPaid(Activity screen) {
		assertEquals(true, screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
