/*
 * Lets the user edit an existing sell offer that arrives in the launching intent as "sellinfo".
 * onCreate wires every click handler, then pre-fills the form from that SellInfo and loads its
 * vehicle in the background through Tasks.GetVehicleTask. Vehicle and city choices come back
 * through onActivityResult, colours from a VehicleColorPickerView popup, and the two remaining
 * settings from single-choice dialogs, each handler storing its choice in a field. The submit
 * handler validates those fields in a fixed order, copies them into the same SellInfo, and
 * UpdateTask sends it through DataClient off the UI thread, with handleUpdateResult reporting the
 * outcome.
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

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.StringUtil;

/**
 * The fields below hold the form's current choices; each handler updates its field and label, and
 * they are read together only when the update layout is tapped.
 */
public class SellEditActivity extends Activity {
	private static final int REQUEST_CHOOSE_VEHICLE = 1;
	private static final int REQUEST_CHOOSE_COLOR = 2;
	private static final int REQUEST_CHOOSE_CITY = 3;
	
	/**
	 * Both arrays are indexed by the offer tab index 0 to 3, the same value kept in offerType and
	 * sent as the offer type.
	 */
	private static final String[] offerHints = new String[] {"直接输入优惠多少钱", "直接输入优惠点数（0-99）", "直接输入报价", "输入加价金额"};
	private static final String[] offerUnits = new String[] {"万元", "点", "万元", "万元"};
	/**
	 * The chosen position itself is stored as dianBaoType, and onCreate indexes this array with
	 * the stored value, so reordering it changes what saved data means.
	 */
	private static final String[] dianBaoItems = new String[] {"无需店保", "需要店保"};
	/**
	 * validDateItems and validDates are parallel: validDateSelected indexes both, and the switch
	 * in onCreate maps stored day counts back to these positions.
	 */
	private static final String[] validDateItems = new String[] {"1天", "3天", "5天", "7天"};
	private static final int[] validDates = new int[] {1, 3, 5, 7};
	
	private Vehicle selectedVehicle;
	private String selectedColors;
	private String selectedInteriors;
	/**
	 * Keyed by city id, so a city picked twice is kept once; the keys become the comma list sent
	 * as the offer's cities.
	 */
	private HashMap<Integer, City> cities;
	
	private TextView vehicleText;
	private TextView colorText;
	private TextView[] offerTabs = new TextView[4];
	private EditText offerEdit;
	private TextView offerUnitText;
	private TextView districtHintText;
	private FlowLayout districtLayout;
	private TextView dianBaoText;
	private TextView validDateText;
	
	private ProgressBox progressBox;
	/**
	 * Kept so a repeated tap dismisses the previous popup before a new one is built, and so the
	 * picker callbacks can close it.
	 */
	private PopupWindow vehicleColorPickerPopup;
	
	private SellInfo sellInfo;
	
	private int offerType;
	
