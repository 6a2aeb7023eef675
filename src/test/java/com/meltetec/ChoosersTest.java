/*
 * Starts each chooser screen or filter fragment the way its caller does, with the same intent
 * extras or constructor arguments. It drives the chooser through its list rows, check boxes,
 * letter bar and OK button, then reads the result intent or listener payload the way the caller
 * reads it. The private helpers wait for data that loads asynchronously. They then inflate rows
 * straight from the adapters so that text and check state can be read. show() and back() stack the
 * fragments under one tag, so later steps and a recreated activity can find the top chooser. One
 * test adds a district to the shared city data and feeds it back into each chooser.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltetec.activity.ChooseBrandActivity;
import com.meltetec.activity.ChooseCity2Activity;
import com.meltetec.activity.ChooseCity3Activity;
import com.meltetec.activity.ChooseCityActivity;
import com.meltetec.activity.ChooseVehicle2Activity;
import com.meltetec.activity.ChooseVehicleActivity;
import com.meltetec.controls.VehicleColorPickerView;
import com.meltetec.domain.Brand;
import com.meltetec.domain.City;
import com.meltetec.domain.Models;
import com.meltetec.domain.Vehicle;
import com.meltetec.fragments.ChooseBrandFragment;
import com.meltetec.fragments.ChooseCityFragment;
import com.meltetec.fragments.ChooseModelsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The choosers, started as their callers start them, results read back as the callers read them. */
@RunWith(RobolectricTestRunner.class)
public class ChoosersTest {
	/**
	 * setup() runs the activity through resume with the given intent, so its views exist and its
	 * loading has started when this returns.
	 */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The adapter is set only once the cities have loaded, so this waits for it rather than
	 * reading null.
	 */
	private static ExpandableListAdapter cities(View root) {
		ExpandableListView lv = (ExpandableListView) root.findViewById(R.id.listView);
		Fixtures.until(() -> lv.getExpandableListAdapter() != null);
		return lv.getExpandableListAdapter();
	}

