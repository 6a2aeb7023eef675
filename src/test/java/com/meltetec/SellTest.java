/*
 * Drives the sell screens under Robolectric and checks them against what DataClient reads back:
 * the brand index, a brand's paged listings and its filter drawer, the publish form and its
 * prompts, the signed-in user's listings, and their detail and edit screens. Each screen is
 * started with start, which runs the full setup lifecycle. A screen that a click launches is not
 * started by itself: the test takes the intent with getNextStartedActivity, then either starts the
 * next activity from it or answers it with receiveResult. openAudi gives the list and filter tests
 * their entry intent. Tests that need a signed-in user create one through Fixtures before touching
 * any screen.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.activity.ChooseCity2Activity;
import com.meltetec.activity.LoginActivity;
import com.meltetec.activity.MySellsActivity;
import com.meltetec.activity.SellDetail2Activity;
import com.meltetec.activity.SellEditActivity;
import com.meltetec.activity.SellListActivity;
import com.meltetec.activity.SellMainActivity;
import com.meltetec.activity.SellPublishActivity;
import com.meltetec.controls.SellInfoItem2View;
import com.meltetec.controls.SellInfoItemView;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/** The sell side: brands, a brand's listings and their filter, publishing, my listings and editing them. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
	/**
	 * setup takes the activity through create, start, resume and visible, so views are laid out
	 * and any load begun in onCreate or onResume has been launched before the caller looks.
	 */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searching from the decor view finds an id anywhere in the window, including views outside
	 * the content layout.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * The ListView sits inside the pull-to-refresh wrapper. Counts include position 0, which no
	 * test reads as a listing: one published listing gives a count of 2.
	 */
	private static ListView rows(Activity a, int count) {
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
		Fixtures.until(() -> lv.getAdapter() != null && lv.getCount() == count);
		return lv;
	}

	/**
	 * Builds a fresh row from the adapter instead of reading a laid-out child, so any position can
	 * be checked whether or not it is on screen; the returned view is not attached to the list.
	 */
	private static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static View box(View row) {
		return row.findViewById(R.id.checkBox);
	}

	/** Scrolls to the end, or to the top (the first row placed low, so the disabled top row shows too), and pulls. */
	private static void pull(ListView lv, boolean up) {
		// Pulling up at the end asks for the next page; the other branch pulls down from the top,
		// which reloads.
		if (up) {
			Fixtures.pullUp((PullToRefreshListView) lv.getParent());
		} else {
			lv.setSelectionFromTop(1, 50);
			// Runs the queued main-thread work, including the layout the new selection needs,
			// before the gesture reads the scroll position.
			ShadowLooper.idleMainLooper();
			Fixtures.pullDown((View) lv.getParent());
		}
	}

	/** Lays the list out at new bounds without measuring it, as when a pull moves it: a list whose data changed unnoticed throws. */
	private static void relayout(ListView lv) {
		int bottom = lv.getBottom();
		// View.layout runs onLayout when the bounds change, so growing the bottom by one pixel and
		// then restoring it forces two real layout passes and leaves the final bounds as they
		// were.
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), bottom + 1);
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), bottom);
	}

	/** Opens the filter drawer, letting it slide as the screen draws its frames. */
	private static View openFilter(Activity a) {
		a.findViewById(R.id.filterButton).performClick();
		DrawerLayout drawer = a.findViewById(R.id.drawerlayout);
		// An offscreen 320x480 bitmap gives the decor view somewhere to draw each frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// This allows at most 50 rounds of 100 ms each, so the drawer has 5 seconds of simulated
		// time to open before the assertion fails.
		for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.RIGHT); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			a.getWindow().getDecorView().draw(canvas);
		}
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		return a.findViewById(R.id.filterLayout);
	}

	/** Opens one of the filter's rows; returns the chooser's view once its list has loaded. */
	private static View filterRow(Activity a, View filter, int pos) {
		// The filter and its chooser both use the id listView. After the click and the fragment
		// swap, the same lookup finds the chooser's list, so callers look up listView again in the
		// returned view.
		ListView lv = filter.findViewById(R.id.listView);
		lv.performItemClick(row(lv, pos), pos, pos);
		// Performs the fragment swap now instead of on a later looper turn, so the chooser is in
		// place when it is searched.
		a.getFragmentManager().executePendingTransactions();
		// The lambda looks up listView afresh on every check, so it waits for the chooser's list
		// rather than the filter's own list, which already has an adapter.
		Fixtures.until(() -> ((AdapterView<?>) filter.findViewById(R.id.listView)).getAdapter() != null);
		return filter;
	}

	/** 确定 of the filter or of a chooser in it (a chooser then goes back to the filter). */
	private static void ok(Activity a, View filter) {
		filter.findViewById(R.id.okButton).performClick();
		// Completes the pop back to the filter, or the filter's own change, before the caller
		// reads labels.
		a.getFragmentManager().executePendingTransactions();
	}

	private static String filterLabel(View filter, int pos) {
		// The label shown in a filter row is the chooser's current selection, or 全部 when nothing
		// is picked.
		return text(row((ListView) filter.findViewById(R.id.listView), pos), R.id.selectedText);
	}

	/** Picks an item in one of the form's single-choice dialogs and presses 确定. */
	private static void choose(View field, int which) {
		field.performClick();
		// The dialog has to be shown by the click itself, since the latest dialog is taken at
		// once; a click that shows none would hand back an earlier dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks an item in one of the form's single-choice dialogs and presses 取消. */
	private static void cancel(View field, int which) {
		field.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** The colour popup: the second colour and the second interior. */
	private static void pickColours(Activity a) {
		a.findViewById(R.id.colorLayout).performClick();
		// The picker is a popup window rather than a dialog, so it is fetched from the application
		// shadow's latest popup.
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		box(row((ListView) picker.findViewById(R.id.colorList), 1)).performClick();
		box(row((ListView) picker.findViewById(R.id.interiorList), 1)).performClick();
		// The popup's own confirm text applies both ticks to the form.
		picker.findViewById(R.id.okText).performClick();
	}

	/**
	 * This mimics the vehicle chooser's result under the extra key vehicle, so the tests feed it
	 * through receiveResult without running the chooser.
	 */
	private static Intent vehicleChosen(Vehicle v) {
		return new Intent().putExtra("vehicle", v);
	}

	private static Vehicle bmw320() {
		// Takes the first vehicle DataClient returns for models id 21; the detail and edit tests
		// later expect its name and its brand and models text.
		return DataClient.getInstance().getVehiclesByModels(21).get(0);
	}

	/** The signed-in user's latest listing, as the server holds it. */
	private static SellInfo myLatestListing() {
		// Item 0 of page 1 for the current user id is taken as the latest; if the user has no
		// listing, get(0) throws IndexOutOfBoundsException.
		SellCondition mine = new SellCondition();
		mine.setUserId(MyApplication.getCurrent().getUserId());
		mine.setPage(1);
		return DataClient.getInstance().getSellInfos(mine).get(0);
	}

	private static void publish(Vehicle v, String validDate) {
		// Publishes straight through DataClient, bypassing the form, with fixed values the edit
		// test reads back: offer 25.5, offer type 2, dian bao type 1, 7 valid days and cities
		// 1000.
		SellInfo si = new SellInfo();
		si.setVehicleId(v.getId());
		si.setColors("白色");
		si.setColors2("黑色");
		si.setOfferType(2);
		si.setOfferNum(25.5);
		si.setDianBaoType(1);
		si.setCities("1000");
		si.setCityNames("全国");
		si.setValidDays(7);
		si.setValidDate(validDate);
		List<SellInfo> list = new ArrayList<SellInfo>();
		list.add(si);
		// publishSellInfo takes a list and must return 0 for the publish to count.
		assertEquals(0, DataClient.getInstance().publishSellInfo(list));
	}

	/** Brands grouped by letter; the letter bar jumps; a brand opens its listings. */
	private static Intent openAudi() {
		SellMainActivity a = start(SellMainActivity.class, new Intent());
		ListView lv = a.findViewById(R.id.listView);
		// The count of 11 includes the letter headers as rows: row 0 is the header A, row 1 the
		// first brand under it.
		Fixtures.until(() -> lv.getAdapter() != null && lv.getCount() == 11);
		assertEquals("A", text(row(lv, 0), R.id.textView));
		assertEquals("奥迪", text(row(lv, 1), R.id.textView));
		assertEquals("本田", text(row(lv, 4), R.id.textView));
		View bar = a.findViewById(R.id.sideBar);
		// The bar is treated as 26 equal letter slots. A touch at 23.5/26 of its height falls in
		// the middle of slot 23 (zero-based), after which the brand list must have scrolled past
		// its first row.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 23.5f / 26, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(lv.getFirstVisiblePosition() > 0);
		// Clicking row 1 opens the listings of that brand; the intent is returned unstarted for
		// the caller to start.
		lv.performItemClick(row(lv, 1), 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SellListActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void brandsOpenListingsPagedAndReloaded() {
		SellListActivity a = start(SellListActivity.class, openAudi());
		ListView lv = rows(a, 21);
		// The row at position 1 is the first listing, and it must carry brand id 1.
		assertEquals(1, ((SellInfo) lv.getItemAtPosition(1)).getBrandId());
		// The first pull up adds a page to the 21 rows; the second finds no further page and
		// answers with a toast instead.
		pull(lv, true);
		Fixtures.until(() -> lv.getCount() > 21);
		pull(lv, true);
		Fixtures.until(() -> "没有数据啦。".equals(ShadowToast.getTextOfLatestToast()));
		// Pulling down reloads from the first page, so the count falls back to exactly 21.
		pull(lv, false);
		rows(a, 21);
	}

	@Test
	public void filterNarrowsByModelsAndCitiesAndClears() {
		SellListActivity a = start(SellListActivity.class, openAudi());
		ListView lv = rows(a, 21);
		View filter = openFilter(a);
		ListView models = filterRow(a, filter, 0).findViewById(R.id.listView);
		// Ticks the first model, whose label later reads A4L, and ok returns to the filter.
		box(row(models, 0)).performClick();
		ok(a, filter);
		ExpandableListView cities = filterRow(a, filter, 1).findViewById(R.id.listView);
		// The group view is built straight from the adapter with a null convert view and parent;
		// ticking its box selects the first city group.
		box(cities.getExpandableListAdapter().getGroupView(0, false, null, null)).performClick();
		ok(a, filter);
		assertEquals("A4L", filterLabel(filter, 0));
		assertEquals("北京", filterLabel(filter, 1));

		// This ok is on the filter itself, so it applies both selections and reloads the list.
		ok(a, filter);
		// The reload changes the list's data, and laying out at once fails if the adapter changed
		// without the list being told.
		relayout(lv);
		// A narrowed result has more than the leading row but fewer than the unfiltered 21.
		Fixtures.until(() -> lv.getCount() > 1 && lv.getCount() < 21);
		for (int i = 1; i < lv.getCount(); i++) {
			SellInfo si = (SellInfo) lv.getItemAtPosition(i);
			assertEquals(11, si.getModelsId());
			// Each listing's comma-separated city codes must contain 1000, 1 or a three-digit code
			// starting 10 as a whole entry, with any other codes allowed before and after it.
			assertTrue(si.getCities(), si.getCities().matches("(.*,)?(1000|1|10\\d)(,.*)?"));
		}

		// The drawer is reopened because the filter's ok closed it; clearing resets both rows
		// before ok reloads the full list.
		openFilter(a).findViewById(R.id.clearLayout).performClick();
		assertEquals("全部", filterLabel(filter, 0));
		assertEquals("全部", filterLabel(filter, 1));
		ok(a, filter);
		rows(a, 21);
		// back leaves the screen (Robolectric's back press only finishes it): the filter is on no back stack
		assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void publishAsksSignedOutAndUnverifiedUsers() {
		SellMainActivity a = start(SellMainActivity.class, new Intent());
		// Signed out, the publish button prompts first; confirming the prompt opens the login
		// screen.
		a.findViewById(R.id.publishButton).performClick();
		assertEquals("登录后才能发布车源信息。", Fixtures.prompt());
		Fixtures.clickOk();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Once Fixtures has made a user, the prompt changes to the real-name one, so the publish
		// screen still does not open.
		Fixtures.newUser("2");
		a.findViewById(R.id.publishButton).performClick();
		assertEquals("实名认证后才能发布车源。", Fixtures.prompt());
	}

	@Test
	public void verifiedUserPublishes() {
		Fixtures.newVerifiedUser("2");
		SellMainActivity main = start(SellMainActivity.class, new Intent());
		main.findViewById(R.id.publishButton).performClick();
		// The publish button launched the form; the test starts it from that same intent.
		SellPublishActivity a = start(SellPublishActivity.class, shadowOf(main).getNextStartedActivity());
		a.findViewById(R.id.vehicleLayout).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, vehicleChosen(bmw320()));
		pickColours(a);
		assertEquals("白色\n米色", text(a, R.id.colorText));
		// The third offer tab is what ends up stored as offer type 2.
		a.findViewById(R.id.offerTab3).performClick();
		((EditText) a.findViewById(R.id.offerEdit)).setText("25.5");

		a.findViewById(R.id.chooseCityText).performClick();
		Intent toCities = shadowOf(a).getNextStartedActivity();
		// The city chooser runs for real here; its result intent is handed back to the form by
		// hand, since activities the test starts are not linked to each other.
		ChooseCity2Activity chooser = start(ChooseCity2Activity.class, toCities);
		ExpandableListView cities = chooser.findViewById(R.id.listView);
		Fixtures.until(() -> cities.getExpandableListAdapter() != null);
		// Group 0 is the 全国 entry, whose code is stored as 1000.
		View whole = cities.getExpandableListAdapter().getGroupView(0, false, null, null);
		assertEquals("全国", text(whole, R.id.textView));
		box(whole).performClick();
		chooser.findViewById(R.id.okButton).performClick();
		shadowOf(a).receiveResult(toCities, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		// Item 1 of the dian bao dialog is stored as dian bao type 1; item 3 of the validity
		// dialog shows as 7天 and is stored as 7 valid days.
		choose(a.findViewById(R.id.dianBaoText), 1);
		choose(a.findViewById(R.id.validDateText), 3);
		assertEquals("7天", text(a, R.id.validDateText));
		a.findViewById(R.id.publishLayout).performClick();
		// The success prompt asks whether to add another model, so the listing is already saved
		// when it shows.
		Fixtures.until(() -> "发布成功，要继续添加车型吗？".equals(Fixtures.prompt()));

		SellInfo si = myLatestListing();
		assertEquals(bmw320().getName(), si.getVehicleName());
		assertEquals(7, si.getValidDays());
		assertEquals("1000", si.getCities());
		assertEquals(2, si.getOfferType());
		assertEquals(1, si.getDianBaoType());
		// Declining to add another model ends the form with RESULT_OK; the idle lets the finish
		// land.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	/**
	 * Each call presses publish once and must get exactly this prompt, which is then dismissed so
	 * the next check starts clean.
	 */
	private static void expect(Activity a, String prompt) {
		a.findViewById(R.id.publishLayout).performClick();
		assertEquals(prompt, Fixtures.prompt());
		Fixtures.clickOk();
	}

	@Test
	public void eachEmptyFieldGetsItsPrompt() {
		// With no extras the form starts empty, and each press of publish reports the first field
		// still missing, in the order the form checks them.
		SellPublishActivity a = start(SellPublishActivity.class, new Intent());
		expect(a, "请选择车型。");
		// Colours cannot be picked before a vehicle; this prompt comes from the colour field, not
		// from publishing.
		a.findViewById(R.id.colorLayout).performClick();
		assertEquals("请先选择车型。", Fixtures.prompt());
		Fixtures.clickOk();
		a.findViewById(R.id.vehicleLayout).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, vehicleChosen(bmw320()));
		expect(a, "请选择颜色和内饰。");
		pickColours(a);
		expect(a, "请输入出价数据。");
		((EditText) a.findViewById(R.id.offerEdit)).setText(".");
		expect(a, "请输入数字。");
		((EditText) a.findViewById(R.id.offerEdit)).setText("2");
		expect(a, "请选择是否店保。");
		// Picking an item and then cancelling leaves the field unset, so the same prompt repeats.
		cancel(a.findViewById(R.id.dianBaoText), 1);
		expect(a, "请选择是否店保。");
		a.findViewById(R.id.dianBaoText).performClick();
		// Confirming with no item ticked gets its own warning; the test then dismisses the dialog
		// itself so that choose finds a new latest dialog.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("请选择一项。", Fixtures.prompt());
		Fixtures.clickOk();
		choice.dismiss();
		choose(a.findViewById(R.id.dianBaoText), 0);
		expect(a, "请设置有效期。");
		cancel(a.findViewById(R.id.validDateText), 0);
		expect(a, "请设置有效期。");
		choose(a.findViewById(R.id.validDateText), 0);
		// With vehicle, colours, offer, dian bao and validity set, the only field left is the
		// region.
		expect(a, "请选择地区。");
	}

	@Test
	public void myListingsStrikeThroughExpiredOnes() {
		Fixtures.newVerifiedUser("2");
		// The two listings differ only in their valid date, so the rows show one expired listing
		// and one that is not.
		publish(bmw320(), "2020-01-01 00:00:00");
		publish(bmw320(), "");
		MySellsActivity a = start(MySellsActivity.class, new Intent());
		// Three rows: the leading row plus the two listings.
		ListView lv = rows(a, 3);
		for (int i = 1; i <= 2; i++) {
			// Each row's expected state comes from its own stored date, so the check holds
			// whichever order the listings come back in.
			boolean expired = ((SellInfo) lv.getItemAtPosition(i)).getValidDate().startsWith("2020");
			View row = row(lv, i);
			// An expired listing has its brand text struck through and its expiry label shown; a
			// current one has neither.
			assertEquals(expired, (((TextView) row.findViewById(R.id.brandText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
			assertEquals(expired ? View.VISIBLE : View.GONE, row.findViewById(R.id.expiresText).getVisibility());
		}
	}

	@Test
	public void myListingOpensDetailAndItsEditUpdatesTheList() {
		Fixtures.newVerifiedUser("2");
		publish(bmw320(), "");
		MySellsActivity list = start(MySellsActivity.class, new Intent());
		ListView lv = rows(list, 2);
		// The detail is opened for a result, so the list can reload when the detail reports a
		// change.
		lv.performItemClick(row(lv, 1), 1, 1);
		ShadowActivity.IntentForResult toDetail = shadowOf(list).getNextStartedActivityForResult();
		SellDetail2Activity detail = start(SellDetail2Activity.class, toDetail.intent);
		assertEquals("宝马  3系", text(detail, R.id.modelsText));
		// The published offer of 25.5 is shown with two decimals and the 万元 unit; dian bao type 1
		// shows as 需要店保.
		assertEquals("25.50万元", text(detail, R.id.offerText));
		assertEquals("需要店保", text(detail, R.id.dianBaoText));

		detail.findViewById(R.id.updateButton).performClick();
		ShadowActivity.IntentForResult toEdit = shadowOf(detail).getNextStartedActivityForResult();
		SellEditActivity edit = start(SellEditActivity.class, toEdit.intent);
		// The form fills its vehicle name only after a load, so the test waits for it before
		// checking the other prefilled fields.
		Fixtures.until(() -> bmw320().getName().equals(text(edit, R.id.vehicleText)));
		assertEquals("白色\n黑色", text(edit, R.id.colorText));
		assertEquals("25.5", text(edit, R.id.offerEdit));
		assertEquals("需要店保", text(edit, R.id.dianBaoText));
		assertEquals("7天", text(edit, R.id.validDateText));
		assertEquals(2, ((ViewGroup) edit.findViewById(R.id.districtLayout)).getChildCount());

		// the chooser offers 全国 ticked; untick it and tick 上海
		edit.findViewById(R.id.chooseCityText).performClick();
		Intent toCities = shadowOf(edit).getNextStartedActivity();
		ChooseCity2Activity chooser = start(ChooseCity2Activity.class, toCities);
		ExpandableListView cities = chooser.findViewById(R.id.listView);
		Fixtures.until(() -> cities.getExpandableListAdapter() != null);
		View whole = cities.getExpandableListAdapter().getGroupView(0, false, null, null);
		assertEquals("全国", text(whole, R.id.textView));
		// The chooser starts with the listing's saved city, 1000, already ticked.
		assertTrue(((CheckBox) box(whole)).isChecked());
		box(whole).performClick();
		// Group 2 is 上海; the edit below stores it as code 2 in place of 1000.
		View shanghai = cities.getExpandableListAdapter().getGroupView(2, false, null, null);
		assertEquals("上海", text(shanghai, R.id.textView));
		box(shanghai).performClick();
		chooser.findViewById(R.id.okButton).performClick();
		shadowOf(edit).receiveResult(toCities, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		// a choice cancelled in the dialog is not saved
		cancel(edit.findViewById(R.id.dianBaoText), 0);
		// Cancelling both dialogs after a pick must keep dian bao type 1 and 7 valid days as
		// published.
		cancel(edit.findViewById(R.id.validDateText), 0);
		((EditText) edit.findViewById(R.id.offerEdit)).setText("30");
		edit.findViewById(R.id.updateLayout).performClick();
		Fixtures.until(() -> "更新成功。".equals(Fixtures.prompt()));
		SellInfo saved = myLatestListing();
		// Only the cities and the typed offer change; the cancelled choices keep their published
		// values.
		assertEquals("2", saved.getCities());
		assertEquals(1, saved.getDianBaoType());
		assertEquals(7, saved.getValidDays());
		// Once the success prompt is up, no progress dialog may still be showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(!(d instanceof ProgressDialog) || !d.isShowing());
		Fixtures.clickOk();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The detail gets the edit's result and finishes, passing on a change result of its own.
		shadowOf(detail).receiveResult(toEdit.intent, Activity.RESULT_OK, null);
		assertTrue(detail.isFinishing());
		// Keeping the old adapter lets the wait require a new adapter, not just new data in the
		// old one.
		ListAdapter before = lv.getAdapter();
		// The detail's own result code is passed on to the list, as it would be when the detail
		// finishes.
		shadowOf(list).receiveResult(toDetail.intent, shadowOf(detail).getResultCode(), null);
		relayout(lv);
		// The reload must show the offer of 30 typed in the edit form.
		Fixtures.until(() -> lv.getAdapter() != before && ((SellInfo) lv.getItemAtPosition(1)).getOfferNum() == 30);
	}

	@Test
	public void reusedRowsHideTheBadgeOfAnUncertifiedSeller() {
		SellInfo si = new SellInfo();
		// A far-future valid date keeps both rows out of their expired look.
		si.setValidDate("2099-01-01 00:00:00");
		SellInfoItemView row = new SellInfoItemView(RuntimeEnvironment.getApplication());
		SellInfoItem2View row2 = new SellInfoItem2View(RuntimeEnvironment.getApplication());
		// The same two row views are bound twice, first with user type 1 and then with 0, so the
		// second bind must hide the badge the first one showed.
		for (int type : new int[] { 1, 0 }) {
			si.setUserType(type);
			row.init(si);
			row2.init(si);
			assertEquals(type == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.authImage).getVisibility());
			assertEquals(type == 1 ? View.VISIBLE : View.GONE, row2.findViewById(R.id.authImage).getVisibility());
		}
	}
}