	/**
	 * -1 means nothing chosen yet; submit refuses while either is -1, and passing -1 to
	 * setSingleChoiceItems shows no item checked.
	 */
	private int dianBaoSelected = -1;
	private int validDateSelected = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell_edit);
		
		final ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View vehicleLayout = findViewById(R.id.vehicleLayout);
		vehicleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SellEditActivity.this, ChooseVehicle2Activity.class);
				startActivityForResult(intent, REQUEST_CHOOSE_VEHICLE);
			}
		});
		vehicleText = (TextView)findViewById(R.id.vehicleText);
		
		View colorLayout = findViewById(R.id.colorLayout);
		colorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The colour picker is initialised with the vehicle, so a vehicle must be loaded
				// or chosen first.
				if (selectedVehicle == null) {
					MessageBox.prompt(SellEditActivity.this, "请先选择车型。");
					return;
				}
				
				if (vehicleColorPickerPopup != null) vehicleColorPickerPopup.dismiss();
				
				final VehicleColorPickerView pickerView = new VehicleColorPickerView(SellEditActivity.this, 0);
				pickerView.setOnVehicleColorPickListener(new VehicleColorPickerView.OnVehicleColorPickListener() {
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
				vehicleColorPickerPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				vehicleColorPickerPopup.showAtLocation((ViewGroup)findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
				// Passes the current colours and interiors along with the vehicle.
				pickerView.init(selectedVehicle, selectedColors, selectedInteriors);
			}
		});
		colorText = (TextView)findViewById(R.id.colorText);
		
		offerTabs[0] = (TextView)findViewById(R.id.offerTab1);
		offerTabs[1] = (TextView)findViewById(R.id.offerTab2);
		offerTabs[2] = (TextView)findViewById(R.id.offerTab3);
		offerTabs[3] = (TextView)findViewById(R.id.offerTab4);
		offerEdit = (EditText)findViewById(R.id.offerEdit);
		offerUnitText = (TextView)findViewById(R.id.offerUnitText);
		for (int i = 0; i < offerTabs.length; i++) {
			// The tag stores the tab's index so one listener shape can tell which tab was tapped.
			offerTabs[i].setTag(i);
			offerTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int index = (Integer)view.getTag();
					changeTab(index);
				}
			});
		}
		
		districtHintText = (TextView)findViewById(R.id.districtHintText);
		districtLayout = (FlowLayout)findViewById(R.id.districtLayout);
		
		TextView chooseCityText = (TextView)findViewById(R.id.chooseCityText);
		chooseCityText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SellEditActivity.this, ChooseCity2Activity.class);
				// The current cities are passed only when there are some; otherwise the chooser
				// gets no "cities" extra.
				if (cities != null && cities.size() > 0) {
					City[] arr = new City[cities.size()];
					cities.values().toArray(arr);
					intent.putExtra("cities", arr);
				}
				intent.putExtra("allowWhole", 1);
				startActivityForResult(intent, REQUEST_CHOOSE_CITY);
			}
		});
		
		dianBaoText = (TextView)findViewById(R.id.dianBaoText);
		dianBaoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog dialog = new AlertDialog.Builder(SellEditActivity.this)
					.setTitle("保险选择")
					.setSingleChoiceItems(dianBaoItems, dianBaoSelected, null)
					.setPositiveButton("确定", null)
					.setNegativeButton("取消", null)
					.show();
				// set after show(): the dialog stays open until an item is chosen
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// getCheckedItemPosition gives -1 when nothing is checked, so only a real
						// pick is saved; the negative button keeps its default behaviour and just
						// closes the dialog.
						int checked = dialog.getListView().getCheckedItemPosition();
						if (checked >= 0) {
							dianBaoSelected = checked;
							dianBaoText.setText(dianBaoItems[dianBaoSelected]);
							dianBaoText.setTextColor(Color.BLACK);
							dialog.dismiss();
						} else {
							MessageBox.prompt(SellEditActivity.this, "请选择一项。");
						}
					}
				});
			}
		});
		
		validDateText = (TextView)findViewById(R.id.validDateText);
		validDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same pattern as the dialog above: the positive button only closes the dialog
				// once a day count is checked.
				final AlertDialog dialog = new AlertDialog.Builder(SellEditActivity.this)
					.setTitle("有效天数")
					.setSingleChoiceItems(validDateItems, validDateSelected, null)
					.setPositiveButton("确定", null)
					.setNegativeButton("取消", null)
					.show();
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
							MessageBox.prompt(SellEditActivity.this, "请选择一项。");
						}
					}
				});
			}
		});
		
		View updateLayout = findViewById(R.id.updateLayout);
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in this order: vehicle, colours, offer text, number format, the
				// dianBao choice, valid days, cities; the first failure shows a prompt and nothing
				// is sent. Only selectedColors is tested, not selectedInteriors.
				if (selectedVehicle == null) {
					MessageBox.prompt(SellEditActivity.this, "请选择车型。");
				} else if (StringUtil.isEmptyOrNull(selectedColors)) {
					MessageBox.prompt(SellEditActivity.this, "请选择颜色和内饰。");
				} else {
					String s = offerEdit.getText().toString();
					if (StringUtil.isEmptyOrNull(s)) {
						MessageBox.prompt(SellEditActivity.this, "请输入出价数据。");
					} else {
						double offerNum;
						try {
							// For example "12.5" parses to 12.5, while "abc" throws and the
							// handler returns without submitting.
							offerNum = Double.parseDouble(s);
						} catch (NumberFormatException e) {
							MessageBox.prompt(SellEditActivity.this, "请输入数字。");
							return;
						}
						
						if (dianBaoSelected == -1) {
							MessageBox.prompt(SellEditActivity.this, "请选择是否店保。");
						} else if (validDateSelected == -1) {
							MessageBox.prompt(SellEditActivity.this, "请设置有效期。");
						} else if (cities == null || cities.size() == 0) {
							MessageBox.prompt(SellEditActivity.this, "请选择地区。");
						} else {
							// The box stays up until handleUpdateResult dismisses it when the task
							// finishes.
							progressBox.show("提交数据...");
							
							// keySet and values of one map iterate alike, so ids and names stay aligned
							ArrayList<String> names = new ArrayList<String>();
							for (City city : cities.values()) {
								names.add(city.getProvince() + city.getCity());
							}
							Calendar cal = Calendar.getInstance();
							// With validDateSelected 1 this adds 3 days, so validDate is three
							// days after the current moment, formatted to the second.
							cal.add(Calendar.DATE, validDates[validDateSelected]);
							SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String validDate = dtFmt.format(cal.getTime());
							
							// The SellInfo received in the intent is updated in place, so any
							// other fields it carries keep the values it came with.
							sellInfo.setBrandId(selectedVehicle.getBrandId());
							sellInfo.setModelsId(selectedVehicle.getModelsId());
							sellInfo.setVehicleId(selectedVehicle.getId());
							sellInfo.setVehicleName(selectedVehicle.getName());
							sellInfo.setOfferType(offerType);
							sellInfo.setOfferNum(offerNum);
							sellInfo.setColors(selectedColors);
							sellInfo.setColors2(selectedInteriors);
							sellInfo.setDianBaoType(dianBaoSelected);
							sellInfo.setValidDays(validDates[validDateSelected]);
							sellInfo.setValidDate(validDate);
							// Ids and names are joined in the map's iteration order, e.g. ids 3
							// and 7 give "3,7" and names in the same order.
							sellInfo.setCities(StringUtil.join(cities.keySet(), ","));
							sellInfo.setCityNames(StringUtil.join(names, ","));
							
							UpdateTask task = new UpdateTask();
							task.execute(sellInfo);
						}
					}
				}
			}
		});
		
		progressBox = new ProgressBox(this);
		
		progressBox.show("读取数据...");
		
		sellInfo = (SellInfo)getIntent().getExtras().get("sellinfo");
		
		// Without a vehicle the form cannot be completed, so a failed load prompts and then closes
		// the activity.
		Tasks.OnGetVehicleListener onGetVehicleListener = new Tasks.OnGetVehicleListener() {
			@Override
			public void onGetVehicleComplete(Vehicle vehicle) {
				progressBox.dismiss();
				if (vehicle != null) {
					selectedVehicle = vehicle;
					vehicleText.setText(selectedVehicle.getName());
				} else {
					MessageBox.prompt(SellEditActivity.this, "读取数据失败。", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			}
		};
		Tasks.GetVehicleTask task = new Tasks.GetVehicleTask(onGetVehicleListener);
		// Runs asynchronously while the rest of onCreate fills the form; until it completes
		// selectedVehicle is null, so the colour and submit taps ask for a vehicle.
		task.execute(sellInfo.getVehicleId());
		
		selectedColors = sellInfo.getColors();
		selectedInteriors = sellInfo.getColors2();
		colorText.setText(sellInfo.getColors() + "\n" + sellInfo.getColors2());
		
		// cities and cityNames are parallel comma lists
		String[] cityIds = sellInfo.getCities().split(",");
		String[] names = sellInfo.getCityNames().split(",");
		cities = new HashMap<Integer, City>();
		// For cities "3,7" and names "AB,CD", id 3 maps to a City named AB and id 7 to one named
		// CD.
		for (int i = 0; i < cityIds.length; i++) {
			int cityId = Integer.parseInt(cityIds[i]);
			City city = new City();
			city.setId(cityId);
			// the stored name is already province+city
			city.setProvince("");
			city.setCity(names[i]);
			cities.put(cityId, city);
		}
		// The hint is hidden because the list is pre-filled from the stored cities.
		districtHintText.setVisibility(View.GONE);
		for (int i = 0; i < names.length; i++) {
			TextView view = (TextView)LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
			view.setText(names[i]);
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			view.setLayoutParams(params);
			// Each item is inserted before the last child, so the last child stays at the end.
			districtLayout.addView(view, districtLayout.getChildCount() - 1);
		}
		
		dianBaoSelected = sellInfo.getDianBaoType();
		dianBaoText.setText(dianBaoItems[dianBaoSelected]);
		
		// Maps the stored day count back to a dialog position, e.g. 5 gives 2; any other count
		// falls back to position 1, the 3-day entry.
		switch (sellInfo.getValidDays()) {
		case 1:
			validDateSelected = 0;
			break;
		case 3:
			validDateSelected = 1;
			break;
		case 5:
			validDateSelected = 2;
			break;
		case 7:
			validDateSelected = 3;
			break;
		default:
			validDateSelected = 1;
			break;
		}
		validDateText.setText(validDateItems[validDateSelected]);
		
		// changeTab clears offerEdit, so the number is set after it
		changeTab(sellInfo.getOfferType());
		// The cast to float prints e.g. 12.5 as "12.5" and 12 as "12.0".
		offerEdit.setText((float)sellInfo.getOfferNum() + "");
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here stops a box still showing, for example when the user backs out during
		// loading, from outliving the activity.
		progressBox.dismiss();
		super.onDestroy();
	}
	
	/**
	 * doInBackground runs off the main thread; onPostExecute runs on the main thread, so
	 * handleUpdateResult can touch the views.
	 */
	private class UpdateTask extends AsyncTask<SellInfo, Integer, Integer> {
		@Override
		protected Integer doInBackground(SellInfo... params) {
			return DataClient.getInstance().updateSellInfo(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			handleUpdateResult(result);
		}
	}
	
	/**
	 * Any nonzero result shows a failure prompt and leaves the form filled in, so the user can tap
	 * update again.
	 */
	private void handleUpdateResult(int result) {
		progressBox.dismiss();
		// 0 means the update succeeded
		if (result == 0) {
			MessageBox.prompt(this, "更新成功。", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// RESULT_OK lets the caller know the offer changed; the result is set only
					// after the prompt is acknowledged.
					setResult(RESULT_OK);
					finish();
				}
			});
		} else {
			MessageBox.prompt(this, "更新失败，请稍后重试。");
		}
	}
	
	/**
	 * Resets all four tabs to the plain style, then highlights the chosen one. The entered number
	 * is cleared because its meaning depends on the offer type. The index must be 0 to 3; a stored
	 * offer type outside that range throws ArrayIndexOutOfBoundsException.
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
			if (RESULT_OK == resultCode) {
				// A cancelled chooser leaves the current vehicle and colours untouched.
				selectedVehicle = (Vehicle)data.getExtras().get("vehicle");
				vehicleText.setText(selectedVehicle.getName());
				vehicleText.setTextColor(Color.BLACK);
				// colours are the old vehicle's: pick them again
				selectedColors = "";
				selectedInteriors = "";
				colorText.setText("选择颜色/内饰");
				colorText.setTextColor(Color.parseColor("#b5b5b6"));
			}
		} else if (requestCode == REQUEST_CHOOSE_CITY) {
			if (RESULT_OK == resultCode) {
				// The chooser's result replaces the whole set rather than adding to it.
				cities = new HashMap<Integer, City>();
				// The array read back from the extras is cast element by element, since it does
				// not come back typed as City[].
				Object[] arr = (Object[])data.getExtras().get("cities");
				for (int i = 0; i < arr.length; i++) {
					City city = (City)arr[i];
					cities.put(city.getId(), city);
				}
				
				// keep the last child (the choose-city button), drop the old city items
				while (districtLayout.getChildCount() > 1) {
					districtLayout.removeViewAt(0);
				}
				districtHintText.setVisibility(View.GONE);
				// Labels here join province and city with a comma, and follow the map's key order.
				for (int id : cities.keySet()) {
					TextView view = (TextView)LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
					view.setText(cities.get(id).getProvince() + "," + cities.get(id).getCity());
					ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
					params.setMargins(5, 5, 5, 5);
					view.setLayoutParams(params);
					districtLayout.addView(view, districtLayout.getChildCount() - 1);
				}
			}
		}
	}
}
