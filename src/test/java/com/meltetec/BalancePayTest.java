/*
 * Robolectric tests for paying from the balance. The sell side's contact-fee and guarantee screens
 * open the balance pay screen, which checks the amount, the balance and the pay password before
 * paying. The pay-password screen checks its fields one at a time, and the server then accepts the
 * new password.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.meltetec.activity.BalancePayActivity;
import com.meltetec.activity.SellAssurePayActivity;
import com.meltetec.activity.SellInfoPayActivity;
import com.meltetec.activity.SetPayPasswdActivity;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bridelio.framework.utils.MD5Util;

/** Balance pay with the pay password, from the sell side's pay screens, and setting the pay password. */
@RunWith(RobolectricTestRunner.class)
public class BalancePayTest {
	private final DataClient dc = DataClient.getInstance();

	@Test
	public void contactFeeIsPaidFromTheBalanceWithThePayPassword() {
		PayHelp.richUser(100);
		SellInfo si = dc.getSellInfos().get(0);
		// The contact-fee screen takes its amount from this setting, so the test waits for it
		// before opening the screen.
		Fixtures.until(() -> Settings.getInstance().getValue("sell_contact_view_amount") != null);
		SellInfoPayActivity screen = Robolectric.buildActivity(SellInfoPayActivity.class, new Intent().putExtra("sellinfo", si)).setup().get();
		assertEquals("￥5.00元", PayHelp.text(screen, R.id.amountText));
		BalancePayActivity pay = PayHelp.openBalancePay(screen);
		assertEquals("￥100.00元", PayHelp.text(pay, R.id.balanceText));
		// A tap with no password is refused with a prompt; a wrong one gets a password error and
		// leaves the balance at 100.
		pay.findViewById(R.id.payLayout).performClick();
		assertEquals("请输入支付密码。", Fixtures.prompt());
		Fixtures.clickOk();
		((EditText) pay.findViewById(R.id.passwdEdit)).setText("000000");
		pay.findViewById(R.id.payLayout).performClick();
		Fixtures.until(() -> "支付密码错误。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(100.0, PayHelp.balance(), 0.001);

		PayHelp.payByBalance(screen, pay, PayHelp.PAY_PASSWD);
		PayHelp.assertPaid(screen);
		// The fee comes out of the balance, 100 - 5 = 95, and the contact check for this listing,
		// keyed by its modelsId, now returns 1.
		assertEquals(95.0, PayHelp.balance(), 0.001);
		assertEquals(1, dc.checkSellInfoPay(si.getModelsId()).intValue());
	}

	@Test
	public void guaranteeForAListingNeedsEnoughBalance() {
		PayHelp.richUser(50);
		SellInfo si = dc.getSellInfos().get(0);
		SellAssurePayActivity screen = Robolectric.buildActivity(SellAssurePayActivity.class, new Intent().putExtra("sellinfo", si)).setup().get();
		((EditText) screen.findViewById(R.id.amountEdit)).setText(".");
		screen.findViewById(R.id.balancePayLayout).performClick();
		assertEquals("请输入转入金额。", Fixtures.prompt());
		Fixtures.clickOk();
		((EditText) screen.findViewById(R.id.amountEdit)).setText("80");
		// 支付 tapped while the balance is still being read does nothing
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		screen.findViewById(R.id.balancePayLayout).performClick();
		BalancePayActivity early = Robolectric.buildActivity(BalancePayActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		// Resetting brings back normal task running before the real pay screen is opened.
		ShadowPausedAsyncTask.reset();
		early.findViewById(R.id.payLayout).performClick();
		assertNull(Fixtures.prompt());
		BalancePayActivity pay = PayHelp.openBalancePay(screen);
		pay.findViewById(R.id.payLayout).performClick();
		// No password has been entered, yet the prompt is about the balance, so 80 against a
		// balance of 50 is refused before the password is looked at.
		assertEquals("余额不足，请充值后支付或选择其它支付方式。", Fixtures.prompt());
		Fixtures.clickOk();

		((EditText) screen.findViewById(R.id.amountEdit)).setText("30");
		PayHelp.payByBalance(screen, PayHelp.openBalancePay(screen), PayHelp.PAY_PASSWD);
		PayHelp.assertPaid(screen);
		// 50 - 30 leaves 20; the order records business sell_assure with the listing's id, not its
		// modelsId, as bizData.
		assertEquals(20.0, PayHelp.balance(), 0.001);
		assertEquals("sell_assure", PayHelp.newestOrder().getBusiness());
		assertEquals("" + si.getId(), PayHelp.newestOrder().getBizData());
	}

	@Test
	public void payPasswordIsSetWithTheLoginPassword() {
		Fixtures.newUser("1");
		SetPayPasswdActivity a = Robolectric.buildActivity(SetPayPasswdActivity.class).setup().get();
		// Each step fills one field and keeps the earlier ones. The prompts therefore follow the
		// checks in order: empty login password, empty pay password, empty repeat, mismatched
		// repeat, the login password being rejected, then success.
		int[] fields = {R.id.passwdEdit, R.id.passwdEdit, R.id.payPasswdEdit, R.id.repeatPasswdEdit, R.id.repeatPasswdEdit, R.id.passwdEdit};
		String[][] steps = {{"", "请输入登录密码。"}, {"wrong", "请输入支付密码。"}, {"135790", "请输入重复密码。"},
				{"135791", "重复密码不正确。"}, {"135790", "登录密码不正确。"}, {Fixtures.PASSWD, "设置成功。"}};
		for (int i = 0; i < fields.length; i++) {
			String[] step = steps[i];
			((EditText) a.findViewById(fields[i])).setText(step[0]);
			a.findViewById(R.id.okLayout).performClick();
			// Some prompts only come with a later reply, so each step waits for its prompt before
			// confirming it.
			Fixtures.until(() -> step[1].equals(Fixtures.prompt()));
			Fixtures.clickOk();
		}
		assertEquals(true, a.isFinishing());

		// the server takes the new pay password: this user's payment now fails for the balance (3), not the password (2)
		PayOrder po = new PayOrder();
		po.setBusiness("sell");
		po.setBizData("" + dc.getSellInfos().get(0).getModelsId());
		po.setAmount(5);
		po.setPayMode(1);
		// submitPayOrder takes the MD5 of the pay password; in this call payMode 1 goes with the
		// balance, and for business "sell" bizData holds the listing's modelsId.
		assertEquals(3, dc.submitPayOrder(po, MD5Util.getMD5String("135790")).get("Result"));
	}
}
