/*
 * Robolectric tests for the buy side: the request list with its tabs, paging, row recycling,
 * rotation and filter drawer; the offer form and the lottery wheel; publishing with or without a
 * deposit; and the owner's list, detail, paid contacts and edit screens. Helpers build screens
 * through their whole start-up, take the intent a screen started for result and answer it, tap and
 * confirm prompts, and read rows through the adapters, whose position 0 is never a request. hold
 * and awaitTasks rely on the strict order of AsyncTask's serial executor to delay replies and to
 * wait for them. Most tests publish their own data through DataClient and check the server's copy
 * at the end.
 */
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
import com.meltetec.activity.BuyDetailActivity;
import com.meltetec.activity.BuyEditActivity;
import com.meltetec.activity.BuyInfoPayActivity;
import com.meltetec.activity.BuyMainActivity;
import com.meltetec.activity.BuyOfferActivity;
import com.meltetec.activity.BuyPublish2Activity;
import com.meltetec.activity.BuyPublishActivity;
import com.meltetec.activity.ChooseCity2Activity;
import com.meltetec.activity.ChooseCity3Activity;
import com.meltetec.activity.ChooseVehicle2Activity;
import com.meltetec.activity.LoginActivity;
import com.meltetec.activity.LotteryActivity;
import com.meltetec.activity.MyBuysActivity;
import com.meltetec.controls.BuyInfoItem2View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/** The buy side: requests and their filter, offers and the lottery, publishing, my requests and their offers. */
@RunWith(RobolectricTestRunner.class)
public class BuySideTest {
	/**
	 * Twelve prizes, one per 30-degree sector of the wheel, indexed by degree / 30: degree 75
	 * gives index 2, 您获得了20积分。
	 */
	private static final String[] PRIZES = { "谢谢参与。", "您获得了100元现金。", "您获得了20积分。", "您获得了1元现金。", "谢谢参与。", "您获得了10元现金。",
			"谢谢参与。", "您获得了2元现金。", "您获得了10积分。", "您获得了5元现金。", "谢谢参与。", "您获得了50积分。" };
	private final DataClient dc = DataClient.getInstance();

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the screen through create, start, resume and visible, as a real launch
		// would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen the given one started last, as the given class; returns the intent it was started with. */
	private static Intent started(Activity a, Class<?> cls) {
		// getNextStartedActivityForResult removes the intent from the queue, so each call consumes
		// one and a second call sees the next.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		return r.intent;
	}

