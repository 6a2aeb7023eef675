/*
 * Robolectric tests for the buy side's pay screens: a deposit paid from the balance, the contact
 * fee paid by Alipay (first failing, then succeeding) and by WeChat, and a dealer's guarantee for
 * an offer. Each one is checked afterwards against the server's record of the request or the
 * newest order.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.meltetec.activity.BuyAssurePayActivity;
import com.meltetec.activity.BuyInfoPayActivity;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The buy side's payments: the deposit, the fee for the offers' contacts, the guarantee for an offer. */
@RunWith(RobolectricTestRunner.class)
public class BuyPayTest {
	private final DataClient dc = DataClient.getInstance();

	/** A buy request of the logged-in user, as the server has it. */
	private BuyInfo publishBuy() {
		// The request is read back by the id the publish reply gives under "BuyId", so the
		// returned object carries the server's fields and not only the ones set here.
		BuyInfo bi = new BuyInfo();
		bi.setVehicleId(111);
		bi.setCities("301");
		bi.setCityNames("广东广州");
		bi.setTiCheDays(7);
		return dc.getBuyInfo(dc.publishBuyInfo(bi).get("BuyId"));
	}

	@Test
	public void depositIsPaidFromTheBalance() {
		PayHelp.richUser(1200);
		BuyInfo bi = publishBuy();
		// The deposit is set only on this local copy carried by the intent; the server learns of
		// it through the payment, as the final check shows.
		bi.setSubscription(1000);
		// as BuyPublishFragment opens it
		Intent intent = new Intent().putExtra("buyinfo", bi).putExtra("subscription", 1);
		BuyInfoPayActivity screen = Robolectric.buildActivity(BuyInfoPayActivity.class, intent).setup().get();
		assertEquals("￥1000.00元", PayHelp.text(screen, R.id.amountText));
		PayHelp.payByBalance(screen, PayHelp.openBalancePay(screen), PayHelp.PAY_PASSWD);
		PayHelp.assertPaid(screen);
		// 1200 - 1000 leaves 200 in the balance.
		assertEquals(200.0, PayHelp.balance(), 0.001);
		assertEquals(1000, dc.getBuyInfo(bi.getId()).getSubscription());
	}

	@Test
	public void contactFeeByAlipayAndByWechatPaysForThatBuyRequest() {
		PayHelp.richUser(0);
		Fixtures.until(() -> Settings.getInstance().getValue("buy_offer_view_amount") != null);
		// as BuyDetail2Activity opens it: the buy request alone
		BuyInfo bi = publishBuy();
		BuyInfoPayActivity screen = Robolectric.buildActivity(BuyInfoPayActivity.class, new Intent().putExtra("buyinfo", bi)).setup().get();
		screen.findViewById(R.id.alipayLayout).performClick();
		// Before payForTest(true) the Alipay pay ends at 支付失败 and nothing is recorded; after it,
		// the same tap succeeds and the request is marked paid (1).
		Fixtures.until(() -> "支付失败".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		PayTask.payForTest(true);
		screen.findViewById(R.id.alipayLayout).performClick();
		Fixtures.until(() -> "支付成功".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		PayHelp.assertPaid(screen);
		assertEquals(1, dc.getBuyInfo(bi.getId()).getPaid());

		BuyInfo bi2 = publishBuy();
		ActivityController<BuyInfoPayActivity> c = Robolectric.buildActivity(BuyInfoPayActivity.class, new Intent().putExtra("buyinfo", bi2)).setup();
		c.get().findViewById(R.id.wxpayLayout).performClick();
		// Tapping WeChat creates an order whose trade number starts with "wx". The test pays that
		// prepay id through the HTTP endpoint itself, then pauses and resumes the screen so that
		// it checks the order and finishes.
		Fixtures.until(() -> PayHelp.newestOrder().getTradeNo().startsWith("wx"));
		assertEquals("" + bi2.getId(), PayHelp.newestOrder().getBizData());
		PayHelp.http("wxpay/pay?prepay_id=" + PayHelp.newestOrder().getTradeNo());
		c.pause().resume();
		Fixtures.until(() -> c.get().isFinishing());
		PayHelp.assertPaid(c.get());
		assertEquals(1, dc.getBuyInfo(bi2.getId()).getPaid());
	}

	@Test
	public void guaranteeForAnOfferIsPaidFromTheBalance() {
		assertEquals(0, dc.login(Fixtures.DEALER, Fixtures.PASSWD));
		BuyCondition cond = new BuyCondition();
		cond.setUserId(MyApplication.getCurrent().getUserId());
		cond.setPage(1);
		BuyInfo bi = null;
		List<BuyOffer> offers = null;
		// Walks the dealer's requests and stops querying once one has offers. For example, with A
		// (no offers), B (two) and C, bi ends as B and C's offers are never fetched.
		for (BuyInfo b : dc.getBuyInfos(cond))
			if (offers == null || offers.isEmpty())
				offers = dc.getBuyOffers((bi = b).getId());
		// The balance before paying, so the check below can subtract 1.5 from whatever the dealer
		// had.
		double balance = PayHelp.balance();
		// as BuyDetail2Activity opens it for one offer
		Intent intent = new Intent().putExtra("buyinfo", bi).putExtra("buyoffer", offers.get(0));
		BuyAssurePayActivity screen = Robolectric.buildActivity(BuyAssurePayActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.amountEdit)).setText(".");
		screen.findViewById(R.id.balancePayLayout).performClick();
		assertEquals("请输入转入金额。", Fixtures.prompt());
		Fixtures.clickOk();
		((EditText) screen.findViewById(R.id.amountEdit)).setText("1.5");
		// The dealer pays with its own pay password, not PayHelp.PAY_PASSWD.
		PayHelp.payByBalance(screen, PayHelp.openBalancePay(screen), "888888");
		PayHelp.assertPaid(screen);
		assertEquals(balance - 1.5, PayHelp.balance(), 0.001);
		assertEquals("buy_assure", PayHelp.newestOrder().getBusiness());
		// The newest order is the buy_assure one, and pay status 1 marks it paid.
		assertEquals(1, PayHelp.newestOrder().getPayStatus());
	}
}
