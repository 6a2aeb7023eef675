/*
 * Drives ChargePayActivity under Robolectric by typing an amount into its field and clicking a
 * payment channel, then reads the shown prompt, the newest order and the user balance through
 * Fixtures and PayHelp. The Alipay test checks that an empty or lone "." amount is refused with a
 * prompt and that a 20 yuan charge ends unpaid, leaving the activity open and the balance at zero.
 * The WeChat test relies on pause followed by resume making the activity check the payment: first
 * with nothing paid, then after the pay endpoint has been called with the order's prepay id.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.meltetec.activity.ChargePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Charging the balance (转入), as MyAccountActivity opens it: Alipay unpaid by default, WeChat checked on return. */
@RunWith(RobolectricTestRunner.class)
public class ChargePayTest {
	/**
	 * setup() has already taken the activity through create, start and resume, so the amount field
	 * exists when its text is set; the controller is returned rather than the activity so a test
	 * can pause and resume that same instance.
	 */
	private ActivityController<ChargePayActivity> open(String amount) {
		ActivityController<ChargePayActivity> c = Robolectric.buildActivity(ChargePayActivity.class).setup();
		((EditText) c.get().findViewById(R.id.amountEdit)).setText(amount);
		return c;
	}

	@Test
	public void alipayAnswersUnpaidByDefault() {
		// The balance assertions at the end expect 0.0 here and 1.15 in the WeChat test, so the
		// user starts with no balance.
		PayHelp.richUser(0);
		ChargePayActivity a = open("").get();
		a.findViewById(R.id.alipayLayout).performClick();
		assertEquals("请输入转入金额。", Fixtures.prompt());
		Fixtures.clickOk();
		((EditText) a.findViewById(R.id.amountEdit)).setText(".");
		a.findViewById(R.id.alipayLayout).performClick();
		assertEquals("请输入转入金额。", Fixtures.prompt());
		Fixtures.clickOk();
		((EditText) a.findViewById(R.id.amountEdit)).setText("20");
		a.findViewById(R.id.alipayLayout).performClick();
		// The unpaid prompt arrives after the payment attempt, so the test waits for it instead of
		// asserting at once; pay status 0 means the order exists but is unpaid.
		Fixtures.until(() -> "支付未完成。".equals(Fixtures.prompt()));
		assertFalse(a.isFinishing());
		assertEquals(0, PayHelp.newestOrder().getPayStatus());
		assertEquals(0.0, PayHelp.balance(), 0.001);
	}

	@Test
	public void wechatOrderGetsItsPrepayIdAndIsCheckedOnReturn() {
		PayHelp.richUser(0);
		ActivityController<ChargePayActivity> c = open("1.15");
		c.get().findViewById(R.id.wxpayLayout).performClick();
		Fixtures.until(() -> PayHelp.newestOrder().getTradeNo().startsWith("wx"));
		// Pausing then resuming is what makes the activity check the payment; with nothing paid,
		// the checking prompt goes away and the activity stays open.
		c.pause().resume();
		assertEquals("检查支付结果...", Fixtures.prompt());
		Fixtures.until(() -> Fixtures.prompt() == null);
		assertFalse(c.get().isFinishing());

		// the user pays 1.15 yuan in WeChat: the order asked for 115 fen
		String first = PayHelp.newestOrder().getOrderNo();
		c.get().findViewById(R.id.wxpayLayout).performClick();
		// Waiting for a new order number ensures that the prepay id used below belongs to the
		// second order, not the first.
		Fixtures.until(() -> !PayHelp.newestOrder().getOrderNo().equals(first) && PayHelp.newestOrder().getTradeNo().startsWith("wx"));
		// Calls the pay endpoint with that prepay id, as WeChat would after the user pays, before
		// returning to the activity.
		assertEquals("{\"return_code\":\"SUCCESS\"}", PayHelp.http("wxpay/pay?prepay_id=" + PayHelp.newestOrder().getTradeNo()));
		c.pause().resume();
		Fixtures.until(() -> "转入成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		PayHelp.assertPaid(c.get());
		assertEquals(1.15, PayHelp.balance(), 0.001);
	}
}