	/** That started screen answers OK with the given data, as the choosers and pay screens do. */
	private static void answer(Activity a, Class<?> cls, Intent data) {
		shadowOf(a).receiveResult(started(a, cls), Activity.RESULT_OK, data);
		// Idling the main looper runs what the screen posted while handling the result, before the
		// test goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Taps a view and checks the prompt it shows (does nothing when prompt is null). */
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
		// The item click selects the row as a user tap would; the positive button then applies
		// that choice.
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static ListView list(View root) {
		ListView lv = ((PullToRefreshListView) root.findViewById(R.id.listView)).getRefreshableView();
		// More than one entry is needed because position 0 is not a request; the list counts as
		// loaded only once a row follows it.
		Fixtures.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		return lv;
	}

	private static BuyInfo item(ListView lv, int pos) {
		// Null both past the end and for entries that are not requests, such as position 0, so
		// callers can test the result without range checks.
		Object o = pos < lv.getAdapter().getCount() ? lv.getAdapter().getItem(pos) : null;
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
		// Returns the new id from the publish reply; the city, licence city and district are fixed
		// and match what fillForm picks.
		return dc.publishBuyInfo(bi).get("BuyId");
	}

	/** Another user's buy request, as the lists give it. */
	private BuyInfo othersRequest() {
		BuyCondition cond = new BuyCondition();
		cond.setPage(1);
		for (BuyInfo bi : dc.getBuyInfos(cond))
			if (bi.getUserId() != MyApplication.getCurrent().getUserId())
				return bi;
		// Null when page 1 holds only the current user's requests.
		return null;
	}

	/** Holds AsyncTask's serial executor until the latch is counted down, so the replies of tasks queued meanwhile wait. */
	private static CountDownLatch hold() {
		CountDownLatch hold = new CountDownLatch(1);
		// This task blocks the single serial thread; tasks queued after it start only once the
		// latch is counted down or 10 seconds pass.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	/** Lays the list out at the given top, as when the pull header above it moves (the list keeps its measure). */
	private static void layOut(ListView lv, int top) {
		lv.layout(0, top, 320, top + 480);
	}

	/** Waits for the background tasks queued so far (AsyncTask's serial executor) to finish. */
	private static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so when this countDown runs,
		// every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Waits at most 10 seconds, and the result of await is ignored, so a timeout lets the test
		// go on.
		done.await(10, TimeUnit.SECONDS);
	}

	// ---- buy requests ----

	@Test
	public void requestsByTabPagedReloadedAndOpened() {
		Fixtures.newUser("3");
		// 21 requests, one more than the 20 a page shows after its leading entry.
		for (int i = 0; i < 21; i++)
			publish(311, null);
		BuyMainActivity a = start(BuyMainActivity.class, new Intent());
		View content = a.findViewById(R.id.contentLayout);
		PullToRefreshListView ptr = content.findViewById(R.id.listView);
		ListView lv = list(content);
		// 21 entries are the leading entry and the first 20 requests; the 21st is left for the
		// next page.
		assertEquals(21, lv.getAdapter().getCount());
		assertEquals("本田", text(lv.getAdapter().getView(1, null, lv), R.id.brandText));
		int newest = publish(312, null);
		Fixtures.pullDown(ptr);
		// Pulling down reloads page 1 instead of appending: the count stays 21 and the newest
		// request moves to the top.
		Fixtures.until(() -> lv.getAdapter().getCount() == 21 && item(lv, 1).getId() == newest);
		Fixtures.pullUp(ptr);
		Fixtures.until(() -> lv.getAdapter().getCount() > 21);
		// Pulls up to 10 more pages until the end toast; each pull waits for the footer to hide,
		// so it starts after the previous load.
		for (int i = 0; i < 10 && !"没有数据啦。".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Fixtures.pullUp(ptr);
			Fixtures.until(() -> !ptr.isFooterShown());
		}
		assertEquals("没有数据啦。", ShadowToast.getTextOfLatestToast());

		// 订金寻车: only requests with a deposit; back on 寻车, page 1 again with the rows it shows
		a.findViewById(R.id.tab2).performClick();
		ShadowLooper.idleMainLooper();
		ListView deposits = list(a.findViewById(R.id.contentLayout));
		// Starts at 1 to skip the leading entry; every row on this tab must carry a deposit.
		for (int i = 1; i < deposits.getAdapter().getCount(); i++)
			assertTrue(item(deposits, i).getSubscription() > 0);
		int newer = publish(321, null);
		a.findViewById(R.id.tab1).performClick();
		ShadowLooper.idleMainLooper();
		// lv is the list found before switching tabs, so this also requires 寻车 to show its
		// reloaded page 1 in that same list view.
		Fixtures.until(() -> item(lv, 1) != null && item(lv, 1).getId() == newer);

		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		BuyDetailActivity d = start(BuyDetailActivity.class, detail);
		// Row 1 is the newest request, vehicle 321, shown as brand and models with two spaces
		// between; publish sets no 店保 type, which shows as 无需店保.
		assertEquals("本田  思域", PayHelp.text(d, R.id.modelsText));
		assertEquals("无需店保", PayHelp.text(d, R.id.dianBaoText));
	}

	@Test
	public void requestRowsStayRightWhenRecycledAndReloaded() throws Exception {
		Fixtures.newVerifiedUser("1");
		// Published by a verified user so its row shows the auth badge; the plain request is
		// published later and so lists first.
		int certified = publish(311, null);
		Fixtures.newUser("3");
		int plain = publish(321, null);
		BuyMainActivity a = start(BuyMainActivity.class, new Intent());
		ListView lv = list(a.findViewById(R.id.contentLayout));
		// the row of a 4S dealer's request, recycled for one of a dealer without auth, shows no badge
		View row = row(lv, certified);
		assertEquals(View.VISIBLE, row.findViewById(R.id.authImage).getVisibility());
		assertEquals(plain, item(lv, 1).getId());
		// Passing the certified row as the view to reuse checks that binding a request without
		// auth hides the badge the previous request left visible.
		assertEquals(View.GONE, lv.getAdapter().getView(1, row, lv).findViewById(R.id.authImage).getVisibility());

		// after a publish the list reloads; it may lay out before the reply comes
		a.findViewById(R.id.publishButton).performClick();
		// Laying out at top 0 and then at top 1 makes the second layout a real move, as the pull
		// header makes, while the reload's reply is still held back.
		layOut(lv, 0);
		CountDownLatch hold = hold();
		try {
			// Receiving OK from the publish screen starts the reload; hold keeps its reply queued
			// behind the blocked task, so the layout at top 1 happens first.
			shadowOf(a).receiveResult(started(a, BuyPublishActivity.class), Activity.RESULT_OK, null);
			layOut(lv, 1);
		} finally {
			// Released in finally so that a failing step does not leave the executor blocked until
			// the 10-second timeout.
			hold.countDown();
		}
		Fixtures.until(() -> item(lv, 1) != null && item(lv, 1).getId() == plain);
	}

	@Test
	public void requestsAreShownAgainAfterRotation() throws Exception {
		MyApplication.getCurrent().signOut();
		ActivityController<BuyMainActivity> c = Robolectric.buildActivity(BuyMainActivity.class, new Intent()).setup();
		list(c.get().findViewById(R.id.contentLayout));
		// Recreating builds a new screen whose list loads again, while the old screen's query may
		// still be running.
		c.recreate();
		list(c.get().findViewById(R.id.contentLayout));
		// the list restored with the screen is replaced; its late reply changes nothing
		awaitTasks();
		ShadowLooper.idleMainLooper();
	}

	private static ViewGroup openFilter(BuyMainActivity a) {
		DrawerLayout drawer = a.findViewById(R.id.drawerlayout);
		a.findViewById(R.id.filterButton).performClick();
		// the drawer slides open as the screen draws its frames (Robolectric draws none itself)
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// Up to 50 rounds of 100 ms, about 5 seconds of animation time, each followed by a draw,
		// stopping once the right drawer reports open.
		for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.RIGHT); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			a.getWindow().getDecorView().draw(canvas);
		}
		return a.findViewById(R.id.filterLayout);
	}

	/** Taps a row of the filter (0 brand, 1 models, 2 district); returns the chooser it opens. */
	private static View filterRow(ViewGroup filter, int pos) {
		ListView rows = filter.findViewById(R.id.listView);
		rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
		ShadowLooper.idleMainLooper();
		// The chooser opened by the tap is expected as the filter layout's first child.
		return filter.getChildAt(0);
	}

	private static ListView choices(View chooser) {
		ListView lv = chooser.findViewById(R.id.listView);
		Fixtures.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		return lv;
	}

	@Test
	public void filterNarrowsByBrandModelsAndCitiesAndClears() {
		MyApplication.getCurrent().signOut();
		BuyMainActivity a = start(BuyMainActivity.class, new Intent());
		ListView lv = list(a.findViewById(R.id.contentLayout));
		ViewGroup filter = openFilter(a);
		// Choosing models before a brand only prompts.
		filterRow(filter, 1);
		assertEquals("请先选择品牌。", Fixtures.prompt());
		Fixtures.clickOk();

		View chooser = filterRow(filter, 0);
		ListView brands = choices(chooser);
		// Picks the brand at position 1 of its chooser, then ticks the first models in the next
		// chooser.
		brands.performItemClick(brands.getAdapter().getView(1, null, brands), 1, 1);
		chooser.findViewById(R.id.okButton).performClick();
		ShadowLooper.idleMainLooper();
		chooser = filterRow(filter, 1);
		ListView models = choices(chooser);
		((CheckBox) models.getAdapter().getView(0, null, models).findViewById(R.id.checkBox)).performClick();
		chooser.findViewById(R.id.okButton).performClick();
		ShadowLooper.idleMainLooper();
		chooser = filterRow(filter, 2);
		ExpandableListView cities = chooser.findViewById(R.id.listView);
		Fixtures.until(() -> cities.getExpandableListAdapter() != null);
		ExpandableListAdapter ad = cities.getExpandableListAdapter();
		((CheckBox) ad.getChildView(2, 0, false, null, null).findViewById(R.id.checkBox)).performClick();
		chooser.findViewById(R.id.okButton).performClick();
		ShadowLooper.idleMainLooper();
		ListView rows = filter.findViewById(R.id.listView);
		assertEquals("广东广州", text(rows.getAdapter().getView(2, null, rows), R.id.selectedText));
		filter.findViewById(R.id.okButton).performClick();
		// Waits until page 1 holds the chosen models (id 11); then every row must carry that
		// models' name.
		Fixtures.until(() -> item(lv, 1) != null && item(lv, 1).getModelsId() == 11);
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			assertEquals("A4L", item(lv, i).getModelsName());

		// 清除: all rows 全部, and the next OK filters by none of them
		Fixtures.newUser("3");
		int honda = publish(311, null);
		openFilter(a);
		// rows is the same filter list as before, so clearing must reset all three of its rows,
		// brand, models and district, to 全部.
		filter.findViewById(R.id.clearLayout).performClick();
		for (int i = 0; i < 3; i++)
			assertEquals("全部", text(rows.getAdapter().getView(i, null, rows), R.id.selectedText));
		filter.findViewById(R.id.okButton).performClick();
		Fixtures.until(() -> item(lv, 1) != null && item(lv, 1).getId() == honda);
		// back leaves the screen (Robolectric's back press only finishes it): the filter is on no back stack
		assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
	}

	// ---- offer and lottery ----

	@Test
	public void offerNeedsLoginAndAuthThenIsSubmittedAndMayGiveALottery() {
		MyApplication.getCurrent().signOut();
		BuyInfo bi = othersRequest();
		BuyDetailActivity d = start(BuyDetailActivity.class, new Intent().putExtra("buyinfo", bi));
		d.findViewById(R.id.offerLayout).performClick();
		assertEquals("报价需先登录。", Fixtures.prompt());
		Fixtures.clickOk();
		// Only checks that the login screen was started; the intent is consumed, so the next check
		// sees the offer screen.
		started(d, LoginActivity.class);
		Fixtures.newUser("1");
		// Signed in but not verified: the tap only prompts for real-name auth.
		expect(d, R.id.offerLayout, "实名认证后才能报价，请到用户中心进行实名认证。");

		Fixtures.newVerifiedUser("1");
		d.findViewById(R.id.offerLayout).performClick();
		Intent offerIntent = started(d, BuyOfferActivity.class);
		BuyOfferActivity o = start(BuyOfferActivity.class, offerIntent);
		// The form checks its fields in order, offer data, then 店保, then validity, each prompt
		// appearing while the later fields are still empty.
		expect(o, R.id.submitButton, "请输入出价数据。");
		// The third offer tab with 25.8 is stored as offerType 2 and offerNum 25.8; choice 0 of
		// the 店保 dialog is stored as dianBaoType 0.
		o.findViewById(R.id.offerTab3).performClick();
		((EditText) o.findViewById(R.id.offerEdit)).setText("25.8");
		expect(o, R.id.submitButton, "请选择是否店保。");
		o.findViewById(R.id.dianBaoText).performClick();
		choose(0);
		expect(o, R.id.submitButton, "请设置有效期。");
		o.findViewById(R.id.validDateText).performClick();
		choose(1);
		o.findViewById(R.id.submitButton).performClick();
		Fixtures.until(() -> "提交成功，请等待寻车人联系。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertTrue(o.isFinishing());
		BuyOffer mine = dc.getBuyOffers(bi.getId()).get(0);
		assertEquals(2, mine.getOfferType());
		assertEquals(25.8, mine.getOfferNum(), 0.001);
		assertEquals(0, mine.getDianBaoType());

		// Returning OK from the offer screen makes the detail screen prompt for a lottery and then
		// pass one with a degree above 0 as the "lottery" extra.
		shadowOf(d).receiveResult(offerIntent, Activity.RESULT_OK, null);
		Fixtures.until(() -> "您获得了一次抽奖机会，试试手气吧。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		Intent lottery = shadowOf(d).getNextStartedActivity();
		assertEquals(LotteryActivity.class.getName(), lottery.getComponent().getClassName());
		assertTrue(((Lottery) lottery.getSerializableExtra("lottery")).getDegree() > 0);
	}

	@Test
	public void offerReplyAfterRotationShowsNoPromptOnTheOldScreen() throws Exception {
		Fixtures.newVerifiedUser("1");
		BuyInfo bi = othersRequest();
		ActivityController<BuyOfferActivity> c = Robolectric.buildActivity(BuyOfferActivity.class, new Intent().putExtra("buyinfo", bi)).setup();
		BuyOfferActivity o = c.get();
		((EditText) o.findViewById(R.id.offerEdit)).setText("1.2");
		o.findViewById(R.id.dianBaoText).performClick();
		choose(0);
		o.findViewById(R.id.validDateText).performClick();
		choose(1);
		// The submit's reply is held while the screen is recreated, so it arrives for the old,
		// destroyed screen.
		CountDownLatch hold = hold();
		try {
			o.findViewById(R.id.submitButton).performClick();
			c.recreate();
		} finally {
			hold.countDown();
		}
		awaitTasks();
		ShadowLooper.idleMainLooper();
		// No prompt appears for that late reply, yet the offer itself reached the server.
		assertNull(Fixtures.prompt());
		assertEquals(1.2, dc.getBuyOffers(bi.getId()).get(0).getOfferNum(), 0.001);
	}

	@Test
	public void lotteryWheelStopsWhenTheScreenIsLeft() throws Exception {
		ActivityController<LotteryActivity> c = Robolectric.buildActivity(LotteryActivity.class, new Intent()).setup();
		LotteryActivity a = c.get();
		// The wheel turns in real time, so the test sleeps and then idles the looper to let it
		// move before leaving.
		a.findViewById(R.id.startImage).performClick();
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.backImage).performClick();
		c.pause().stop().destroy();
		Thread.sleep(20);
		ShadowLooper.idleMainLooper();
		View pan = a.findViewById(R.id.panImage);
		// Any change of angle after the screen is destroyed would mean the wheel's updates still
		// run; 200 ms later the angle must be the same.
		float at = pan.getRotation();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(at, pan.getRotation(), 0);
	}

	@Test
	public void lotteryWheelStopsAtTheServersDegreeWithItsPrize() throws Exception {
		Fixtures.newVerifiedUser("1");
		BuyOffer bo = new BuyOffer();
		bo.setBuyId(othersRequest().getId());
		bo.setValidDate("2030-01-01 00:00:00");
		// The submit must return 0 before a lottery is asked for this request under "offer".
		assertEquals(0, dc.submitBuyOffer(bo).intValue());
		Lottery lottery = dc.getLottery("offer", "" + bo.getBuyId());
		LotteryActivity a = start(LotteryActivity.class, new Intent().putExtra("lottery", lottery));
		// Opening with a lottery shows no prompt until the wheel is started.
		assertNull(Fixtures.prompt());
		a.findViewById(R.id.startImage).performClick();
		// the wheel turns on a Timer in real time, slowing down in steps
		for (int i = 0; i < 6000 && Fixtures.prompt() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(PRIZES[lottery.getDegree() / 30], Fixtures.prompt());
		// The wheel ends turned back by the server's degree: degree 75 leaves rotation -75 and the
		// prompt PRIZES[2].
		assertEquals(-lottery.getDegree(), a.findViewById(R.id.panImage).getRotation(), 0);
		// Lets the queued tasks finish, so the server's record is settled before the next call.
		awaitTasks();
		// the server has the result already, so it takes no other
		assertEquals(2, dc.updateLottery(lottery).intValue());
	}

	// ---- publish ----

	private static final String[] PROMPTS = { "请选择车型。", "请选择颜色内饰。", "请选择是否店保。", "请选择提车天数。", "请选择地区。", "请选择上牌地区。" };

	/** Fills the publish form field by field; with prompts, a publish before each field asks for it. */
	private void fillForm(Activity a, boolean prompts) {
		// Without prompts, an array of six nulls makes each expect call return at once; with them,
		// p[i] is the prompt for the field filled next, in PROMPTS order.
		String[] p = prompts ? PROMPTS : new String[6];
		expect(a, R.id.publishLayout, p[0]);
		a.findViewById(R.id.vehicleLayout).performClick();
		// The first vehicle of models 32, returned as the chooser's OK result.
		answer(a, ChooseVehicle2Activity.class, new Intent().putExtra("vehicle", dc.getVehiclesByModels(32).get(0)));
		expect(a, R.id.publishLayout, p[1]);
		a.findViewById(R.id.colorLayout).performClick();
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Ticks the second entry of both the colour and interior lists before confirming the
		// popup.
		for (int id : new int[] { R.id.colorList, R.id.interiorList }) {
			ListView lv = picker.findViewById(id);
			((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkBox)).performClick();
		}
		picker.findViewById(R.id.okText).performClick();
		expect(a, R.id.publishLayout, p[2]);
		a.findViewById(R.id.dianBaoLayout).performClick();
		// Choice 1 is stored as dianBaoType 1, and the 提车 choice 3 below as 7 days, as the publish
		// test checks.
		choose(1);
		expect(a, R.id.publishLayout, p[3]);
		a.findViewById(R.id.tiCheDateLayout).performClick();
		choose(3);
		expect(a, R.id.publishLayout, p[4]);
		a.findViewById(R.id.chooseCityText).performClick();
		// City 301 is stored as the city names 广东广州, and city 101 as the licence district "北京,朝阳".
		answer(a, ChooseCity2Activity.class, new Intent().putExtra("cities", new City[] { city(301, "广东", "广州") }));
		expect(a, R.id.publishLayout, p[5]);
		a.findViewById(R.id.shangPaiLayout).performClick();
		answer(a, ChooseCity3Activity.class, new Intent().putExtra("city", city(101, "北京", "朝阳")));
	}

	private BuyInfo myNewest() {
		BuyCondition cond = new BuyCondition();
		cond.setUserId(MyApplication.getCurrent().getUserId());
		cond.setPage(1);
		// Entry 0 is the newest own request, since this list comes from the data layer with no
		// leading entry.
		return dc.getBuyInfos(cond).get(0);
	}

	@Test
	public void publishAsksToLogInThenPromptsEachFieldAndPublishes() {
		MyApplication.getCurrent().signOut();
		BuyMainActivity main = start(BuyMainActivity.class, new Intent());
		main.findViewById(R.id.publishButton).performClick();
		// Signed out, publishing only prompts and starts the login screen.
		assertEquals("登录后才能发布车源信息。", Fixtures.prompt());
		Fixtures.clickOk();
		started(main, LoginActivity.class);

		Fixtures.newUser("1");
		main.findViewById(R.id.publishButton).performClick();
		BuyPublishActivity a = start(BuyPublishActivity.class, started(main, BuyPublishActivity.class));
		View amount = a.findViewById(R.id.subscriptionLayout);
		// The deposit amount row shows only while the switch is on; switching it back off leaves
		// the subscription at 0.
		assertEquals(View.GONE, amount.getVisibility());
		a.findViewById(R.id.switchBtn).performClick();
		assertEquals(View.VISIBLE, amount.getVisibility());
		a.findViewById(R.id.switchBtn).performClick();
		fillForm(a, true);
		a.findViewById(R.id.publishLayout).performClick();
		Fixtures.until(() -> "发布成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		// The screen reports OK to its caller, and page 1 of the user's requests now starts with
		// the new one.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		BuyInfo bi = myNewest();
		assertEquals("思域", bi.getModelsName());
		assertEquals(1, bi.getDianBaoType());
		assertEquals(7, bi.getTiCheDays());
		assertEquals("广东广州", bi.getCityNames());
		assertEquals("北京,朝阳", bi.getShangPaiDistrict());
		assertEquals(0, bi.getSubscription());
	}

	@Test
	public void publishReplyAfterRotationIsDropped() throws Exception {
		Fixtures.newUser("1");
		ActivityController<BuyPublishActivity> c = Robolectric.buildActivity(BuyPublishActivity.class, new Intent()).setup();
		fillForm(c.get(), false);
		CountDownLatch hold = hold();
		try {
			c.get().findViewById(R.id.publishLayout).performClick();
			// The publish reply is held until the screen has been recreated; afterwards only the
			// stored request is checked.
			c.recreate();
		} finally {
			hold.countDown();
		}
		awaitTasks();
		ShadowLooper.idleMainLooper();
		assertEquals("思域", myNewest().getModelsName());
	}

	@Test
	public void depositRequestIsPublishedOnceTheDepositIsPaid() {
		PayHelp.richUser(1200);
		BuyPublish2Activity a = start(BuyPublish2Activity.class, new Intent());
		assertEquals("定金寻车", PayHelp.text(a, R.id.titleText));
		// The deposit screen asks for the amount before any other field.
		expect(a, R.id.publishLayout, "请选择定金金额。");
		a.findViewById(R.id.subscriptionLayout).performClick();
		// Choice 0 is the 1000 deposit, shown as ￥1000.00元 on the pay screen.
		choose(0);
		fillForm(a, false);
		a.findViewById(R.id.publishLayout).performClick();
		// Publishing here opens the pay screen instead of finishing, so the test waits until that
		// screen has been started.
		Fixtures.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent payIntent = started(a, BuyInfoPayActivity.class);
		BuyInfoPayActivity pay = start(BuyInfoPayActivity.class, payIntent);
		assertEquals("￥1000.00元", PayHelp.text(pay, R.id.amountText));
		assertNull(Fixtures.prompt());
		PayHelp.payByBalance(pay, PayHelp.openBalancePay(pay), PayHelp.PAY_PASSWD);
		PayHelp.assertPaid(pay);
		// Only the pay screen's OK completes the publish: 发布成功。 appears, the screen finishes and
		// 1200 - 1000 leaves 200.
		shadowOf(a).receiveResult(payIntent, Activity.RESULT_OK, null);
		assertEquals("发布成功。", Fixtures.prompt());
		Fixtures.clickOk();
		assertTrue(a.isFinishing());
		assertEquals(1000, myNewest().getSubscription());
		assertEquals(200, PayHelp.balance(), 0.001);
	}

	// ---- my requests ----

	private MyBuysActivity myBuys;
	/**
	 * myBuys and detail are set by openMine and read later by the tests that feed results back to
	 * these screens.
	 */
	private Intent detail;

	/** Opens my requests and taps the given one; returns its detail screen. */
	private BuyDetail2Activity openMine(int id) {
		// The test waits for this setting before opening the screens that use it.
		Fixtures.until(() -> Settings.getInstance().getValue("buy_offer_view_amount") != null);
		myBuys = start(MyBuysActivity.class, new Intent());
		ListView lv = list(myBuys.getWindow().getDecorView());
		// Taps every row with the given id, then expects the detail screen to have been started
		// for result.
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			if (item(lv, i).getId() == id)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		detail = started(myBuys, BuyDetail2Activity.class);
		return start(BuyDetail2Activity.class, detail);
	}

	@Test
	public void myRequestsWithExpiredStruckThroughAndNoOffers() {
		Fixtures.newUser("3");
		// The first request gets a 提车 date in the past, the second none.
		int expired = publish(311, "2020-01-01 00:00:00"), current = publish(321, null);
		BuyDetail2Activity d = openMine(current);
		ListView lv = list(myBuys.getWindow().getDecorView());
		View old = row(lv, expired), now = row(lv, current);
		// The expired row shows its expiry text and strikes through its brand; the current row
		// hides that text.
		assertEquals(View.VISIBLE, old.findViewById(R.id.expiresText).getVisibility());
		assertTrue((((TextView) old.findViewById(R.id.brandText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(View.GONE, now.findViewById(R.id.expiresText).getVisibility());
		assertEquals("思域", PayHelp.text(d, R.id.modelsText));
		ListView offers = d.findViewById(R.id.listView);
		// With no offers, the detail list holds only the string 暂无报价.
		Fixtures.until(() -> "暂无报价.".equals(offers.getAdapter().getItem(0)));
	}

	@Test
	public void myRequestRowsStayRightWhenRecycledAndReloaded() throws Exception {
		Fixtures.newUser("3");
		BuyInfo plain = dc.getBuyInfo(publish(321, null));
		Fixtures.newVerifiedUser("1");
		int id = publish(311, null);
		openMine(id);
		ListView lv = list(myBuys.getWindow().getDecorView());
		View row = row(lv, id);
		assertEquals(View.VISIBLE, row.findViewById(R.id.authImage).getVisibility());
		((BuyInfoItem2View) row).init(plain);
		assertEquals(View.GONE, row.findViewById(R.id.authImage).getVisibility());

		// back from a changed request the list reloads; it may lay out before the reply comes
		layOut(lv, 0);
		CountDownLatch hold = hold();
		try {
			// OK from the detail screen starts the reload, whose reply is held until after the
			// second layout.
			shadowOf(myBuys).receiveResult(detail, Activity.RESULT_OK, null);
			layOut(lv, 1);
		} finally {
			hold.countDown();
		}
		Fixtures.until(() -> item(lv, 1) != null && item(lv, 1).getId() == id);
	}

	@Test
	public void offersContactsShowOncePaidAndToggle() {
		PayHelp.richUser(10);
		// The owner's login is kept so the test can sign back in after submitting the offer as the
		// dealer.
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
		// An offer number of 1.5 shows with two decimals as 优惠1.50万元, and the unset 店保 type as 裸车.
		assertEquals("优惠1.50万元", text(row, R.id.priceText));
		assertEquals("裸车", text(row, R.id.dianBaoText));
		assertEquals(View.GONE, row.findViewById(R.id.contactLayout).getVisibility());
		row.findViewById(R.id.assureButton).performClick();
		// The guarantee button starts the assure pay screen with this same offer.
		assertEquals(bo.getOfferNum(), ((BuyOffer) started(d, BuyAssurePayActivity.class).getSerializableExtra("buyoffer")).getOfferNum(), 0);

		ViewGroup screen = (ViewGroup) lv.getParent();
		// The screen's last child is expected to be a bar that shows before the contact fee is
		// paid and hides after.
		View bar = screen.getChildAt(screen.getChildCount() - 1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Tapping an offer before paying prompts for the 5元 contact fee and opens the pay screen.
		lv.performItemClick(row, 0, 0);
		assertEquals("查看报价人的联系信息需要支付5元。", Fixtures.prompt());
		Fixtures.clickOk();
		Intent payIntent = started(d, BuyInfoPayActivity.class);
		BuyInfoPayActivity pay = start(BuyInfoPayActivity.class, payIntent);
		BalancePayActivity balance = PayHelp.openBalancePay(pay);
		PayHelp.payByBalance(pay, balance, PayHelp.PAY_PASSWD);
		shadowOf(d).receiveResult(payIntent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, bar.getVisibility());
		// Waits for the offers to reload with the dealer's mobile filled in; the dealer logs in
		// with that mobile.
		Fixtures.until(() -> lv.getAdapter().getItem(0) instanceof BuyOffer && ((BuyOffer) lv.getAdapter().getItem(0)).getUserMobile() != null);
		View paid = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, paid.findViewById(R.id.contactLayout).getVisibility());
		assertEquals(Fixtures.DEALER, text(paid, R.id.mobileText));
		// Each further tap toggles the contact row: hidden, then shown again.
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
		// The edit screen loads the request; the vehicle text filling in marks it as loaded.
		Fixtures.until(() -> PayHelp.text(e, R.id.vehicleText).length() > 0);
		assertEquals("北京,朝阳", PayHelp.text(e, R.id.shangPaiText));
		e.findViewById(R.id.dianBaoLayout).performClick();
		choose(1);
		// Only the 店保 choice changes; the licence district loaded from the request must be saved
		// back unchanged.
		e.findViewById(R.id.updateLayout).performClick();
		Fixtures.until(() -> "更新成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		BuyInfo bi = dc.getBuyInfo(id);
		assertEquals(1, bi.getDianBaoType());
		assertEquals("北京,朝阳", bi.getShangPaiDistrict());
		shadowOf(d).receiveResult(editIntent, Activity.RESULT_OK, null);
		// OK from the edit screen makes the detail screen finish.
		assertTrue(d.isFinishing());
	}
}
