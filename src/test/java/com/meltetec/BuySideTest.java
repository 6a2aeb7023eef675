package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.activity.BalancePayActivity;
import com.meltetec.activity.BuyAssurePayActivity;
import com.meltetec.activity.BuyDetail2Activity;
import com.meltetec.activity.BuyEditActivity;
import com.meltetec.activity.BuyInfoPayActivity;
import com.meltetec.activity.BuyOfferActivity;
import com.meltetec.activity.BuyPublish2Activity;
import com.meltetec.activity.BuyPublishActivity;
import com.meltetec.activity.ChooseCity2Activity;
import com.meltetec.activity.ChooseCity3Activity;
import com.meltetec.activity.ChooseVehicle2Activity;
import com.meltetec.activity.LotteryActivity;
import com.meltetec.activity.MyBuysActivity;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;
import com.meltetec.domain.City;
import com.meltetec.domain.Lottery;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/** The buy side: requests and their filter, offers and the lottery, publishing, my requests and their offers. */
@RunWith(RobolectricTestRunner.class)
public class BuySideTest {
	private static final String[] PRIZES = { "谢谢参与。", "您获得了100元现金。", "您获得了20积分。", "您获得了1元现金。", "谢谢参与。", "您获得了10元现金。",
			"谢谢参与。", "您获得了2元现金。", "您获得了10积分。", "您获得了5元现金。", "谢谢参与。", "您获得了50积分。" };
	private final DataClient dc = DataClient.getInstance();

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen the given one started last, as the given class; returns the intent it was started with. */
	private static Intent started(Activity a, Class<?> cls) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		return r.intent;
	}

	/** That started screen answers OK with the given data, as the choosers and pay screens do. */
	private static void answer(Activity a, Class<?> cls, Intent data) {
		shadowOf(a).receiveResult(started(a, cls), Activity.RESULT_OK, data);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a view and checks the prompt it shows; no prompt expected when null. */
	private static void expect(Activity a, int id, String prompt) {
		if (prompt == null)
			return;
		a.findViewById(id).performClick();
		assertEquals(prompt, Fixtures.prompt());
		Fixtures.clickOk();
	}

	/** Picks an item in the latest single-choice dialog and confirms it. */
	private static void choose(int index) {
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static ListView list(View root) {
		ListView lv = ((PullToRefreshListView) root.findViewById(R.id.listView)).getRefreshableView();
		Fixtures.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		return lv;
	}

	private static BuyInfo item(ListView lv, int pos) {
		Object o = lv.getAdapter().getItem(pos);
		return o instanceof BuyInfo ? (BuyInfo) o : null;
	}

	/** The row of the given request, drawn as the list draws it (null if not listed). */
	private static View row(ListView lv, int id) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item(lv, i) != null && item(lv, i).getId() == id)
				return lv.getAdapter().getView(i, null, lv);
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void pullUpAtTheEnd(PullToRefreshListView ptr) {
		ptr.getRefreshableView().setSelection(ptr.getRefreshableView().getCount() - 1);
		ShadowLooper.idleMainLooper();
		Fixtures.pullUp(ptr);
	}

	private static City city(int id, String province, String city) {
		City c = new City();
		c.setId(id);
		c.setProvince(province);
		c.setCity(city);
		return c;
	}

	/** Publishes a buy request of the signed-in user through the data layer; returns its id. */
	private int publish(int vehicleId, String tiCheDate) {
		BuyInfo bi = new BuyInfo();
		bi.setVehicleId(vehicleId);
		bi.setCities("301");
		bi.setCityNames("广东广州");
		bi.setTiCheDays(7);
		bi.setTiCheDate(tiCheDate);
		bi.setShangPaiCityId(101);
		bi.setShangPaiDistrict("北京,朝阳");
		return dc.publishBuyInfo(bi).get("BuyId");
	}

	/** Another user's buy request, as the lists give it. */
	private BuyInfo othersRequest() {
		BuyCondition cond = new BuyCondition();
		cond.setPage(1);
		for (BuyInfo bi : dc.getBuyInfos(cond))
			if (bi.getUserId() != MyApplication.getCurrent().getUserId())
				return bi;
		return null;
	}

	/** Waits for the background tasks queued so far (AsyncTask's serial executor) to finish. */
	private static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	// ---- buy requests ----



	/** Taps a row of the filter (0 brand, 1 models, 2 district); returns the chooser it opens. */
	private static View filterRow(ViewGroup filter, int pos) {
		ListView rows = filter.findViewById(R.id.listView);
		rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
		ShadowLooper.idleMainLooper();
		return filter.getChildAt(0);
	}

	private static ListView choices(View chooser) {
		ListView lv = chooser.findViewById(R.id.listView);
		Fixtures.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		return lv;
	}


	// ---- offer and lottery ----


	@Test
	public void lotteryWheelStopsAtTheServersDegreeWithItsPrize() throws Exception {
		Fixtures.newVerifiedUser("1");
		BuyOffer bo = new BuyOffer();
		bo.setBuyId(othersRequest().getId());
		bo.setValidDate("2030-01-01 00:00:00");
		assertEquals(0, dc.submitBuyOffer(bo).intValue());
		Lottery lottery = dc.getLottery("offer", "" + bo.getBuyId());
		LotteryActivity a = start(LotteryActivity.class, new Intent().putExtra("lottery", lottery));
		assertNull(Fixtures.prompt());
		a.findViewById(R.id.startImage).performClick();
		// the wheel turns on a Timer in real time, slowing down in steps
		for (int i = 0; i < 6000 && Fixtures.prompt() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(PRIZES[lottery.getDegree() / 30], Fixtures.prompt());
		assertEquals(-lottery.getDegree(), a.findViewById(R.id.panImage).getRotation(), 0);
		awaitTasks();
		// the server has the result already, so it takes no other
		assertEquals(2, dc.updateLottery(lottery).intValue());
	}

	// ---- publish ----

	private static final String[] PROMPTS = { "请选择车型。", "请选择颜色内饰。", "请选择是否店保。", "请选择提车天数。", "请选择地区。" };

	/** Fills the publish form field by field; with prompts, a publish before each field asks for it. */
	private void fillForm(Activity a, boolean prompts) {
		String[] p = prompts ? PROMPTS : new String[5];
		expect(a, R.id.publishLayout, p[0]);
		a.findViewById(R.id.vehicleLayout).performClick();
		answer(a, ChooseVehicle2Activity.class, new Intent().putExtra("vehicle", dc.getVehiclesByModels(32).get(0)));
		expect(a, R.id.publishLayout, p[1]);
		a.findViewById(R.id.colorLayout).performClick();
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int id : new int[] { R.id.colorList, R.id.interiorList }) {
			ListView lv = picker.findViewById(id);
			((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkBox)).performClick();
		}
		picker.findViewById(R.id.okText).performClick();
		expect(a, R.id.publishLayout, p[2]);
		a.findViewById(R.id.dianBaoLayout).performClick();
		choose(1);
		expect(a, R.id.publishLayout, p[3]);
		a.findViewById(R.id.tiCheDateLayout).performClick();
		choose(3);
		expect(a, R.id.publishLayout, p[4]);
		a.findViewById(R.id.chooseCityText).performClick();
		answer(a, ChooseCity2Activity.class, new Intent().putExtra("cities", new City[] { city(301, "广东", "广州") }));
		a.findViewById(R.id.shangPaiLayout).performClick();
		answer(a, ChooseCity3Activity.class, new Intent().putExtra("city", city(101, "北京", "朝阳")));
	}

	private BuyInfo myNewest() {
		BuyCondition cond = new BuyCondition();
		cond.setUserId(MyApplication.getCurrent().getUserId());
		cond.setPage(1);
		return dc.getBuyInfos(cond).get(0);
	}


	@Test
	public void depositRequestIsPublishedOnceTheDepositIsPaid() {
		PayHelp.richUser(1200);
		BuyPublish2Activity a = start(BuyPublish2Activity.class, new Intent());
		assertEquals("定金寻车", PayHelp.text(a, R.id.titleText));
		expect(a, R.id.publishLayout, "请选择定金金额。");
		a.findViewById(R.id.subscriptionLayout).performClick();
		choose(0);
		fillForm(a, false);
		a.findViewById(R.id.publishLayout).performClick();
		Fixtures.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent payIntent = started(a, BuyInfoPayActivity.class);
		BuyInfoPayActivity pay = start(BuyInfoPayActivity.class, payIntent);
		assertEquals("￥1000.00元", PayHelp.text(pay, R.id.amountText));
		assertNull(Fixtures.prompt());
		PayHelp.payByBalance(pay, PayHelp.openBalancePay(pay), PayHelp.PAY_PASSWD);
		PayHelp.assertPaid(pay);
		shadowOf(a).receiveResult(payIntent, Activity.RESULT_OK, null);
		assertEquals("发布成功。", Fixtures.prompt());
		Fixtures.clickOk();
		assertTrue(a.isFinishing());
		assertEquals(1000, myNewest().getSubscription());
		assertEquals(200, PayHelp.balance(), 0.001);
	}

	// ---- my requests ----

	private MyBuysActivity myBuys;

	/** Opens my requests and taps the given one; returns its detail screen. */
	private BuyDetail2Activity openMine(int id) {
		Fixtures.until(() -> Settings.getInstance().getValue("buy_offer_view_amount") != null);
		myBuys = start(MyBuysActivity.class, new Intent());
		ListView lv = list(myBuys.getWindow().getDecorView());
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			if (item(lv, i).getId() == id)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return start(BuyDetail2Activity.class, started(myBuys, BuyDetail2Activity.class));
	}

	@Test
	public void myRequestsWithExpiredStruckThroughAndNoOffers() {
		Fixtures.newUser("3");
		int expired = publish(311, "2020-01-01 00:00:00"), current = publish(321, null);
		BuyDetail2Activity d = openMine(current);
		ListView lv = list(myBuys.getWindow().getDecorView());
		View old = row(lv, expired), now = row(lv, current);
		assertEquals(View.VISIBLE, old.findViewById(R.id.expiresText).getVisibility());
		assertTrue((((TextView) old.findViewById(R.id.brandText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(View.GONE, now.findViewById(R.id.expiresText).getVisibility());
		assertEquals("思域", PayHelp.text(d, R.id.modelsText));
		ListView offers = d.findViewById(R.id.listView);
		Fixtures.until(() -> "暂无报价.".equals(offers.getAdapter().getItem(0)));
	}

	@Test
	public void offersContactsShowOncePaidAndToggle() {
		PayHelp.richUser(10);
		String owner = MyApplication.getCurrent().getLastLogin();
		int id = publish(311, null);
		assertEquals(0, dc.login(Fixtures.DEALER, Fixtures.PASSWD));
		BuyOffer bo = new BuyOffer();
		bo.setBuyId(id);
		bo.setOfferNum(1.5);
		bo.setValidDate("2030-01-01 00:00:00");
		assertEquals(0, dc.submitBuyOffer(bo).intValue());
		assertEquals(0, dc.login(owner, Fixtures.PASSWD));

		BuyDetail2Activity d = openMine(id);
		ListView lv = d.findViewById(R.id.listView);
		Fixtures.until(() -> lv.getAdapter().getItem(0) instanceof BuyOffer);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("优惠1.50万元", text(row, R.id.priceText));
		assertEquals("裸车", text(row, R.id.dianBaoText));
		assertEquals(View.GONE, row.findViewById(R.id.contactLayout).getVisibility());
		row.findViewById(R.id.assureButton).performClick();
		assertEquals(bo.getOfferNum(), ((BuyOffer) started(d, BuyAssurePayActivity.class).getSerializableExtra("buyoffer")).getOfferNum(), 0);

		View bar = d.findViewById(R.id.contactLayout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		lv.performItemClick(row, 0, 0);
		assertEquals("查看报价人的联系信息需要支付5元。", Fixtures.prompt());
		Fixtures.clickOk();
		Intent payIntent = started(d, BuyInfoPayActivity.class);
		BuyInfoPayActivity pay = start(BuyInfoPayActivity.class, payIntent);
		BalancePayActivity balance = PayHelp.openBalancePay(pay);
		PayHelp.payByBalance(pay, balance, PayHelp.PAY_PASSWD);
		shadowOf(d).receiveResult(payIntent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, bar.getVisibility());
		Fixtures.until(() -> lv.getAdapter().getItem(0) instanceof BuyOffer && ((BuyOffer) lv.getAdapter().getItem(0)).getUserMobile() != null);
		View paid = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, paid.findViewById(R.id.contactLayout).getVisibility());
		assertEquals(Fixtures.DEALER, text(paid, R.id.mobileText));
		lv.performItemClick(paid, 0, 0);
		assertEquals(View.GONE, paid.findViewById(R.id.contactLayout).getVisibility());
		lv.performItemClick(paid, 0, 0);
		assertEquals(View.VISIBLE, paid.findViewById(R.id.contactLayout).getVisibility());
	}

	@Test
	public void editUpdatesTheRequestAndKeepsTheLicenceDistrict() {
		Fixtures.newUser("3");
		int id = publish(311, null);
		BuyDetail2Activity d = openMine(id);
		d.findViewById(R.id.updateButton).performClick();
		Intent editIntent = started(d, BuyEditActivity.class);
		BuyEditActivity e = start(BuyEditActivity.class, editIntent);
		Fixtures.until(() -> PayHelp.text(e, R.id.vehicleText).length() > 0);
		assertEquals("北京,朝阳", PayHelp.text(e, R.id.shangPaiText));
		e.findViewById(R.id.dianBaoLayout).performClick();
		choose(1);
		e.findViewById(R.id.updateLayout).performClick();
		Fixtures.until(() -> "更新成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		BuyInfo bi = dc.getBuyInfo(id);
		assertEquals(1, bi.getDianBaoType());
		assertEquals("北京,朝阳", bi.getShangPaiDistrict());
		shadowOf(d).receiveResult(editIntent, Activity.RESULT_OK, null);
		assertTrue(d.isFinishing());
	}
}
