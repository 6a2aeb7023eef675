/*
 * Robolectric tests of the info screens: each tab click loads one category, whose expected rows
 * come from DataClient's first page for that category index, and the test waits until the list
 * adapter reaches the matching count. Lists carry one extra row at position 0, so articles start
 * at row 1 and a full page of 20 shows as 21. Tapping a row only records an intent, which open
 * turns into a real InfoDetailActivity and waits on until its web view has content. The share test
 * reopens the same sheet for each target and then reads the toasts and the WeChat SDK log.
 */
package com.meltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Fixtures;
import com.meltetec.Global;
import com.meltetec.R;
import com.meltetec.domain.Info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import bridelio.framework.controls.CacheableImageView;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/** The info tabs, an article, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/**
	 * Casts the view found by id to TextView, so the id must name a text view or the cast throws.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The list is looked up again on each poll because a tab switch can swap in another list; the
	 * one returned is looked up after the wait succeeds.
	 */
	private static ListView waitRows(Activity a, int count) {
		Fixtures.until(() -> {
			ListView list = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
			return list.getAdapter() != null && list.getAdapter().getCount() == count;
		});
		return ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
	}

	/** Taps a row; returns the article screen it opens. */
	private static InfoDetailActivity open(Activity a, ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter for that position,
		// with row id 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// The tap only records the intent, so it is built into a running activity here by hand.
		Intent started = shadowOf(a).getNextStartedActivity();
		InfoDetailActivity detail = Robolectric.buildActivity(InfoDetailActivity.class, started).setup().get();
		// Waits until the article body has reached the web view through loadDataWithBaseURL, so
		// callers can read it straight away.
		Fixtures.until(() -> shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
		return detail;
	}

	@Test
	public void tabsListTheirCategoriesPageAndOpenAnArticle() {
		InfoMainActivity a = Robolectric.buildActivity(InfoMainActivity.class).setup().get();
		int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
		// Tab index c is used as the category number passed to getInfos.
		for (int c = 0; c < 4; c++) {
			a.findViewById(tabs[c]).performClick();
			List<Info> infos = DataClient.getInstance().getInfos(c, 1);
			// One more than the page size, for the extra row at position 0.
			ListView list = waitRows(a, 1 + infos.size());
			View row = list.getAdapter().getView(1, null, list);
			assertEquals(infos.get(0).getTitle(), text(row, R.id.titleText));
			// Drops the first five characters of the publish time and keeps the next eleven, which
			// is what the row shows.
			assertEquals(infos.get(0).getPubTime().substring(5, 16), text(row, R.id.timeText));
			// The row's picture loads in the background, so the test waits for its drawable rather
			// than asserting it at once.
			Fixtures.until(() -> ((CacheableImageView) row.findViewById(R.id.imageView)).getDrawable() != null);
			if (c > 0)
				continue;
			// category 0 has 22 articles: 20, then 2 more, then none; a pull down starts again
			PullToRefreshListView ptr = a.findViewById(R.id.listView);
			Fixtures.pullUp(ptr);
			waitRows(a, 23);
			Fixtures.pullUp(ptr);
			// With no third page the list keeps its 23 rows, and the toast is the only sign that
			// the pull happened.
			Fixtures.until(() -> "没有数据啦。".equals(ShadowToast.getTextOfLatestToast()));
			// Ten scrolls of a screen height each bring the list back to its top, which the
			// pull-down gesture needs.
			for (int i = 0; i < 10; i++)
				list.scrollListBy(-list.getHeight());
			Fixtures.pullDown(ptr);
			waitRows(a, 21);
			Fixtures.pullUp(ptr);
			waitRows(a, 23);
		}
		// back on the first tab: page 1 again, and its rows open their own articles
		a.findViewById(R.id.tab1).performClick();
		// Runs the fragment switch now, so the next line sees the new, still empty list instead of
		// the old one.
		a.getSupportFragmentManager().executePendingTransactions();
		// none of the rows shown before are left to tap while page 1 loads again
		assertEquals(1, ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView().getAdapter().getCount());
		ListView list = waitRows(a, 21);
		// Index 19 is the twentieth and last article of page 1, which sits at row 20.
		Info last = DataClient.getInstance().getInfos(0, 1).get(19);
		assertEquals(last.getTitle(), text(list.getAdapter().getView(20, null, list), R.id.titleText));
		InfoDetailActivity detail = open(a, list, 20);
		// The detail screen shows the title cut to 14 characters, so this assumes a title of at
		// least that length.
		assertEquals(last.getTitle().substring(0, 14), text(detail.getWindow().getDecorView(), R.id.titleText));
		assertEquals(last.getContent(), shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void tabsOutliveAQuickSwitchAndARecreation() {
		// The controller is kept so the activity can be recreated later in the test.
		ActivityController<InfoMainActivity> c = Robolectric.buildActivity(InfoMainActivity.class).setup();
		// the third tab taken while the second still loads
		for (int tab : new int[] {R.id.tab2, R.id.tab3}) {
			c.get().findViewById(tab).performClick();
			c.get().getSupportFragmentManager().executePendingTransactions();
		}
		// The count comes from category 2, so only the third tab's rows satisfy the wait, not the
		// second's.
		waitRows(c.get(), 1 + DataClient.getInstance().getInfos(2, 1).size());
		c.recreate();
		// After recreation a full first page, 20 articles plus the leading row, is loaded again.
		waitRows(c.get(), 21);
	}

	@Test
	public void anImageShowsThePictureOfItsLatestUrl() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String id = DataClient.getInstance().getInfos(0, 1).get(0).getImageId() + "";
		// One image id at two sizes, 600x400 and 60x40, which the bitmap width later tells apart.
		String earlier = Global.getInstance().getImageUrl(id, 600, 400), latest = Global.getInstance().getImageUrl(id, 60, 40);
		CacheableImageView cached = new CacheableImageView(a);
		// Loads the 60-wide picture once in a separate view before the test proper begins.
		cached.setImageUrl(latest);
		Fixtures.until(() -> cached.getDrawable() != null);
		// a row's image view given another article's picture before its first one has come
		CacheableImageView iv = new CacheableImageView(a);
		iv.setImageUrl(earlier);
		iv.setImageUrl(latest);
		// Waits until no AsyncTask pool thread is still busy, so both loads have finished and not
		// only the first.
		Fixtures.until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && iv.getBitmap() != null);
		ShadowLooper.idleMainLooper();
		// A width of 60 means the later URL won; 600 would mean the earlier load overwrote it.
		assertEquals(60, iv.getBitmap().getWidth());
		assertSame(iv.getBitmap(), ((BitmapDrawable) iv.getDrawable()).getBitmap());
	}

	@Test
	public void anArticleIsSharedByWechatAndQQ() {
		InfoMainActivity a = Robolectric.buildActivity(InfoMainActivity.class).setup().get();
		InfoDetailActivity detail = open(a, waitRows(a, 21), 1);
		// The sheet is opened again for each target, since choosing one closes it.
		for (int group : new int[] {R.id.wechatGroup, R.id.wxFriendGroup, R.id.qqFriendGroup}) {
			detail.findViewById(R.id.shareImage).performClick();
			ShadowLooper.idleMainLooper();
			DialogFragment sheet = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("ShareSheet");
			View view = sheet.getDialog().findViewById(group);
			assertTrue(view.isShown());
			// the sheet spans the screen, so each label stands on one line
			assertEquals(detail.getResources().getDisplayMetrics().widthPixels, sheet.getDialog().getWindow().getDecorView().getWidth());
			// Child 1 of each group is its label.
			assertEquals(1, ((TextView) ((ViewGroup) view).getChildAt(1)).getLineCount());
			view.performClick();
			ShadowLooper.idleMainLooper();
			assertNull(detail.getSupportFragmentManager().findFragmentByTag("ShareSheet"));
			// WeChat is not installed here: the real SDK sends nothing and the screen says nothing
			if (group != R.id.qqFriendGroup)
				assertNull(ShadowToast.getTextOfLatestToast());
		}
		// The last target, QQ, is the only one that leaves a toast.
		assertEquals("分享成功。", ShadowToast.getTextOfLatestToast());
		// Counts the WeChat SDK's log lines that begin with sendReq, one expected for each of the
		// two WeChat targets.
		int sent = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10"))
			sent += item.msg.startsWith("sendReq") ? 1 : 0;
		assertEquals(2, sent);
	}
}
