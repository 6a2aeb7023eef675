/*
 * Covers payment through DataClient: balance pay of a sell contact fee with a wrong and then the
 * right pay password, setting a pay password, refusal on too little balance, provider orders that
 * stay unpaid, message read flags and push registration. A balance order (mode 1) takes effect at
 * once, while an order with mode 3 only records what it is told until its provider confirms.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltetec.domain.Message;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bridelio.framework.utils.MD5Util;

/** The data layer's pay order, message and push jobs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataPayTest {
	private final DataClient dc = DataClient.getInstance();

	/**
	 * The fee order's bizData is the listing's models id, not its own id, and checkSellInfoPay is
	 * keyed the same way.
	 */
	private PayOrder contactFeeOrder(SellInfo si) {
		PayOrder po = new PayOrder();
		po.setBusiness("sell");
		po.setBizData("" + si.getModelsId());
		po.setSummary("查看车源联系方式");
		po.setPayMode(1);
		po.setAmount(5);
		return po;
	}

	@Test
	public void balancePayChecksThePayPasswordThenTakesEffect() {
		assertEquals(0, dc.login(Fixtures.DEALER, Fixtures.PASSWD));
		SellInfo si = null;
		// Picks the last listing not owned by the dealer whose models are not yet paid for; if
		// there is none, si stays null and the next line throws.
		for (SellInfo s : dc.getSellInfos())
			if (s.getUserId() != MyApplication.getCurrent().getUserId() && dc.checkSellInfoPay(s.getModelsId()) != 1)
				si = s;
		assertNull(dc.getUserBySell(si.getId()));
		double balance = dc.getUserInfo(0).getBalance();

		// A wrong pay password answers 2 and takes nothing, as the later balance check shows: only
		// the fee of 5 is gone.
		assertEquals(2, dc.submitPayOrder(contactFeeOrder(si), MD5Util.getMD5String("000000")).get("Result"));
		Map<String, Object> paid = dc.submitPayOrder(contactFeeOrder(si), MD5Util.getMD5String("888888"));
		assertEquals(0, paid.get("Result"));
		assertEquals(balance - 5, dc.getUserInfo(0).getBalance(), 0.001);
		assertEquals(1, dc.checkSellInfoPay(si.getModelsId()).intValue());
		assertNotNull(dc.getUserBySell(si.getId()).getMobile());

		// The order number from the answer finds the order with PayStatus 1, both alone and in
		// page 1 of the order list.
		String orderNo = (String) paid.get("OrderNo");
		assertEquals(1, dc.getPayOrderStatus(orderNo).get("PayStatus"));
		boolean listed = false;
		for (PayOrder po : dc.getPayOrders(1))
			listed |= po.getOrderNo().equals(orderNo) && po.getPayStatus() == 1;
		assertTrue(listed);
	}

	@Test
	public void tooLittleBalanceAndUnpaidOrders() {
		Fixtures.newUser("1");
		// setPayPasswd takes the login password's digest, then the new pay password's; a wrong
		// login password answers 3.
		assertEquals(0, dc.setPayPasswd(MD5Util.getMD5String(Fixtures.PASSWD), MD5Util.getMD5String("111111")).intValue());
		assertEquals(3, dc.setPayPasswd(MD5Util.getMD5String("wrong"), MD5Util.getMD5String("111111")).intValue());
		SellInfo si = dc.getSellInfos().get(0);
		// A fresh user's balance is 0, so paying the fee of 5 answers 3.
		assertEquals(3, dc.submitPayOrder(contactFeeOrder(si), MD5Util.getMD5String("111111")).get("Result"));

		// an order for a pay provider stays unpaid until the provider says so
		PayOrder charge = new PayOrder();
		charge.setBusiness("charge");
		charge.setSummary("余额转入");
		charge.setPayMode(3);
		charge.setAmount(10);
		Map<String, Object> submitted = dc.submitPayOrder(charge);
		assertEquals(0, submitted.get("Result"));
		String orderNo = (String) submitted.get("OrderNo");
		// The status update is accepted and the trade status is stored, but PayStatus stays 0 and
		// no money reaches the balance.
		assertEquals(0, dc.updatePayOrderStatus(orderNo, "", "9000"));
		Map<String, Object> status = dc.getPayOrderStatus(orderNo);
		assertEquals(0, status.get("PayStatus"));
		assertEquals("9000", status.get("TradeStatus"));
		assertEquals(0.0, dc.getUserInfo(0).getBalance(), 0.001);
		// updatePayOrder with the order and trade numbers answers 0, and page 1 of the orders
		// holds only this order.
		charge.setOrderNo(orderNo);
		charge.setTradeNo("wx-prepay-1");
		assertEquals(0, dc.updatePayOrder(charge));
		assertEquals(1, dc.getPayOrders(1).size());
	}

	@Test
	public void messagesAreListedAndMarkedRead() {
		Fixtures.newUser("1");
		// A new user already has at least one message, and the first is unread.
		List<Message> messages = dc.getMessages(1);
		assertFalse(messages.isEmpty());
		Message m = messages.get(0);
		assertEquals(0, m.getIsRead());
		// The mark call's result isn't checked; rereading shows the flag set to 1.
		dc.markMessageAsRead(m.getId());
		assertEquals(1, dc.getMessages(1).get(0).getIsRead());
	}

	@Test
	public void pushUserIsRegistered() {
		// Registers a push user with four ids and answers 0 without needing a login.
		assertEquals(0, dc.registerBPushUser("app1", "u1", "c1", "r1"));
	}
}
