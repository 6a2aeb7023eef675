/*
 * Lets a seller build one listing and submit it: a vehicle from a separate chooser, colours and
 * interiors from a full-screen popup picker, an offer whose meaning depends on the selected tab,
 * store-warranty and validity choices from single-choice dialogs, and one or more regions from a
 * city chooser. Each choice is kept in a field and echoed into its TextView, whose text turns
 * black once set. The publish button checks the fields, packs them into a SellInfo, shows the
 * progress box and runs PublishTask on a background thread. handlePublishResult then dismisses the
 * box and either finishes or resets the vehicle, colour and offer inputs for another listing.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.controls.VehicleColorPickerView;
import com.meltetec.domain.City;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.Vehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.StringUtil;

public class SellPublishActivity extends Activity {
	private static final int REQUEST_CHOOSE_VEHICLE = 1;
	private static final int REQUEST_CHOOSE_COLOR = 2;
	private static final int REQUEST_CHOOSE_CITY = 3;

	/**
	 * Holds the colour picker popup that is showing, if any, so the pick and cancel callbacks can
	 * close it and a new click can close the old one first.
	 */
	private PopupWindow vehicleColorPickerPopup;

	private TextView vehicleText;
	private TextView colorText;
	/**
	 * Four offer mode tabs; a tab's position is its offer type and indexes offerHints and
	 * offerUnits.
	 */
	private TextView[] offerTabs = new TextView[4];
	private EditText offerEdit;
	private TextView offerUnitText;
	private FlowLayout districtLayout;
	private TextView districtHintText;
	private TextView dianBaoText;
	private TextView validDateText;

	private ProgressBox progressBox;

	private Vehicle selectedVehicle;
	private String selectedColors;
	private String selectedInteriors;
	/**
	 * Index of the selected offer tab, 0 to 3, written only by changeTab and sent as the listing's
	 * offer type.
	 */
	private int offerType;
	/**
	 * Chosen regions keyed by City id, so a city returned twice is kept once; null until the first
	 * city result arrives.
	 */
	private HashMap<Integer, City> cities;
	private static final String[] offerHints = new String[] { "直接输入优惠多少钱", "直接输入优惠点数（0-99）", "直接输入报价", "输入加价金额" };
	private static final String[] offerUnits = new String[] { "万元", "点", "万元", "万元" };
	private static final String[] dianBaoItems = new String[] { "无需店保", "需要店保" };
	/**
	 * -1 means no choice yet and blocks publishing; otherwise an index into dianBaoItems, sent as
	 * the store-warranty type.
	 */
	private int dianBaoSelected = -1;
	private static final String[] validDateItems = new String[] { "1天", "3天", "5天", "7天" };
	/**
	 * Parallel to validDateItems: the entry at the selected index is the number of days a listing
	 * stays valid.
	 */
	private static final int[] validDates = new int[] { 1, 3, 5, 7 };
	private int validDateSelected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell_publish);

		ImageView backImage = findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View vehicleLayout = findViewById(R.id.vehicleLayout);
		vehicleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SellPublishActivity.this, ChooseVehicle2Activity.class);
				startActivityForResult(intent, REQUEST_CHOOSE_VEHICLE);
			}
		});

		vehicleText = findViewById(R.id.vehicleText);

		View colorLayout = findViewById(R.id.colorLayout);
		colorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Colours depend on the vehicle, so the picker opens only after a vehicle is
				// chosen.
				if (selectedVehicle == null) {
					MessageBox.prompt(SellPublishActivity.this, "请先选择车型。");
					return;
				}

				if (vehicleColorPickerPopup != null)
					vehicleColorPickerPopup.dismiss();

				VehicleColorPickerView view = new VehicleColorPickerView(SellPublishActivity.this, 0);
				view.setOnVehicleColorPickListener(new VehicleColorPickerView.OnVehicleColorPickListener() {
					@Override
					public void onComplete(String colors, String interiors) {
						selectedColors = colors;
						selectedInteriors = interiors;
						colorText.setText(colors + "\n" + interiors);
						colorText.setTextColor(Color.BLACK);
						vehicleColorPickerPopup.dismiss();
					}

					@Override
					public void onCancel() {
						vehicleColorPickerPopup.dismiss();
					}
				});

				// A focusable full-screen popup over the root view; init receives the current
				// picks so an earlier selection is shown as the starting state.
				vehicleColorPickerPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				vehicleColorPickerPopup.showAtLocation((ViewGroup) SellPublishActivity.this.findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
				view.init(selectedVehicle, selectedColors, selectedInteriors);
			}
		});

		colorText = findViewById(R.id.colorText);

		offerTabs[0] = findViewById(R.id.offerTab1);
		offerTabs[1] = findViewById(R.id.offerTab2);
		offerTabs[2] = findViewById(R.id.offerTab3);
		offerTabs[3] = findViewById(R.id.offerTab4);

		offerEdit = findViewById(R.id.offerEdit);
		offerUnitText = findViewById(R.id.offerUnitText);

		for (int i = 0; i < offerTabs.length; i++) {
			// Each tab stores its own index as its tag, so the same listener code serves all four.
			offerTabs[i].setTag(i);
			offerTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int index = (int) view.getTag();
					changeTab(index);
				}
			});
		}

		districtHintText = findViewById(R.id.districtHintText);
		districtLayout = findViewById(R.id.districtLayout);

		TextView chooseCityText = findViewById(R.id.chooseCityText);
		chooseCityText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SellPublishActivity.this, ChooseCity2Activity.class);
				// The current selection is passed back to the chooser only when there is one; an
				// empty or null map sends no extra.
				if (cities != null && cities.size() > 0) {
					City[] arr = new City[cities.size()];
					cities.values().toArray(arr);
					intent.putExtra("cities", arr);
				}
				intent.putExtra("allowWhole", 1);
				startActivityForResult(intent, REQUEST_CHOOSE_CITY);
			}
		});

		dianBaoText = findViewById(R.id.dianBaoText);
		dianBaoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = new AlertDialog.Builder(SellPublishActivity.this)
						.setTitle("保险选择")
						.setSingleChoiceItems(dianBaoItems, dianBaoSelected, null)
						.setPositiveButton("确定", null)
						.setNegativeButton("取消", null)
						.show();

				// The button's listener is replaced after show(), because the button view exists
				// only then; this keeps the dialog open when nothing is checked, instead of the
				// default close-on-click.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int checked = dialog.getListView().getCheckedItemPosition();
						if (checked >= 0) {
							dianBaoSelected = checked;
							dianBaoText.setText(dianBaoItems[dianBaoSelected]);
							dianBaoText.setTextColor(Color.BLACK);
							dialog.dismiss();
						} else {
							MessageBox.prompt(SellPublishActivity.this, "请选择一项。");
						}
					}
				});
			}
		});

		validDateText = findViewById(R.id.validDateText);
		validDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = new AlertDialog.Builder(SellPublishActivity.this)
						.setTitle("有效天数")
						.setSingleChoiceItems(validDateItems, validDateSelected, null)
						.setPositiveButton("确定", null)
						.setNegativeButton("取消", null)
						.show();

				// Same pattern as the warranty dialog: it closes only once an item is checked.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int checked = dialog.getListView().getCheckedItemPosition();
						if (checked >= 0) {
							validDateSelected = checked;
							validDateText.setText(validDateItems[validDateSelected]);
							validDateText.setTextColor(Color.BLACK);
							dialog.dismiss();
						} else {
							MessageBox.prompt(SellPublishActivity.this, "请选择一项。");
						}
					}
				});
			}
		});

		View publishLayout = findViewById(R.id.publishLayout);
		publishLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks stop at the first missing value; the offer text must parse as a double,
				// so "12.5" passes and "abc" is rejected. A check that returns after the SellInfo
				// is built simply drops it.
				if (selectedVehicle == null) {
					MessageBox.prompt(SellPublishActivity.this, "请选择车型。");
					return;
				}

				if (StringUtil.isEmptyOrNull(selectedColors)) {
					MessageBox.prompt(SellPublishActivity.this, "请选择颜色和内饰。");
					return;
				}

				String str = offerEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(str)) {
					MessageBox.prompt(SellPublishActivity.this, "请输入出价数据。");
					return;
				}

				double offerNum;
				try {
					offerNum = Double.parseDouble(str);
				} catch (NumberFormatException e) {
					MessageBox.prompt(SellPublishActivity.this, "请输入数字。");
					return;
				}

				SellInfo si = new SellInfo();
				si.setBrandId(selectedVehicle.getBrandId());
				si.setModelsId(selectedVehicle.getModelsId());
				si.setVehicleId(selectedVehicle.getId());
				si.setVehicleName(selectedVehicle.getName());

				si.setOfferType(offerType);
				si.setOfferNum(offerNum);

				si.setColors(selectedColors);
				si.setColors2(selectedInteriors);

				if (dianBaoSelected == -1) {
					MessageBox.prompt(SellPublishActivity.this, "请选择是否店保。");
					return;
				}

				if (validDateSelected == -1) {
					MessageBox.prompt(SellPublishActivity.this, "请设置有效期。");
					return;
				}

				if (cities == null || cities.size() == 0) {
					MessageBox.prompt(SellPublishActivity.this, "请选择地区。");
					return;
				}

				// Shown before the task starts and dismissed in handlePublishResult or onDestroy.
				progressBox.show("提交数据...");

				ArrayList<String> names = new ArrayList<>();
				for (City city : cities.values()) {
					names.add(city.getProvince() + city.getCity());
				}

				// Expiry is the current time plus the chosen days; picking the third item adds 5
				// days, formatted as yyyy-MM-dd HH:mm:ss.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, validDates[validDateSelected]);
				SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String validDate = dtFmt.format(cal.getTime());

				si.setDianBaoType(dianBaoSelected);
				si.setValidDays(validDates[validDateSelected]);
				si.setValidDate(validDate);
				// Ids and names are both comma-joined from the same map; each name is the province
				// followed directly by the city, with no separator.
				si.setCities(StringUtil.join(cities.keySet(),","));
				si.setCityNames(StringUtil.join(names,","));

				// The task sends a one-item list holding this listing.
				PublishTask task = new PublishTask(SellPublishActivity.this);

				ArrayList<SellInfo> list = new ArrayList<>();
				list.add(si);
				task.execute(list);
			}
		});

		progressBox = new ProgressBox(this);
	}

	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}

	/**
	 * Called on the UI thread from PublishTask; 0 means success, and every other code gets one
	 * generic failure prompt.
	 */
	private void handlePublishResult(int result) {
		progressBox.dismiss();

		if (result == 0) {
			// Not cancelable, so the user must choose: stopping returns RESULT_OK to the caller
			// and finishes, while continuing clears only the vehicle, colours and offer and keeps
			// regions, warranty and validity for the next listing.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage("发布成功，要继续添加车型吗？")
					.setCancelable(false)
					.setNegativeButton("不添加了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							setResult(RESULT_OK);
							finish();
						}
					})
					.setPositiveButton("继续添加", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							selectedVehicle = null;
							vehicleText.setText("选择车源车型");
							vehicleText.setTextColor(Color.parseColor("#b5b5b6"));
							selectedColors = "";
							selectedInteriors = "";
							colorText.setText("选择颜色/内饰");
							colorText.setTextColor(Color.parseColor("#b5b5b6"));
							changeTab(0);
						}
					})
					.create();
			dialog.show();
			return;
		}

		MessageBox.prompt(this, "发布失败，请稍后重试。");
	}

	/**
	 * Makes index the offer type, highlights only that tab and swaps the input's hint and unit;
	 * the typed offer is cleared so a value entered under one mode is not carried into another.
	 */
	private void changeTab(int index) {
		offerType = index;
		for (int i = 0; i < offerTabs.length; i++) {
			offerTabs[i].setTextColor(Color.BLACK);
			offerTabs[i].setBackgroundColor(Color.parseColor("#f7f8f8"));
		}

		offerTabs[index].setTextColor(Color.WHITE);
		offerTabs[index].setBackgroundColor(Color.parseColor("#3296ff"));

		offerEdit.setHint(offerHints[index]);
		offerEdit.setText(null);
		offerUnitText.setText(offerUnits[index]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_VEHICLE) {
			if (Activity.RESULT_OK == resultCode) {
				// Takes the Vehicle from the result extras; a cancelled choice leaves the old
				// vehicle and colours in place.
				selectedVehicle = (Vehicle) data.getExtras().get("vehicle");
				vehicleText.setText(selectedVehicle.getName());
				vehicleText.setTextColor(Color.BLACK);
				// colours are the old vehicle's: pick them again
				selectedColors = "";
				selectedInteriors = "";
				colorText.setText("选择颜色/内饰");
				colorText.setTextColor(Color.parseColor("#b5b5b6"));
				return;
			}
		} else if (requestCode == REQUEST_CHOOSE_CITY) {
			if (Activity.RESULT_OK == resultCode) {
				// A new result replaces the whole region map rather than adding to it.
				cities = new HashMap<Integer, City>();
				Object[] arr = (Object[]) data.getExtras().get("cities");
				for (int i = 0; i < arr.length; i++) {
					City city = (City) arr[i];
					cities.put(city.getId(), city);
				}

				// keep the last child (the choose-city button), drop the old city items
				while (districtLayout.getChildCount() > 1) {
					districtLayout.removeViewAt(0);
				}

				districtHintText.setVisibility(View.GONE);

				// Each city is inserted at childCount - 1, just before the kept button: with only
				// the button present the first goes to 0 and the next to 1, so items stay in map
				// order ahead of the button.
				for (Integer key : cities.keySet()) {
					TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
					view.setText(cities.get(key).getProvince() + "," + cities.get(key).getCity());
					ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 5, 5, 5);
					view.setLayoutParams(params);
					districtLayout.addView(view, districtLayout.getChildCount() - 1);
				}
				return;
			}
		}
	}

	/**
	 * Runs the upload on a background thread and hands the integer result to the activity on the
	 * UI thread.
	 */
	private class PublishTask extends AsyncTask<List<SellInfo>, Integer, Integer> {
		private SellPublishActivity activity;

		public PublishTask(SellPublishActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(List<SellInfo>... args) {
			return DataClient.getInstance().publishSellInfo(args[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			activity.handlePublishResult(result);
		}
	}
}
