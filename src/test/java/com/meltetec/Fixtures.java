package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.Vehicle;

import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;
import bridelio.framework.utils.MD5Util;

/** Test helpers: users made through the data layer, and waiting for the app's background work. */
public class Fixtures {
	public static final String PASSWD = "123456";
	/** A seed dealer (stubs/seed.json): verified, with a balance and the pay password 888888. */
	public static final String DEALER = "13800000001";
	private static long seq = System.currentTimeMillis() % 10000000L;

	public static synchronized String newMobile() {
		return String.format("139%08d", seq++);
	}

	/** Registers a new user with the given brands and logs in; returns the mobile. */
	public static String newUser(String brands) {
		String mobile = newMobile();
		DataClient dc = DataClient.getInstance();
		assertEquals(0, dc.getValidCode(mobile, "register").get("Result"));
		Map<String, String> p = new HashMap<String, String>();
		p.put("realname", "测试用户");
		p.put("company", "测试车行");
		p.put("cityid", "101");
		p.put("address", "测试路1号");
		p.put("passwd", MD5Util.getMD5String(PASSWD));
		p.put("brands", brands);
		p.put("validcode", stubserver.StubServer.sentCode(mobile));
		assertEquals(0, dc.register(mobile, p));
		assertEquals(0, dc.login(mobile, PASSWD));
		return mobile;
	}

	/** A new user who has passed real-name auth as a 4S dealer. */
	public static String newVerifiedUser(String brands) {
		String mobile = newUser(brands);
		Map<String, String> p = new HashMap<String, String>();
		p.put("realname", "测试用户");
		p.put("idcard", "110101199001011234");
		p.put("type", "1");
		List<Bitmap> images = new ArrayList<Bitmap>();
		images.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertEquals(0, DataClient.getInstance().submitUserAuth(p, images));
		assertEquals(0, DataClient.getInstance().login(mobile, PASSWD));
		return mobile;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void until(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 300; i++) {
				ShadowLooper.idleMainLooper();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		fail("timed out");
	}

	/** The message of the latest alert (MessageBox.prompt and the screens' own dialogs), or null. */
	public static String prompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}

	/** Presses the latest alert's positive button (确定 of MessageBox). */
	public static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drags a PullToRefreshListView down from its top: a refresh. */
	public static void pullDown(View ptr) {
		drag(ptr, 20, 300);
	}

	/** Scrolls a PullToRefreshListView to its end and drags it up there: the next page (in Mode.BOTH). */
	public static void pullUp(PullToRefreshListView ptr) {
		ptr.getRefreshableView().setSelection(ptr.getRefreshableView().getCount() - 1);
		ShadowLooper.idleMainLooper();
		drag(ptr, 300, 20);
	}

	/** Publishes a buy request of the signed-in user for the first vehicle of brand 2, 白色, in 北京; returns the server's answer. */
	public static Map<String, Integer> publishBuy() {
		DataClient dc = DataClient.getInstance();
		Vehicle v = dc.getVehiclesByModels(dc.getModelsByBrand(2).get(0).getId()).get(0);
		BuyInfo bi = new BuyInfo();
		bi.setBrandId(v.getBrandId());
		bi.setModelsId(v.getModelsId());
		bi.setVehicleId(v.getId());
		bi.setVehicleName(v.getName());
		bi.setColors("白色");
		bi.setCities("101");
		bi.setCityNames("北京");
		bi.setTiCheDays(10);
		return dc.publishBuyInfo(bi);
	}

	private static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, to, 0));
		ShadowLooper.idleMainLooper();
	}
}