	private static ListView list(View root) {
		ListView lv = (ListView) root.findViewById(R.id.listView);
		// Loading counts as finished only when the adapter is non-empty and its last row is
		// enabled, not merely when an adapter is present.
		Fixtures.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0 && lv.getAdapter().isEnabled(lv.getAdapter().getCount() - 1));
		return lv;
	}

	/** Draws a row (group when child < 0) as the list would and returns it. */
	private static View row(ExpandableListAdapter a, int group, int child) {
		// Passing no convertView and no parent makes the adapter inflate a fresh view on each
		// call.
		return child < 0 ? a.getGroupView(group, false, null, null) : a.getChildView(group, child, false, null, null);
	}

	private static View row(ListView lv, int pos) {
		// Like the expandable variant, this inflates a new row each time, with the list itself as
		// the parent.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.checkBox);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.textView)).getText().toString();
	}

	private static void ok(Activity a) {
		a.findViewById(R.id.okButton).performClick();
	}

	/** Touches the letter bar at the given letter; the list jumps to its group. */
	private static void touchLetter(Activity a, char letter) {
		View bar = a.findViewById(R.id.sideBar);
		// Aims at the middle of the letter's 1/26 slice of the bar: for 'X', index 23, y = height
		// * 23.5 / 26.
		float y = bar.getHeight() * (letter - 'A' + 0.5f) / 26;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		// Running the main looper lets the scroll that the touch posted happen before the caller
		// checks the list position.
		ShadowLooper.idleMainLooper();
	}

	private static Object result(Activity a, String key) {
		// The result code is checked first, so a chooser that did not finish with a result fails
		// here instead of at the extras lookup.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getExtras().get(key);
	}

	@Test
	public void pickOneCity() {
		Intent intent = new Intent();
		// The "city" extra is present but null, the way a caller with no current city starts the
		// chooser.
		intent.putExtra("city", (City) null);
		ChooseCityActivity a = start(ChooseCityActivity.class, intent);
		ExpandableListAdapter ad = cities(a.getWindow().getDecorView());
		ok(a);
		assertEquals("请选择一个城市。", Fixtures.prompt());
		Fixtures.clickOk();
		View beijing = row(ad, 0, -1);
		assertEquals("北京", text(beijing));
		assertEquals(View.VISIBLE, beijing.findViewById(R.id.imageView).getVisibility());
		assertEquals(2, ad.getChildrenCount(0));
		View chaoyang = row(ad, 0, 0), haidian = row(ad, 0, 1);
		assertEquals("朝阳", text(chaoyang));
		box(chaoyang).performClick();
		// Checking 海淀 after 朝阳 unchecks 朝阳, so only one city can be chosen; the result is 海淀, id
		// 102.
		box(haidian).performClick();
		assertFalse(box(chaoyang).isChecked());
		ok(a);
		City city = (City) result(a, "city");
		assertEquals(102, city.getId());
		assertEquals("北京,海淀", city.getProvince() + "," + city.getCity());
	}

	@Test
	public void pickCities() {
		Intent intent = new Intent();
		// With allowWhole set, 全国 is offered as group 0.
		intent.putExtra("allowWhole", 1);
		ChooseCity2Activity a = start(ChooseCity2Activity.class, intent);
		ExpandableListAdapter ad = cities(a.getWindow().getDecorView());
		ok(a);
		assertEquals("请选择至少一个城市。", Fixtures.prompt());
		Fixtures.clickOk();
		assertEquals("全国", text(row(ad, 0, -1)));
		box(row(ad, 0, -1)).performClick();
		box(row(ad, 2, 0)).performClick();
		ok(a);
		// The result keeps list order rather than click order: 上海浦东 (group 2) comes before 全国,
		// although 全国 was clicked first.
		Object[] arr = (Object[]) result(a, "cities");
		assertEquals(2, arr.length);
		assertEquals("上海,浦东", ((City) arr[0]).getProvince() + "," + ((City) arr[0]).getCity());
		assertEquals("全国", ((City) arr[1]).getProvince());

		// without allowWhole (the edit screens), the chosen cities come back checked and unchanged
		City chaoyang = new City();
		chaoyang.setId(101);
		intent = new Intent();
		// Only the id is set; id 101 is 北京's first child, so row (0, 0) opens checked and comes
		// back with the same id.
		intent.putExtra("cities", new City[] { chaoyang });
		a = start(ChooseCity2Activity.class, intent);
		ad = cities(a.getWindow().getDecorView());
		assertEquals("北京", text(row(ad, 0, -1)));
		assertTrue(box(row(ad, 0, 0)).isChecked());
		ok(a);
		assertEquals(101, ((City) ((Object[]) result(a, "cities"))[0]).getId());
	}

	@Test
	public void pickLicenceCityNotAFlaggedProvince() {
		Intent intent = new Intent();
		intent.putExtra("city", (City) null);
		ChooseCity3Activity a = start(ChooseCity3Activity.class, intent);
		ExpandableListAdapter ad = cities(a.getWindow().getDecorView());
		assertEquals(View.VISIBLE, box(row(ad, 0, -1)).getVisibility());
		View guangdong = row(ad, 2, -1);
		assertEquals("广东", text(guangdong));
		// Group 0 keeps its box, but 广东 hides it, so only one of its cities, here 深圳 at child 1,
		// can be picked.
		assertEquals(View.GONE, box(guangdong).getVisibility());
		box(row(ad, 2, 1)).performClick();
		ok(a);
		assertEquals("广东,深圳", ((City) result(a, "city")).getProvince() + "," + ((City) result(a, "city")).getCity());
	}

	@Test
	public void pickBrands() {
		ChooseBrandActivity a = start(ChooseBrandActivity.class, new Intent());
		ListView lv = list(a.getWindow().getDecorView());
		ok(a);
		assertEquals("请选择至少一个品牌。", Fixtures.prompt());
		Fixtures.clickOk();
		// Letter headers are interleaved with the brands: "A" at row 0, "B" at row 2, so 宝马 (id 2)
		// sits at row 3.
		assertEquals("A", text(row(lv, 0)));
		assertEquals("B", text(row(lv, 2)));
		View bmw = row(lv, 3);
		assertEquals("宝马", text(bmw));
		ImageView logo = (ImageView) bmw.findViewById(R.id.imageView);
		// The brand logo is set asynchronously, so the test waits for a drawable.
		Fixtures.until(() -> logo.getDrawable() != null);
		touchLetter(a, 'X');
		assertTrue(lv.getFirstVisiblePosition() > 0);
		box(bmw).performClick();
		ok(a);
		Object[] arr = (Object[]) result(a, "brands");
		assertEquals(1, arr.length);
		assertEquals(2, ((Brand) arr[0]).getId());

		// opened again with the brands chosen before (as registering does): they stay chosen
		a = start(ChooseBrandActivity.class, new Intent().putExtra("brands", new Brand[] { (Brand) arr[0] }));
		assertTrue(box(row(list(a.getWindow().getDecorView()), 3)).isChecked());
		ok(a);
		assertEquals(2, ((Brand) ((Object[]) result(a, "brands"))[0]).getId());
	}

	@Test
	public void pickVehicleThroughBrandAndModel() {
		ChooseVehicle2Activity brands = start(ChooseVehicle2Activity.class, new Intent());
		ListView lv = list(brands.getWindow().getDecorView());
		touchLetter(brands, 'X');
		assertTrue(lv.getFirstVisiblePosition() > 0);
		assertNull(Fixtures.prompt());
		// Clicking row 1 does not finish this screen: it starts ChooseVehicleActivity and records
		// brand 1 on MyApplication.getCurrent().
		lv.performItemClick(row(lv, 1), 1, 1);
		Intent next = shadowOf(brands).getNextStartedActivity();
		assertEquals(ChooseVehicleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, MyApplication.getCurrent().getBrand());

		// The models screen is started with the very intent the brand screen sent.
		ChooseVehicleActivity models = start(ChooseVehicleActivity.class, next);
		lv = list(models.getWindow().getDecorView());
		assertEquals("A4L", text(row(lv, 0)));
		lv.performItemClick(row(lv, 0), 0, 0);
		ListView vehicles = (ListView) models.findViewById(R.id.rightLayout).findViewById(R.id.listView);
		// the drawer slides open as the screen draws its frames (Robolectric draws none itself)
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// At most 50 rounds of 100 ms each; every round draws the decor view onto an off-screen
		// canvas so the drawer animation advances, and the loop stops once the vehicle list has an
		// adapter.
		for (int i = 0; i < 50 && vehicles.getAdapter() == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			models.getWindow().getDecorView().draw(canvas);
		}
		list(models.findViewById(R.id.rightLayout));
		assertEquals("2015款 35 TFSI 进取型 指导价29.98", text(row(vehicles, 0)));
		vehicles.performItemClick(row(vehicles, 0), 0, 0);
		// Picking a vehicle finishes the models screen with its result.
		assertTrue(models.isFinishing());

		// Hands that result to the brand screen as the framework would on return; the brand screen
		// then passes the same vehicle on and finishes too.
		shadowOf(brands).receiveResult(next, Activity.RESULT_OK, shadowOf(models).getResultIntent());
		Vehicle vehicle = (Vehicle) result(brands, "vehicle");
		assertEquals("2015款 35 TFSI 进取型", vehicle.getName());
		assertTrue(brands.isFinishing());
	}

	@Test
	public void pickColoursAndInteriors() {
		// A bare Activity only hosts the popup; the vehicle comes from DataClient's vehicles for
		// models 11.
		Activity a = start(Activity.class, new Intent());
		Vehicle vehicle = DataClient.getInstance().getVehiclesByModels(11).get(0);
		final String[] got = new String[2];
		VehicleColorPickerView.OnVehicleColorPickListener l = new VehicleColorPickerView.OnVehicleColorPickListener() {
			public void onComplete(String colors, String interiors) {
				got[0] = colors;
				got[1] = interiors;
			}

			public void onCancel() {
				got[0] = "cancel";
			}
		};
		// The second argument is the picker's tag: 0 here, 1 for the buy-request picker further
		// down.
		VehicleColorPickerView view = new VehicleColorPickerView(a, 0);
		view.setOnVehicleColorPickListener(l);
		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popup.showAtLocation(a.findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
		// Passing null for both previous choices starts with nothing checked.
		view.init(vehicle, null, null);
		ListView colors = (ListView) view.findViewById(R.id.colorList), interiors = (ListView) view.findViewById(R.id.interiorList);
		assertEquals("色全", text(row(colors, 0)));
		assertEquals("黑色", text(row(colors, 1)));
		view.findViewById(R.id.okText).performClick();
		// OK with no colour checked prompts for a colour before it looks at the interiors.
		assertEquals("请选择颜色。", Fixtures.prompt());
		Fixtures.clickOk();
		box(row(colors, 1)).performClick();
		// Rows 1 and 3 come back as 黑色,蓝色, joined by a comma in row order.
		box(row(colors, 3)).performClick();
		view.findViewById(R.id.okText).performClick();
		assertEquals("请选择内饰。", Fixtures.prompt());
		Fixtures.clickOk();
		box(row(interiors, 2)).performClick();
		view.findViewById(R.id.okText).performClick();
		assertEquals("黑色,蓝色", got[0]);
		assertEquals("灰色", got[1]);
		// A click on the picker view itself, outside its lists, calls onCancel.
		view.performClick();
		assertEquals("cancel", got[0]);

		// a buy request's picker (tag 1) offers 不限 and starts from the colours chosen before
		view = new VehicleColorPickerView(a, 1);
		view.setOnVehicleColorPickListener(l);
		view.init(vehicle, "不限", "米色");
		assertEquals("不限", text(row((ListView) view.findViewById(R.id.interiorList), 0)));
		// OK straight away returns the preset 不限 and 米色 unchanged.
		view.findViewById(R.id.okText).performClick();
		assertEquals("不限", got[0]);
		assertEquals("米色", got[1]);
	}

	@Test
	public void filterFragmentsDeliverBrandModelsAndCities() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final Object[] got = new Object[3];
		ChooseBrandFragment cb = new ChooseBrandFragment(null);
		cb.setOnChooseListener(b -> got[0] = b);
		View v = show(a, cb);
		ListView lv = list(v);
		// In the brand filter a plain item click selects the brand; OK then passes it to the
		// listener.
		lv.performItemClick(row(lv, 1), 1, 1);
		v.findViewById(R.id.okButton).performClick();
		Brand audi = (Brand) got[0];
		assertEquals("奥迪", audi.getName());

		ChooseModelsFragment cm = new ChooseModelsFragment(audi, null);
		cm.setOnChooseListener(list -> got[1] = list);
		v = show(a, cm);
		lv = list(v);
		box(row(lv, 0)).performClick();
		box(row(lv, 2)).performClick();
		v.findViewById(R.id.okButton).performClick();
		// Rows 0 and 2 give A4L and Q5; the result is compared as a set, so its order does not
		// matter.
		assertEquals(new HashSet<String>(Arrays.asList("A4L", "Q5")), names(got[1]));

		ChooseCityFragment cc = new ChooseCityFragment(new ArrayList<City>());
		cc.setOnChooseListener(list -> got[2] = list);
		v = show(a, cc);
		ExpandableListAdapter ad = cities(v);
		// Checking the header of group 1 picks all of 上海, which comes back as one entry labelled
		// 上海 alone.
		box(row(ad, 1, -1)).performClick();
		box(row(ad, 2, 0)).performClick();
		v.findViewById(R.id.okButton).performClick();
		assertEquals(new HashSet<String>(Arrays.asList("上海", "广东广州")), names(got[2]));
	}

	@Test
	public void aDistrictIsListedAndPickedLikeACity() {
		// the data holds a district (level 3), filed under its province after its cities
		City district = new City();
		district.setId(503);
		district.setProvince("江苏");
		district.setCity("玄武");
		district.setLevel(3);
		// The district is appended to the list that DataClient returns for cities.
		List<City> data = DataClient.getInstance().getCities();
		data.add(district);
		Intent intent = new Intent().putExtra("city", (City) null);
		for (Class<? extends Activity> cls : Arrays.asList(ChooseCityActivity.class, ChooseCity2Activity.class, ChooseCity3Activity.class)) {
			Activity a = start(cls, intent);
			// Waiting for the first load makes sure that a late load cannot replace the list given
			// to handleResult below.
			cities(a.getWindow().getDecorView());
			// handleResult is called through reflection with the amended list, as it would be
			// called with loaded data; the district then shows as child 2 of group 4, 江苏.
			ReflectionHelpers.callInstanceMethod(a, "handleResult", ClassParameter.from(List.class, data));
			View row = row(cities(a.getWindow().getDecorView()), 4, 2);
			assertEquals("玄武", text(row));
			box(row).performClick();
			ok(a);
			// The class name is used as the assertion message, so a failure names the chooser.
			assertEquals(cls.getSimpleName(), Activity.RESULT_OK, shadowOf(a).getResultCode());
		}
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final Object[] got = new Object[1];
		ChooseCityFragment cc = new ChooseCityFragment(null);
		cc.setOnChooseListener(list -> got[0] = list);
		View v = show(a, cc);
		cities(v);
		ReflectionHelpers.callInstanceMethod(cc, "handleResult", ClassParameter.from(List.class, data));
		box(row(cities(v), 4, 2)).performClick();
		v.findViewById(R.id.okButton).performClick();
		assertEquals(Collections.singleton("江苏玄武"), names(got[0]));
	}

	@Test
	public void filterChoosersOutliveAnEarlyBackAndARecreation() {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity a = c.get();
		// the letter bar touched, then back, while the brands still load; back too while models and cities load
		View v = show(a, new ChooseBrandFragment(null));
		// The letter bar is touched and the screen left while the brands are still loading; the
		// test only needs nothing to go wrong afterwards.
		a.findViewById(R.id.sideBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
		back(v);
		back(show(a, new ChooseModelsFragment(DataClient.getInstance().getBrands().get(0), null)));
		back(show(a, new ChooseCityFragment(null)));
		// opened again once those loads have come back (they run one after another)
		list(show(a, new ChooseBrandFragment(null)));
		cities(show(a, new ChooseCityFragment(null)));
		// rebuilt with the activity, both come back
		c.recreate();
		v = c.get().getFragmentManager().findFragmentByTag("filter").getView();
		cities(v);
		back(v);
		list(c.get().getFragmentManager().findFragmentByTag("filter").getView());
	}

	/** The chooser's own back arrow. */
	private static void back(View chooser) {
		// The chooser's own back image does the leaving here; the system back key is not used.
		chooser.findViewById(R.id.backImage).performClick();
		((Activity) chooser.getContext()).getFragmentManager().executePendingTransactions();
	}

	/** Models by name, cities as the filter rows label them (province and city). */
	private static Set<String> names(Object list) {
		Set<String> names = new HashSet<String>();
		for (Object o : (List<?>) list)
			names.add(o instanceof City ? ((City) o).getProvince() + ((City) o).getCity() : ((Models) o).getName());
		return names;
	}

	private static View show(Activity a, Fragment f) {
		// Each chooser replaces the content under the tag "filter" and joins the back stack, so
		// back() returns to the previous chooser and a lookup by tag finds the top one.
		a.getFragmentManager().beginTransaction().replace(android.R.id.content, f, "filter").addToBackStack("filter").commit();
		// Running the transaction at once makes the fragment's view exist before it is returned.
		a.getFragmentManager().executePendingTransactions();
		return f.getView();
	}
}
