/*
 * Walks the login, registration and password-reset screens: each test types into fields, presses
 * the screen's button and waits for the toast or prompt it answers with. Checks run in the order
 * the screen validates its fields, so each press hits the next missing or wrong value. The outcome
 * is then confirmed outside the screen through DataClient.login, whose 0 marks a successful login,
 * and MyApplication's current user. Verification codes are read from StubServer.sentCode for the
 * mobile typed at the time, which ties each code to that mobile.
 */
package com.meltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Fixtures;
import com.meltetec.Global;
import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.domain.Brand;
import com.meltetec.domain.City;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Logging in, registering and resetting a forgotten password on their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private final DataClient dc = DataClient.getInstance();

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Resetting first means the wait sees only a toast from this press, not an earlier one with
	 * the same text.
	 */
	private static void toastAfterClick(Activity a, int id, String toast) {
		ShadowToast.reset();
		click(a, id);
		Fixtures.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Gets a code for the typed mobile and answers the prompt; returns the code texted to that mobile. */
	private static String code(Activity a, String prompt) {
		click(a, R.id.getValidCodeText);
		Fixtures.until(() -> prompt.equals(Fixtures.prompt()));
		Fixtures.clickOk();
		// The code is looked up for whatever the mobile field holds now, so the mobile must be
		// typed before this call.
		return StubServer.sentCode(((TextView) a.findViewById(R.id.mobileEdit)).getText().toString());
	}

	@Test
	public void logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		toastAfterClick(login, R.id.loginLayout, "请输入手机号。");
		type(login, R.id.mobileEdit, Fixtures.newMobile());
		toastAfterClick(login, R.id.loginLayout, "请输入密码。");
		type(login, R.id.passwdEdit, Fixtures.PASSWD);
		// A freshly made mobile has no account yet.
		toastAfterClick(login, R.id.loginLayout, "用户不存在。");
		type(login, R.id.mobileEdit, Fixtures.DEALER);
		type(login, R.id.passwdEdit, "000000");
		toastAfterClick(login, R.id.loginLayout, "密码不正确。");

		type(login, R.id.passwdEdit, Fixtures.PASSWD);
		click(login, R.id.loginLayout);
		Fixtures.until(() -> "登录成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		// The seeded dealer account signs in as user id 1.
		assertEquals(1, MyApplication.getCurrent().getUserId());

		MyApplication.getCurrent().signOut();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// After signing out, a new login screen is prefilled with the last mobile that logged in.
		assertEquals(Fixtures.DEALER, ((TextView) again.findViewById(R.id.mobileEdit)).getText().toString());
	}

	@Test
	public void register() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.mobileEdit, Fixtures.DEALER);
		// An already registered mobile is refused at the code step, and the name check is the
		// first one the register button makes.
		code(reg, "手机号已注册。");
		toastAfterClick(reg, R.id.registerLayout, "请输入真实姓名。");

		click(reg, R.id.licenseText);
		Intent licence = shadowOf(reg).getNextStartedActivity();
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, licence).setup().get();
		assertEquals("用户注册协议", ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
		// The licence opens in the in-app browser, loading a page under the server URL from
		// Global.
		assertEquals(Global.getInstance().getServerUrl() + "app_user_reg_license.html",
				shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

		// the choosers answer with the extras ChooseCityActivity and ChooseBrandActivity return
		City city = null;
		// Takes the first city at level 2; if there is none, city stays null and the lines below
		// fail.
		for (City c : dc.getCities())
			if (c.getLevel() == 2 && city == null)
				city = c;
		click(reg, R.id.chooseCityLayout);
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("city", city));
		// The chosen city is shown as its province and city joined by a comma.
		assertEquals(city.getProvince() + "," + city.getCity(), ((TextView) reg.findViewById(R.id.distinctEdit)).getText().toString());
		List<Brand> brands = dc.getBrands();
		click(reg, R.id.chooseBrandText);
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("brands", new Brand[] { brands.get(0), brands.get(1) }));
		// Two chosen brands give three children in brandsLayout, one more than the brands picked.
		assertEquals(3, ((android.view.ViewGroup) reg.findViewById(R.id.brandsLayout)).getChildCount());

		String mobile = Fixtures.newMobile();
		type(reg, R.id.realnameEdit, "王强");
		type(reg, R.id.companyEdit, "广州车行");
		type(reg, R.id.addressEdit, "天河路1号");
		type(reg, R.id.mobileEdit, mobile);
		type(reg, R.id.validCodeEdit, code(reg, "验证码已发送。"));
		type(reg, R.id.passwdEdit, "abc123");
		type(reg, R.id.confirmPwdEdit, "abc124");
		toastAfterClick(reg, R.id.registerLayout, "重复密码不正确。");
		type(reg, R.id.confirmPwdEdit, "abc123");
		toastAfterClick(reg, R.id.registerLayout, "请同意易买车用户服务使用协议。");
		((CheckBox) reg.findViewById(R.id.licenseCheck)).setChecked(true);
		// the code was texted to mobile: another number typed in after it is refused
		String other = Fixtures.newMobile();
		type(reg, R.id.mobileEdit, other);
		click(reg, R.id.registerLayout);
		Fixtures.until(() -> "手机验证码不正确。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		// The refused number got no account: logging in with it returns 1, not 0.
		assertEquals(1, dc.login(other, "abc123"));
		type(reg, R.id.mobileEdit, mobile);
		click(reg, R.id.registerLayout);
		Fixtures.until(() -> "注册成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals(0, dc.login(mobile, "abc123"));
		// A successful registration also leaves the new user signed in as the current user.
		assertEquals("王强", MyApplication.getCurrent().getRealname());
	}

	@Test
	public void forgottenPassword() throws Exception {
		ForgetPasswdActivity f = Robolectric.buildActivity(ForgetPasswdActivity.class).setup().get();
		type(f, R.id.mobileEdit, Fixtures.newMobile());
		// An unknown mobile is refused at the code step, before any code is sent.
		code(f, "手机号不存在。");

		String mobile = Fixtures.newUser("1");
		type(f, R.id.mobileEdit, mobile);
		type(f, R.id.validCodeEdit, code(f, "验证码已发送。"));
		type(f, R.id.passwdEdit, "654321");
		type(f, R.id.confirmPwdEdit, "654321");
		click(f, R.id.resetLayout);
		Fixtures.until(() -> "重置密码成功。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		assertTrue(f.isFinishing());
		// The reset takes effect at once: the new password logs in.
		assertEquals(0, dc.login(mobile, "654321"));
	}
}
