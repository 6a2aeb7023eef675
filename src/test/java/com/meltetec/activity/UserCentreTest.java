/*
 * Robolectric tests of the tab bar, the user centre and the account screens reached from it. The
 * screens run with native graphics so that pictures are real bitmaps whose centre colour can be
 * checked. Each test first creates and signs in a user through Fixtures, then drives the screens
 * by clicks. Prompts that come after background work are awaited and dismissed with
 * promptAfterClick. Started activities are popped with started, or replayed with receiveResult to
 * bring results back. Some results are also checked against the server through DataClient, such as
 * logins after a password or mobile change.
 */
package com.meltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Fixtures;
import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import bridelio.framework.controls.PickImagesView;
import bridelio.framework.utils.MD5Util;

/** The tab bar, the user centre and its account screens: password, mobile, avatar and real-name auth. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCentreTest {
	private final DataClient dc = DataClient.getInstance();

	/** The native graphics runtime looks up its classes on first use: on this thread, not an image loader's. */
	@Before
	public void loadGraphics() {
		// A 1x1 ARGB_8888 bitmap is four bytes, so the buffer holds exactly one pixel.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks, then waits for the MessageBox with this message and answers it. */
	private static void promptAfterClick(Activity a, int id, String message) {
		a.findViewById(id).performClick();
		// The prompt can follow a server round trip, so the helper polls for it; answering it
		// clears the way for the next prompt check.
		Fixtures.until(() -> message.equals(Fixtures.prompt()));
		Fixtures.clickOk();
	}

	/**
	 * Each call takes the next started intent off the queue, so a second call does not see it
	 * again; null means nothing was started.
	 */
	private static Class<?> started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : shadowOf(next).getIntentClass();
	}

	private static UserMainActivity startUserMain() {
		UserMainActivity a = start(UserMainActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Both the credit text and the list rows are filled only after the user data has loaded.
		Fixtures.until(() -> text(a, R.id.creditText).length() > 0 && list.getChildCount() > 0);
		return a;
	}

	/**
	 * Calls the listener of the latest popup directly, so the action menu must have been opened
	 * once before.
	 */
	private static void menu(int itemId) {
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
	}

	/** Whether the image's centre has this colour, give or take what JPEG makes of it. */
	private static boolean shows(android.graphics.drawable.Drawable d, int color) {
		// Any drawable that is not a bitmap counts as not showing the colour.
		if (!(d instanceof BitmapDrawable))
			return false;
		Bitmap bmp = ((BitmapDrawable) d).getBitmap();
		int p = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		// Sums the per-channel differences at the centre pixel: a pixel of (250, 10, 5) against
		// pure red gives 5 + 10 + 5 = 20, under the limit of 60.
		return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
				+ Math.abs(Color.blue(p) - Color.blue(color)) < 60;
	}

	/** A picture in the gallery, as the content picker hands it back. */
	private static Intent picture(int color) throws Exception {
		// A 40x40 picture of one colour, written as PNG to a temporary file whose file URI goes in
		// the intent's data.
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File file = File.createTempFile("pick", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().setData(Uri.fromFile(file));
	}

	@Test
	public void theTabBarSwitchesScreensAndAsksToLogInForMy() {
		// Signed out, so the My tab asks for a login instead of opening the user centre.
		MyApplication.getCurrent().signOut();
		MainActivity main = start(MainActivity.class, new Intent());
		ListView list = (ListView) main.findViewById(R.id.listView);
		Fixtures.until(() -> list.getAdapter() != null);
		main.findViewById(R.id.tabSell).performClick();
		assertEquals(SellMainActivity.class, started(main));
		main.findViewById(R.id.tabBuy).performClick();
		assertEquals(BuyMainActivity.class, started(main));

		main.findViewById(R.id.tabMy).performClick();
		assertEquals("需要登录后才能访问。", Fixtures.prompt());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button leads to registration; OK on the same prompt, below, leads to login.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(RegisterActivity.class, started(main));
		main.findViewById(R.id.tabMy).performClick();
		Fixtures.clickOk();
		assertEquals(LoginActivity.class, started(main));

		// home on home reloads: a listing published meanwhile shows at the top
		Fixtures.newVerifiedUser("3");
		// Picks the first vehicle of the first model of brand 3 for the new listing.
		Vehicle v = dc.getVehiclesByModels(dc.getModelsByBrand(3).get(0).getId()).get(0);
		SellInfo si = new SellInfo();
		si.setVehicleId(v.getId());
		si.setColors("白色");
		si.setCities("101");
		si.setValidDays(7);
		List<SellInfo> sells = new ArrayList<SellInfo>();
		sells.add(si);
		// A result of 0 means the listing was published.
		assertEquals(0, dc.publishSellInfo(sells));
		int newest = dc.getSellInfos().get(0).getId();
		main.findViewById(R.id.tabHome).performClick();
		// Tapping the tab of the screen already shown starts nothing.
		assertNull(started(main));
		Fixtures.until(() -> ((SellInfo) list.getAdapter().getItem(0)).getId() == newest);

		// Now signed in as the verified user, the My tab opens the user centre directly.
		main.findViewById(R.id.tabMy).performClick();
		assertEquals(UserMainActivity.class, started(main));
		UserMainActivity my = startUserMain();
		my.findViewById(R.id.tabMy).performClick();
		assertNull(started(my));
		my.findViewById(R.id.tabHome).performClick();
		assertEquals(MainActivity.class, started(my));

		// ActivityHelper opens the screen when signed in, and offers the login otherwise
		Bundle extras = new Bundle();
		extras.putInt("id", 7);
		ActivityHelper.startActivity(my, BuyDetailActivity.class, extras);
		Intent next = shadowOf(my).getNextStartedActivity();
		assertEquals(7, next.getIntExtra("id", 0));
		MyApplication.getCurrent().signOut();
		ActivityHelper.startActivity(my, BuyDetailActivity.class, extras);
		assertEquals("登录后才能查看。", Fixtures.prompt());
		Fixtures.clickOk();
		// When signed out, the login screen is started for a result.
		assertEquals(LoginActivity.class, shadowOf(shadowOf(my).getNextStartedActivityForResult().intent).getIntentClass());
	}

	@Test
	public void theUserCentreShowsTheUserChecksInAndOpensItsScreens() {
		String mobile = Fixtures.newVerifiedUser("3");
		UserMainActivity a = startUserMain();
		assertEquals("测试用户", text(a, R.id.nameText));
		assertEquals(View.VISIBLE, a.findViewById(R.id.authImage).getVisibility());
		assertEquals("信誉0.0", text(a, R.id.creditText));
		assertEquals("积分0", text(a, R.id.scoreText));
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The balance is shown with two decimals inside the first list row.
		assertEquals("：￥0.00元", ((TextView) list.getChildAt(0).findViewById(R.id.balanceText)).getText().toString());

		// The first check-in of the day adds 2 to the score; a second one is refused.
		promptAfterClick(a, R.id.userCheckinLayout, "签到成功，奖励2积分。");
		assertEquals("积分2", text(a, R.id.scoreText));
		promptAfterClick(a, R.id.userCheckinLayout, "今天已经签到，明天再来吧。");

		a.findViewById(R.id.userAuthLayout).performClick();
		assertEquals(UserAuthInfoActivity.class, started(a));
		// Indexed by list position; position 5 is skipped because it opens the share sheet, which
		// the sharing test covers.
		Class<?>[] screens = { MyAccountActivity.class, MySellsActivity.class, MyBuysActivity.class, MyOrdersActivity.class,
				MyMessagesActivity.class, null, CustServiceActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null)
				continue;
			shadowOf(list).performItemClick(i);
			assertEquals(screens[i], started(a));
		}
		// Only checks that the customer service screen starts.
		start(CustServiceActivity.class, new Intent());

		// the balance comes back from my account
		shadowOf(a).receiveResult(new Intent(a, MyAccountActivity.class), Activity.RESULT_OK, new Intent().putExtra("balance", 12.5));
		ShadowLooper.idleMainLooper();
		assertEquals("：￥12.50元", ((TextView) list.getChildAt(0).findViewById(R.id.balanceText)).getText().toString());

		a.findViewById(R.id.logoutLayout).performClick();
		assertFalse(MyApplication.getCurrent().isLogged());
		assertEquals(MainActivity.class, started(a));
		// The mobile of the user who logged out is kept as the last login.
		assertEquals(mobile, MyApplication.getCurrent().getLastLogin());

		Fixtures.newUser("3");
		UserMainActivity unverified = startUserMain();
		// An unverified user gets no auth badge, and the auth row opens the form instead of the
		// auth details.
		assertEquals(View.GONE, unverified.findViewById(R.id.authImage).getVisibility());
		unverified.findViewById(R.id.userAuthLayout).performClick();
		assertEquals(UserAuthActivity.class, started(unverified));
	}

	@Test
	public void theMenuChecksTheVersionAndOpensThePasswordAndMobileScreens() {
		Fixtures.newUser("3");
		UserMainActivity a = startUserMain();
		// Opens the action menu so that it is the popup menu() acts on.
		a.findViewById(R.id.actionImage).performClick();
		menu(R.id.action_check_version);
		Fixtures.until(() -> "已是最新版本。".equals(Fixtures.prompt()));
		Fixtures.clickOk();

		// a phone still on 0.9 is offered 1.0
		System.setProperty("stub.appVersion", "0.9");
		try {
			menu(R.id.action_check_version);
			Fixtures.until(() -> "新增订金寻车和担保交易。".equals(Fixtures.prompt()));
		} finally {
			System.clearProperty("stub.appVersion");
		}
		// Answering the update prompt queues one download, over https.
		Fixtures.clickOk();
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("https", shadowOf(shadowOf(dm).getRequest(0)).getUri().getScheme());

		menu(R.id.action_change_passwd);
		assertEquals(ChangePasswdActivity.class, started(a));
		menu(R.id.action_change_mobile);
		assertEquals(ChangeMobileActivity.class, started(a));
	}

	@Test
	public void sharingTheAppByQQGivesALotteryChance() {
		Fixtures.newUser("3");
		UserMainActivity a = startUserMain();
		// Position 5 of the user centre list opens the share sheet.
		shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(5);
		ShadowLooper.idleMainLooper();
		DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareSheet");
		sheet.getDialog().findViewById(R.id.qqFriendGroup).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功。", ShadowToast.getTextOfLatestToast());
		// A successful share is followed by a lottery offer; OK starts the lottery screen with its
		// lottery extra.
		Fixtures.until(() -> "您获得了一次抽奖机会，试试手气吧。".equals(Fixtures.prompt()));
		Fixtures.clickOk();
		Intent lottery = shadowOf(a).getNextStartedActivity();
		assertEquals(LotteryActivity.class, shadowOf(lottery).getIntentClass());
		assertNotNull(lottery.getSerializableExtra("lottery"));
	}

	@Test
	public void thePasswordAndTheMobileAreChanged() throws Exception {
		String mobile = Fixtures.newUser("3");
		ChangePasswdActivity pwd = start(ChangePasswdActivity.class, new Intent());
		// The empty fields, then the mismatched repeat, are each reported before the wrong current
		// password 654321 is.
		promptAfterClick(pwd, R.id.okLayout, "请输入登录密码。");
		type(pwd, R.id.passwdEdit, "654321");
		promptAfterClick(pwd, R.id.okLayout, "请输入新密码。");
		type(pwd, R.id.newPasswdEdit, "abcdef");
		promptAfterClick(pwd, R.id.okLayout, "请输入重复密码。");
		type(pwd, R.id.repeatPasswdEdit, "abcdeg");
		promptAfterClick(pwd, R.id.okLayout, "重复密码不正确。");
		type(pwd, R.id.repeatPasswdEdit, "abcdef");
		promptAfterClick(pwd, R.id.okLayout, "登录密码不正确。");
		type(pwd, R.id.passwdEdit, Fixtures.PASSWD);
		promptAfterClick(pwd, R.id.okLayout, "设置成功。");
		assertTrue(pwd.isFinishing());
		// A result of 0 means the new password logs in.
		assertEquals(0, dc.login(mobile, "abcdef"));

		ChangeMobileActivity mob = start(ChangeMobileActivity.class, new Intent());
		promptAfterClick(mob, R.id.okLayout, "请输入登录密码。");
		type(mob, R.id.passwdEdit, Fixtures.PASSWD);
		promptAfterClick(mob, R.id.okLayout, "请输入手机号。");
		// A number already registered is refused at the moment a code is requested.
		type(mob, R.id.mobileEdit, Fixtures.DEALER);
		promptAfterClick(mob, R.id.getValidCodeText, "手机号已注册。");
		String newMobile = Fixtures.newMobile();
		type(mob, R.id.mobileEdit, newMobile);
		promptAfterClick(mob, R.id.okLayout, "请输入验证码。");
		promptAfterClick(mob, R.id.getValidCodeText, "验证码已发送。");
		// Reads the code that the server sent to newMobile.
		type(mob, R.id.validCodeEdit, stubserver.StubServer.sentCode(newMobile));
		// The password was changed to abcdef above, so the original one is now wrong.
		promptAfterClick(mob, R.id.okLayout, "登录密码不正确。");
		type(mob, R.id.passwdEdit, "abcdef");
		// the code was texted to newMobile: another number typed in after it is refused
		type(mob, R.id.mobileEdit, Fixtures.newMobile());
		promptAfterClick(mob, R.id.okLayout, "验证码不正确。");
		type(mob, R.id.mobileEdit, newMobile);
		promptAfterClick(mob, R.id.okLayout, "设置成功。");
		assertTrue(mob.isFinishing());
		assertEquals(0, dc.login(newMobile, "abcdef"));
		// The old mobile no longer logs in: the result is 1, not 0.
		assertEquals(1, dc.login(mobile, "abcdef"));
	}

	@Test
	public void theAvatarIsPickedPreviewedUploadedAndShown() throws Exception {
		Fixtures.newUser("3");
		ChangeAvatarActivity a = start(ChangeAvatarActivity.class, new Intent());
		promptAfterClick(a, R.id.submitButton, "请拍照或从相册选择头像。");
		// the camera writes its photo to the file the screen names
		a.findViewById(R.id.camraButton).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The parent folder is made first, since renameTo fails when the target folder is missing.
		new File(photo.getPath()).getParentFile().mkdirs();
		assertTrue(new File(picture(Color.BLUE).getData().getPath()).renameTo(new File(photo.getPath())));
		// The result carries no data; the screen reads the photo from the file it named.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(shows(((ImageView) a.findViewById(R.id.avatarImage)).getDrawable(), Color.BLUE));
		a.findViewById(R.id.albumButton).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A picture from the album replaces the camera preview.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picture(Color.RED));
		assertTrue(shows(((ImageView) a.findViewById(R.id.avatarImage)).getDrawable(), Color.RED));
		promptAfterClick(a, R.id.submitButton, "提交成功。");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// the user centre loads the avatar from the server, and again once it is changed
		UserMainActivity my = startUserMain();
		ImageView avatar = (ImageView) my.findViewById(R.id.avatarImage);
		Fixtures.until(() -> shows(avatar.getDrawable(), Color.RED));
		avatar.performClick();
		Intent change = shadowOf(my).getNextStartedActivityForResult().intent;
		Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		// The avatar is changed on the server directly; the result below only tells the user
		// centre to load it again.
		assertEquals(0, dc.changeAvatar(green).intValue());
		shadowOf(my).receiveResult(change, Activity.RESULT_OK, null);
		Fixtures.until(() -> shows(avatar.getDrawable(), Color.GREEN));
	}

	@Test
	public void realNameAuthIsSubmittedShownAndUpdated() throws Exception {
		Fixtures.newUser("3");
		UserAuthActivity auth = start(UserAuthActivity.class, new Intent());
		fillAuth(auth);

		UserAuthInfoActivity info = start(UserAuthInfoActivity.class, new Intent());
		Fixtures.until(() -> text(info, R.id.realnameText).length() > 0);
		assertEquals("王强", text(info, R.id.realnameText));
		assertEquals("110101199001011234", text(info, R.id.idcardText));
		assertEquals("4S店", text(info, R.id.typeText));
		// The one photo submitted is listed.
		assertEquals(1, ((android.view.ViewGroup) info.findViewById(R.id.imagesLayout)).getChildCount());

		info.findViewById(R.id.updateLayout).performClick();
		Intent update = shadowOf(info).getNextStartedActivityForResult().intent;
		// The update intent is built into the form, which is filled again and then returns its
		// result code to the info screen.
		UserAuthActivity again = start(UserAuthActivity.class, update);
		fillAuth(again);
		shadowOf(info).receiveResult(update, shadowOf(again).getResultCode(), null);
		assertTrue(info.isFinishing());
	}

	@Test
	public void realNameAuthLeftWhileSubmittingShowsNoResultOnTheClosedScreen() throws Exception {
		Fixtures.newUser("3");
		// Leaving by the back button first, then by a rotation.
		submitAndLeave(false);
		submitAndLeave(true);
	}

	/** Submits a filled form and leaves the screen, by 返回 or a rotation, before the result comes back. */
	private void submitAndLeave(boolean rotate) throws Exception {
		ActivityController<UserAuthActivity> c = Robolectric.buildActivity(UserAuthActivity.class, new Intent()).setup();
		UserAuthActivity a = c.get();
		type(a, R.id.realnameEdit, "王强");
		type(a, R.id.idcardEdit, "110101199001011234");
		a.findViewById(R.id.chooseTypeLayout).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is chosen and confirmed, so the form is complete before the photo is added.
		shadowOf(types).clickOnItem(1);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((PickImagesView) a.findViewById(R.id.pickImagesView)).addImage(picture(Color.BLUE).getData());
		// the upload runs at once; its result waits on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.findViewById(R.id.submitLayout).performClick();
		ShadowPausedAsyncTask.reset();
		if (rotate)
			c.recreate();
		else
			a.findViewById(R.id.backImage).performClick();
		// Runs the posted result only after the screen has been left.
		ShadowLooper.idleMainLooper();
		// The success prompt must not appear once the screen is gone.
		assertNotEquals("提交成功，请等待审核。", Fixtures.prompt());
	}

	/** Fills the form field by field, each missing one prompting, picks a photo through the sheet and submits. */
	private void fillAuth(UserAuthActivity a) throws Exception {
		promptAfterClick(a, R.id.submitLayout, "请输入真实姓名。");
		type(a, R.id.realnameEdit, "王强");
		promptAfterClick(a, R.id.submitLayout, "请输入身份证号码。");
		type(a, R.id.idcardEdit, "110101199001011234");
		promptAfterClick(a, R.id.submitLayout, "请选择商家类型。");
		// a type picked and then cancelled is not chosen
		a.findViewById(R.id.chooseTypeLayout).performClick();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(cancelled).clickOnItem(1);
		// Cancelling drops the item that was ticked.
		cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		promptAfterClick(a, R.id.submitLayout, "请选择商家类型。");

		a.findViewById(R.id.chooseTypeLayout).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with nothing ticked only prompts; the same dialog is used again below.
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("请选择一项。", Fixtures.prompt());
		Fixtures.clickOk();
		// Item 0 is 4S店, as the type text shows next.
		shadowOf(types).clickOnItem(0);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("4S店", text(a, R.id.typeText));
		promptAfterClick(a, R.id.submitLayout, "请上传至少一张相关证明照片。");

		a.findViewById(R.id.addImage).performClick();
		ShadowLooper.idleMainLooper();
		// The sheet's view holds one child per choice; child 0 is the camera, child 1 the album.
		DialogFragment sheet = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("ActionSheet");
		android.view.ViewGroup buttons = (android.view.ViewGroup) sheet.getView();
		assertEquals("拍照", ((TextView) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picture(Color.BLUE));
		// The picture from the album is added to the form.
		assertEquals(1, ((PickImagesView) a.findViewById(R.id.pickImagesView)).getImageCount());

		promptAfterClick(a, R.id.submitLayout, "提交成功，请等待审核。");
		// A successful submit returns OK and closes the form, which is what the update flow relies
		// on.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}
}
