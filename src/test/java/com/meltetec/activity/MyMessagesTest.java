/*
 * A Robolectric test of the messages list, with the data built up through Fixtures and DataClient
 * before the screen starts. One user publishes a buy request, a second verified user publishes
 * another and sends 19 offers on the first, and the first user then logs in. The screen then lists
 * 22 messages, which the test pages through and taps one by one. Each tap is checked for its read
 * mark and for the screen its kind opens. A last screen is started after sign-out to check how a
 * refused load is shown.
 */
package com.meltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.meltetec.DataClient;
import com.meltetec.Fixtures;
import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.controls.MessageItemView;
import com.meltetec.domain.BuyOffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/** My messages: paged, marked read on a tap, each kind opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class MyMessagesTest {
	private final DataClient dc = DataClient.getInstance();

	/**
	 * Unlike the info test, the list is looked up once, since this screen does not replace it.
	 */
	private static ListView rows(MyMessagesActivity a, int count) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
		Fixtures.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** Taps a row and returns the screen it starts. */
	private static Intent tap(MyMessagesActivity a, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void messagesArePagedMarkedReadAndOpenByKind() {
		// newUser returns the mobile, which the test needs to log in as this user again later.
		String me = Fixtures.newUser("2");
		int myBuy = Fixtures.publishBuy().get("BuyId");
		// The verified user made here stays the current one, so the offers below are sent by this
		// user on the first user's request.
		Fixtures.newVerifiedUser("5");
		int theirBuy = Fixtures.publishBuy().get("BuyId");
		for (int i = 0; i < 19; i++) {
			BuyOffer offer = new BuyOffer();
			offer.setBuyId(myBuy);
			offer.setOfferType(1);
			offer.setOfferNum(1000);
			// A result of 0 means the offer was accepted.
			assertEquals(0, dc.submitBuyOffer(offer).intValue());
		}
		dc.login(me, Fixtures.PASSWD);

		// newest first: 19 offers (buy2), a request for my brand (buy1), then the welcome url and content
		MyMessagesActivity a = Robolectric.buildActivity(MyMessagesActivity.class).setup().get();
		PullToRefreshListView ptr = a.findViewById(R.id.listView);
		// A first page of 20 messages plus the leading row; one pull-up adds the last 2.
		ListView list = rows(a, 21);
		Fixtures.pullUp(ptr);
		rows(a, 23);
		Fixtures.pullUp(ptr);
		Fixtures.until(() -> "没有数据啦。".equals(ShadowToast.getTextOfLatestToast()));

		MessageItemView row = (MessageItemView) list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.indicatorImage).getVisibility());
		list.performItemClick(row, 1, 0);
		// The unread mark is hidden at once, on the tap itself, before the server confirms.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.indicatorImage).getVisibility());
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BuyDetail2Activity.class.getName(), started.getComponent().getClassName());
		assertEquals(myBuy, started.getIntExtra("id", 0));
		// Marking the message read on the server happens in the background, so the test waits for
		// it; the newest message is first on page 1.
		Fixtures.until(() -> dc.getMessages(1).get(0).getIsRead() == 1);
		assertEquals(0, dc.getMessages(1).get(1).getIsRead());

		// Row 20 is the twentieth message, the request on the other user's buy, which opens the
		// ordinary buy detail screen rather than BuyDetail2.
		started = tap(a, list, 20);
		assertEquals(BuyDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(theirBuy, started.getIntExtra("id", 0));
		started = tap(a, list, 21);
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("app_user_reg_license.html", started.getStringExtra("url"));
		started = tap(a, list, 22);
		assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(100, started.getIntExtra("id", 0));
		assertEquals("欢迎注册，请先看看新手指南", started.getStringExtra("title"));

		MyApplication.getCurrent().signOut();
		// Two rows: the leading row and one whose item is the error text.
		list = rows(Robolectric.buildActivity(MyMessagesActivity.class).setup().get(), 2);
		// signed out, the server refuses the list, and the screen says the load failed
		assertEquals("读取数据失败，请稍后重试。", list.getAdapter().getItem(1));
	}
}
