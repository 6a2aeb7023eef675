/*
 * Checks the account calls of the shared DataClient against the stub server: registering, logging
 * in, asking for validation codes, resetting the password, reading profile and auth info, updating
 * the profile and avatar, daily check-in, and refusals when nobody is signed in. Most tests start
 * from Fixtures.newUser or newVerifiedUser, which register a fresh mobile and log in, so later
 * calls run under that session. The asserted integers are the stub's answers: 0 for success and a
 * small positive code for each kind of refusal.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.meltetec.domain.AuthInfo;
import com.meltetec.domain.User;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bridelio.framework.utils.MD5Util;
import stubserver.StubServer;

/** The data layer's account jobs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataAccountTest {
	/**
	 * A singleton, so every call goes through the same client and the session MyApplication holds.
	 */
	private final DataClient dc = DataClient.getInstance();

	@Test
	public void registerAndLogIn() {
		// newUser has already logged in with Fixtures' realname, and no auth was submitted, so the
		// auth type reads 0.
		String mobile = Fixtures.newUser("1,2");
		MyApplication app = MyApplication.getCurrent();
		assertTrue(app.isLogged());
		assertEquals("测试用户", app.getRealname());
		assertEquals(0, app.getAuthType());

		// A wrong password answers 2, and an unknown mobile answers 1.
		assertEquals(2, dc.login(mobile, "wrong"));
		assertEquals(1, dc.login(Fixtures.newMobile(), Fixtures.PASSWD));
		// Both a register code and a second registration for an already registered mobile answer
		// 1.
		assertEquals(1, dc.getValidCode(mobile, "register").get("Result"));
		Map<String, String> p = new HashMap<String, String>();
		p.put("realname", "重复");
		p.put("passwd", MD5Util.getMD5String("x"));
		assertEquals(1, dc.register(mobile, p));

		app.signOut();
		assertFalse(app.isLogged());
		assertEquals(mobile, app.getLastLogin());
	}

	@Test
	public void resetPassword() {
		String mobile = Fixtures.newUser("1");
		// The answer carries no ValidCode, so the code can only be read through
		// StubServer.sentCode.
		Map<String, Object> code = dc.getValidCode(mobile, "resetpwd");
		assertEquals(0, code.get("Result"));
		assertNull(code.get("ValidCode"));
		assertEquals(1, dc.getValidCode(Fixtures.newMobile(), "resetpwd").get("Result"));
		// Without a code the reset answers 3 and the old password keeps working.
		assertEquals(3, dc.resetPasswd(mobile, MD5Util.getMD5String("654321"), null));
		assertEquals(0, dc.login(mobile, Fixtures.PASSWD));
		// resetPasswd takes the MD5 digest while login is given plain text; after the reset the
		// old password answers 2 and the new one 0.
		assertEquals(0, dc.resetPasswd(mobile, MD5Util.getMD5String("654321"), StubServer.sentCode(mobile)));
		assertEquals(2, dc.login(mobile, Fixtures.PASSWD));
		assertEquals(0, dc.login(mobile, "654321"));
	}

	@Test
	public void userInfoAuthInfoAndUpdate() {
		// newVerifiedUser submits auth of type 1 with one image and logs in again, so the profile
		// shows auth type 1 and the image list has one entry.
		String mobile = Fixtures.newVerifiedUser("1");
		User user = dc.getUserInfo(0);
		assertEquals(mobile, user.getMobile());
		assertEquals(1, user.getAuthType());
		AuthInfo auth = dc.getUserAuthInfo(0);
		assertEquals("110101199001011234", auth.getIdcard());
		assertEquals(1, auth.getImages().split(",").length);

		Map<String, String> p = new HashMap<String, String>();
		p.put("company", "新车行");
		// Only the company is sent; the second argument is null and the reread profile shows the
		// new value.
		assertEquals(0, dc.updateUser(p, null).intValue());
		assertEquals("新车行", dc.getUserInfo(0).getCompany());
		assertEquals(0, dc.changeAvatar(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).intValue());
	}

	@Test
	public void checkInOncePerDay() {
		Fixtures.newUser("1");
		int score = dc.getUserInfo(0).getScore();
		Map<String, Object> first = dc.userCheckin();
		assertEquals(0, first.get("Result"));
		// The first check-in answers 0 with a Score exactly 2 above the profile's score, and a
		// second one answers 2.
		assertEquals(score + 2, first.get("Score"));
		assertEquals(2, dc.userCheckin().get("Result"));
	}

	@Test
	public void signedOutCallsAreRefused() {
		// No user is logged in here: profile reads give null and check-in answers 1, while the
		// brand catalogue still loads.
		assertNull(MyApplication.getCurrent().getToken());
		assertNull(dc.getUserInfo(0));
		assertEquals(1, dc.userCheckin().get("Result"));
		assertNotNull(dc.getBrands());
	}
}
