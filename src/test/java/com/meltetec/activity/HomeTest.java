/*
 * Runs the launcher screen and the listing detail under Robolectric. startHome waits until the
 * settings, the listings adapter, the banner adapter and a push registration log entry have all
 * arrived, and every test begins there. The banner tests reach BannerView's private timer and
 * timerTask by reflection, to step pages by hand and to check that the timer is stopped when the
 * view leaves the window and replaced when it returns. The detail tests build SellDetailActivity
 * straight from a listing fetched through DataClient and follow the contact button through its
 * signed-out, unpaid, own-listing and paid cases.
 */
package com.meltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Fixtures;
import com.meltetec.Global;
import com.meltetec.R;
import com.meltetec.Settings;
import com.meltetec.domain.Content;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import bridelio.framework.controls.banner.BannerView;
import bridelio.framework.utils.MD5Util;

/** The start, the home screen, and a listing's detail with its seller's contact. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private final DataClient dc = DataClient.getInstance();

	/** Starts the launcher screen and waits for the settings, the push registration and the listings. */
	private MainActivity startHome() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.listView);
		// All four loads run apart from each other, so the wait needs every one of them; the push
		// result is read from the log because the registration reports only there.
		Fixtures.until(() -> Settings.getInstance().getValue("sell_contact_view_amount") != null && list.getAdapter() != null
				&& ((ViewPager) main.findViewById(R.id.banner_viewPager)).getAdapter() != null && pushResult() != null);
		return main;
	}

	/**
	 * Returns the message of the first entry logged under that tag, or null when nothing has been
	 * logged.
	 */
	private static String pushResult() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaiduPush"))
			return item.msg;
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsBannerShortcutsAndLatestListings() {
		MainActivity main = startHome();
		assertEquals("5", Settings.getInstance().getValue("sell_contact_view_amount"));
		assertEquals("registerBPushUser: 0", pushResult());

		ViewPager pager = (ViewPager) main.findViewById(R.id.banner_viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Each page's tag is a BannerItem, whose own tag is the Content it shows.
		Content first = (Content) ((BannerView.BannerItem) pager.getChildAt(0).getTag()).getTag();
		assertEquals("春季购车节，热门车型限时优惠", first.getTitle());
		// each timed step focuses only the new page's dot, wrapping to the first
		ViewGroup dots = main.findViewById(R.id.banner_dotGroup);
		BannerView banner = main.findViewById(R.id.bannerView);
		((Timer) ReflectionHelpers.getField(banner, "timer")).cancel(); // the test takes the steps itself
		ShadowLooper.idleMainLooper(); // a step the timer took on a slow start lands, then the banner starts over
		// Going back to page 0 makes the steps below count from the first page.
		pager.setCurrentItem(0);
		// Running the task directly and idling lets its posted page change land; step 3 wraps back
		// to page 3 % 3 = 0.
		for (int step = 1; step <= 3; step++) {
			((TimerTask) ReflectionHelpers.getField(banner, "timerTask")).run();
			ShadowLooper.idleMainLooper();
			assertEquals(step % 3, pager.getCurrentItem());
			for (int i = 0; i < 3; i++)
				assertEquals(i == step % 3 ? R.drawable.banner_dot_focused : R.drawable.banner_dot_normal,
						shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
		}
		// 8 shortcuts, and a listings adapter of 15 whose first item matches the first listing
		// DataClient returns.
		assertEquals(8, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
		ListView list = (ListView) main.findViewById(R.id.listView);
		assertEquals(15, list.getAdapter().getCount());
		assertEquals(dc.getSellInfos().get(0).getId(), ((SellInfo) list.getAdapter().getItem(0)).getId());
	}

	@Test
	public void bannerCutsPicturesToItsLaidOutShapeAndStopsItsTimerOffScreen() {
		MainActivity main = startHome();
		BannerView banner = main.findViewById(R.id.bannerView);
		ViewPager pager = (ViewPager) main.findViewById(R.id.banner_viewPager);
		Content first = (Content) ((BannerView.BannerItem) pager.getChildAt(0).getTag()).getTag();
		// the banner is match_parent wide: a tall picture keeps its top, cut to the banner's shape
		List<BannerView.BannerItem> items = new ArrayList<BannerView.BannerItem>();
		// Two items are used because the test reads the first page below; both show the first
		// content's picture fetched at 100 by 200.
		for (int i = 0; i < 2; i++)
			items.add(new BannerView.BannerItem(Global.getInstance().getImageUrl("" + first.getImageId(), 100, 200), first));
		banner.setBannerItems(items);
		ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.banner_imageView);
		Fixtures.until(() -> image.getDrawable() != null);
		// The kept bitmap is 100 pixels wide with the banner's aspect ratio: a 320x160 banner, for
		// example, gives 100 * 160 / 320 = 50 rows.
		assertEquals(100 * banner.getHeight() / banner.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		// taken off the screen, its timer stops; put back, it runs again
		Timer timer = (Timer) ReflectionHelpers.getField(banner, "timer");
		ViewGroup parent = (ViewGroup) banner.getParent();
		int index = parent.indexOfChild(banner);
		parent.removeView(banner);
		// Timer.schedule throws IllegalStateException on a cancelled timer, so a successful
		// schedule means the timer was not stopped.
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the timer still runs");
		} catch (IllegalStateException stopped) {
		}
		parent.addView(banner, index);
		// Put back, the banner must hold a new timer, since a cancelled Timer cannot be reused.
		assertNotSame(timer, ReflectionHelpers.getField(banner, "timer"));
		assertNotNull(ReflectionHelpers.getField(banner, "timer"));
	}

	@Test
	public void homeOpensBannerContentShortcutAndListingAndExitsOnSecondBack() {
		MainActivity main = startHome();
		View pager = main.findViewById(R.id.banner_viewPager);
		long t = SystemClock.uptimeMillis();
		// A down and up at the same point is a tap on page 0, which opens content id 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		Intent banner = shadowOf(main).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals(1, banner.getIntExtra("id", 0));

		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// Shortcut 4 opens a content screen that loads its text after start, hence the wait.
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		Intent shortcut = shadowOf(main).getNextStartedActivity();
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, shortcut).setup().get();
		Fixtures.until(() -> text(content, R.id.contentText).length() > 0);
		assertEquals("验车服务", text(content, R.id.titleText));
		assertTrue(text(content, R.id.contentText).startsWith("专业验车师上门检测"));

		ListView list = (ListView) main.findViewById(R.id.listView);
		// The item click passes the whole listing as the serializable extra sellinfo.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SellDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((SellInfo) list.getAdapter().getItem(1)).getId(), ((SellInfo) detail.getSerializableExtra("sellinfo")).getId());

		// The first back press only shows a toast.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次返回键退出。", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second press is sent as both down and up, and after it the screen is finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** A listing of the seed user (1 is the dealer, 2 another dealer), as the sell list shows it. */
	private SellInfo listingOf(int userId) {
		SellCondition cond = new SellCondition();
		cond.setUserId(userId);
		cond.setPage(1);
		return dc.getSellInfos(cond).get(0);
	}

	private SellDetailActivity detail(SellInfo si) {
		return Robolectric.buildActivity(SellDetailActivity.class, new Intent().putExtra("sellinfo", si)).setup().get();
	}

	@Test
	public void sellDetailShowsTheListingAndGuardsTheContact() {
		// startHome is run only for what it loads; its result is unused.
		startHome();
		SellInfo other = listingOf(2);
		SellDetailActivity d = detail(other);
		assertEquals(other.getBrandName() + "  " + other.getModelsName(), text(d, R.id.modelsText));
		assertEquals(other.getVehicleName(), text(d, R.id.vehicleText));
		d.findViewById(R.id.contactLayout).performClick();
		// Signed out, the contact button only prompts.
		assertEquals("查看联系方式需登录。", Fixtures.prompt());

		Fixtures.newUser("1");
		d.findViewById(R.id.contactLayout).performClick();
		// A signed-in user who has not paid for this model is told the price; confirming opens the
		// payment screen.
		Fixtures.until(() -> "查看此车型的联系方式需要支付5.00元。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(SellInfoPayActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		// The dealer is user 1, so this listing is the dealer's own and its contact is refused.
		assertEquals(0, dc.login(Fixtures.DEALER, Fixtures.PASSWD));
		SellDetailActivity own = detail(listingOf(1));
		own.findViewById(R.id.contactLayout).performClick();
		assertEquals("这是您自己发布的车源。", Fixtures.prompt());
	}

	@Test
	public void contactCheckEndingAfterTheDetailClosedAsksNoPayment() {
		startHome();
		SellInfo other = listingOf(2);
		Fixtures.newUser("1");
		SellDetailActivity d = detail(other);
		d.findViewById(R.id.contactLayout).performClick();
		// Back is pressed while the contact check is still running, so the detail closes before
		// the check ends.
		d.findViewById(R.id.backImage).performClick();
		AtomicBoolean checked = new AtomicBoolean();
		// The serial executor runs tasks in the order queued, so once this one has run the earlier
		// check has finished; idling then delivers its main-thread result, and no prompt may
		// appear.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> checked.set(true)); // runs after the check
		Fixtures.until(checked::get);
		ShadowLooper.idleMainLooper();
		assertNull(Fixtures.prompt());
	}

	@Test
	public void paidContactShowsTheSellerWhoCanBeCalledOrPaidThroughAGuarantee() {
		startHome();
		SellInfo other = listingOf(2);
		assertEquals(0, dc.login(Fixtures.DEALER, Fixtures.PASSWD));
		// Pays for this listing's models ahead of time through DataClient, business sell and
		// amount 5, so the contact click goes straight to the seller; a Result of 0 marks the
		// order as accepted.
		PayOrder po = new PayOrder();
		po.setBusiness("sell");
		po.setBizData("" + other.getModelsId());
		po.setSummary(other.getModelsName());
		po.setPayMode(1);
		po.setAmount(5);
		assertEquals(0, dc.submitPayOrder(po, MD5Util.getMD5String("888888")).get("Result"));

		SellDetailActivity d = detail(other);
		d.findViewById(R.id.contactLayout).performClick();
		// peekNextStartedActivity waits without taking the intent, which the next line then takes
		// to start the seller screen.
		Fixtures.until(() -> shadowOf(d).peekNextStartedActivity() != null);
		UserBySellActivity u = Robolectric.buildActivity(UserBySellActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		Fixtures.until(() -> text(u, R.id.mobileText).length() > 0);
		assertEquals("李娜", text(u, R.id.realnameText));
		assertEquals("上海顺安汽车贸易有限公司", text(u, R.id.companyText));
		assertEquals("13800000002", text(u, R.id.mobileText));

		// Calling starts ACTION_CALL with a tel: URI of the shown mobile, and the guarantee button
		// opens its payment screen with the same listing.
		u.findViewById(R.id.callLayout).performClick();
		Intent call = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		u.findViewById(R.id.assureLayout).performClick();
		Intent assure = shadowOf(u).getNextStartedActivity();
		assertEquals(SellAssurePayActivity.class.getName(), assure.getComponent().getClassName());
		assertEquals(other.getId(), ((SellInfo) assure.getSerializableExtra("sellinfo")).getId());
	}
}
