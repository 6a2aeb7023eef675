/*
 * Robolectric tests that take the account screen through a fresh user's zero balance, an Alipay
 * charge, a refresh after a charge made outside the screen, and the pay-password menu entry. They
 * then check that the orders screen lists the user's orders newest first, pages them and shows
 * each one's pay status.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.meltetec.activity.ChargePayActivity;
import com.meltetec.activity.MyAccountActivity;
import com.meltetec.activity.MyOrdersActivity;
import com.meltetec.activity.SetPayPasswdActivity;
import com.meltetec.controls.PayOrderItemView;
import com.meltetec.domain.PayOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/** My account (balance, refresh, charge, the pay password entry) and my orders. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Taps the action icon, takes the popup menu that tap created and calls its item listener with
	 * the item of the given id, selecting it without drawing the popup.
	 */
	private static void menu(Activity a, int itemId) {
		a.findViewById(R.id.actionImage).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
	}

	@Test
	public void accountShowsTheBalanceAndReloadsItAfterACharge() {
		Fixtures.newUser("1");
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		Fixtures.until(() -> "￥0.00元".equals(PayHelp.text(a, R.id.balanceText)));
		assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

		// 转入 by Alipay, the stand-in set paid by this test
		a.findViewById(R.id.chargeLayout).performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		ChargePayActivity charge = Robolectric.buildActivity(ChargePayActivity.class, started).setup().get();
		((EditText) charge.findViewById(R.id.amountEdit)).setText("30");
		PayTask.payForTest(true);
		charge.findViewById(R.id.alipayLayout).performClick();
		Fixtures.until(() -> "转入成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		PayHelp.assertPaid(charge);
		// Feeding RESULT_OK back for the charge intent makes the account screen react: it prompts
		// for a pay password and reloads the balance, 0 + 30 = ￥30.00元.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("请设置余额支付密码。", Fixtures.prompt());
		Fixtures.until(() -> "￥30.00元".equals(PayHelp.text(a, R.id.balanceText)));

		// This charge bypasses the screen, so only the refresh menu item can move the shown
		// balance from 30 to 30 + 12.5 = 42.50.
		PayHelp.charge(12.5);
		menu(a, R.id.action_refresh);
		Fixtures.until(() -> "￥42.50元".equals(PayHelp.text(a, R.id.balanceText)));
		menu(a, R.id.action_set_paypasswd);
		assertEquals(SetPayPasswdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Leaving by the back icon returns the current balance in the result intent as the double
		// extra "balance".
		a.findViewById(R.id.backImage).performClick();
		assertEquals(42.5, shadowOf(a).getResultIntent().getDoubleExtra("balance", 0), 0.001);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersArePagedWithTheirStatus() {
		Fixtures.newUser("1");
		// Twenty unpaid charge orders of 1 plus the paid charge of 8 below make 21 orders, and the
		// paid one is the newest.
		for (int i = 0; i < 20; i++) {
			PayOrder po = new PayOrder();
			po.setBusiness("charge");
			po.setSummary("转入");
			po.setPayMode(2);
			po.setAmount(1);
			DataClient.getInstance().submitPayOrder(po);
		}
		PayHelp.charge(8);
		MyOrdersActivity a = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
		PullToRefreshListView ptr = a.findViewById(R.id.listView);
		ListView list = ptr.getRefreshableView();
		// Position 0 is not an order row, so 21 entries mean one leading entry and a first page of
		// 20 orders; the 21st order arrives with the next pull (count 22).
		Fixtures.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		// Newest first: position 1 is the paid charge of 8 and position 2 one of the unpaid
		// orders.
		PayOrderItemView paid = (PayOrderItemView) list.getAdapter().getView(1, null, list);
		PayOrderItemView unpaid = (PayOrderItemView) list.getAdapter().getView(2, null, list);
		assertEquals("支付成功", text(paid, R.id.statusText));
		assertEquals("￥8.00元", text(paid, R.id.amountText));
		assertEquals("未完成", text(unpaid, R.id.statusText));

		Fixtures.pullUp(ptr);
		Fixtures.until(() -> list.getAdapter().getCount() == 22);
		Fixtures.pullUp(ptr);
		// A pull past the last page adds no rows and shows this toast.
		Fixtures.until(() -> "没有数据啦。".equals(ShadowToast.getTextOfLatestToast()));
	}
}
