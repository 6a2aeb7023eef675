/*
 * Edits an existing purchase request passed in the launching intent. onCreate fills the form from
 * that BuyInfo, starts a background load of its vehicle, and hooks each row to a chooser activity,
 * a color popup or a single-choice dialog. Those choices flow back through dialog callbacks and
 * onActivityResult into shared fields: selectedVehicle, the color strings, shangPaiCity, cities
 * and the two selection indexes. The submit row checks those fields, copies them into the same
 * BuyInfo and sends it with UpdateTask. handleUpdateResult then reports the outcome and closes
 * with RESULT_OK on success.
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.controls.VehicleColorPickerView;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.City;
import com.meltetec.domain.Vehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.StringUtil;

public class BuyEditActivity extends Activity
{
	/**
	 * Indexed by the dianBaoType saved in BuyInfo.
	 */
	private static final String[] dianBaoItems = new String[]{"提裸车", "接受店保"};
	/**
	 * Parallel to validDates: the same index gives the label and its day count.
	 */
	private static final String[] validDateItems = new String[]{"1天内", "3天内", "5天内", "7天内"};
	/**
	 * Each value is saved as tiCheDays and also added to the submit time to get tiCheDate.
	 */
	private static final int[] validDates = new int[] {1, 3, 5, 7};
	
	/**
	 * onActivityResult tells returning choosers apart by these codes, so each must differ from the
	 * others.
	 */
	private static final int REQUEST_CHOOSE_VEHICLE = 1;
	private static final int REQUEST_CHOOSE_CITY3 = 3;
	private static final int REQUEST_CHOOSE_CITY2 = 4;
	private static final int REQUEST_BUY_PAY = 5;
	
	private ProgressBox progressBox;
	private TextView vehicleText;
	private TextView colorText;
	private TextView shangPaiText;
	private FlowLayout districtLayout;
	private TextView dianBaoText;
	private TextView tiCheDateText;
	private PopupWindow vehicleColorPickerPopup;
	
	private Vehicle selectedVehicle;
	private String selectedColors;
	private String selectedInteriors;
	private City shangPaiCity;
	private TextView districtHintText;
	/**
	 * Keyed by city id, so the same city can appear only once; on submit the keys become the
	 * comma-joined id list.
	 */
	private HashMap<Integer, City> cities;
	/**
	 * A value of -1 means no choice; submit refuses while either index is -1, though onCreate
	 * normally fills both from the loaded BuyInfo.
	 */
	private int dianBaoSelected = -1;
	private int tiCheDateSelected = -1;
	private BuyInfo buyInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_edit);

		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		View vehicleLayout = findViewById(R.id.vehicleLayout);
		vehicleLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(BuyEditActivity.this, ChooseVehicle2Activity.class);
				startActivityForResult(intent, REQUEST_CHOOSE_VEHICLE);
			}
		});
		vehicleText = (TextView)findViewById(R.id.vehicleText);
		
		View colorLayout = findViewById(R.id.colorLayout);
		colorLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedVehicle == null)
				{
					MessageBox.prompt(BuyEditActivity.this, "请先选择车型。");
				}
				else
				{
					// An earlier popup is dismissed before a new one is built, so only one picker
					// is shown at a time.
					if (vehicleColorPickerPopup != null)
						vehicleColorPickerPopup.dismiss();
					
					VehicleColorPickerView pickerView = new VehicleColorPickerView(BuyEditActivity.this, 1);
					
					pickerView.setOnVehicleColorPickListener(new VehicleColorPickerView.OnVehicleColorPickListener()
					{
						@Override
						public void onComplete(String colors, String interiors)
						{
							selectedColors = colors;
							selectedInteriors = interiors;
							colorText.setText(colors + '\n' + interiors);
							vehicleColorPickerPopup.dismiss();
						}
						
						@Override
						public void onCancel()
						{
							vehicleColorPickerPopup.dismiss();
						}
					});
					
					// Full-screen and focusable, so the picker takes input until onComplete or
					// onCancel dismisses it.
					vehicleColorPickerPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
					
					vehicleColorPickerPopup.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
					
					// init runs after the popup is shown and is seeded with the current choices,
					// so reopening the picker starts from them.
					pickerView.init(selectedVehicle, selectedColors, selectedInteriors);
				}
			}
		});
		colorText = (TextView)findViewById(R.id.colorText);
		
		View shangPaiLayout = findViewById(R.id.shangPaiLayout);
		shangPaiText = (TextView)findViewById(R.id.shangPaiText);
		shangPaiLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(BuyEditActivity.this, ChooseCity3Activity.class);
				// The current registration city goes to the chooser so it can start from it.
				intent.putExtra("city", shangPaiCity);
				startActivityForResult(intent, REQUEST_CHOOSE_CITY3);
			}
		});
		
		districtHintText = (TextView)findViewById(R.id.districtHintText);
		districtLayout = (FlowLayout)findViewById(R.id.districtLayout);
		
		TextView chooseCityText = (TextView)findViewById(R.id.chooseCityText);
		chooseCityText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(BuyEditActivity.this, ChooseCity2Activity.class);
				// The selected cities are sent as an array only when there are some; otherwise the
				// chooser opens with no extra.
				if (cities != null && cities.size() > 0)
				{
					City [] arr = new City[cities.size()];
					cities.values().toArray(arr);
					intent.putExtra("cities", arr);
				}
				startActivityForResult(intent, REQUEST_CHOOSE_CITY2);
			}
		});
		
		View dianBaoLayout = findViewById(R.id.dianBaoLayout);
		dianBaoText = (TextView)findViewById(R.id.dianBaoText);
		dianBaoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final AlertDialog dialog = new AlertDialog.Builder(BuyEditActivity.this)
				.setTitle("保险选择")
				.setSingleChoiceItems(dianBaoItems, dianBaoSelected, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dianBaoSelected = which;
					}
				})
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.show();
				
				// The positive button gets its own listener after show(), since getButton works
				// only once the dialog is shown. This keeps the dialog open with a prompt when no
				// item is chosen, instead of letting the default handler dismiss it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dianBaoSelected >= 0)
						{
							dianBaoText.setText(dianBaoItems[dianBaoSelected]);
							dialog.dismiss();
						}
						else
						{
							MessageBox.prompt(BuyEditActivity.this, "请选择一项。");
						}
					}
				});
			}
		});
		
		View tiCheDateLayout = findViewById(R.id.tiCheDateLayout);
		tiCheDateText = (TextView)findViewById(R.id.tiCheDateText);
		tiCheDateLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final AlertDialog dialog = new AlertDialog.Builder(BuyEditActivity.this)
				.setTitle("提车时间")
				.setSingleChoiceItems(validDateItems, tiCheDateSelected, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						tiCheDateSelected = which;
					}
				})
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.show();
				
				// Same pattern as the dealer-insurance dialog: OK closes only once an index is
				// chosen.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (tiCheDateSelected >= 0)
						{
							tiCheDateText.setText(validDateItems[tiCheDateSelected]);
							dialog.dismiss();
						}
						else
						{
							MessageBox.prompt(BuyEditActivity.this, "请选择一项。");
						}
					}
				});
			}
		});
		
		View updateLayout = findViewById(R.id.updateLayout);
		updateLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks run in order and stop at the first missing field; shangPaiCity is not
				// checked because onCreate always sets it.
				if (selectedVehicle == null)
				{
					MessageBox.prompt(BuyEditActivity.this, "请选择车型。");
					return;
				}
				if (dianBaoSelected == -1)
				{
					MessageBox.prompt(BuyEditActivity.this, "请选择是否店保。");
					return;
				}
				if (tiCheDateSelected == -1)
				{
					MessageBox.prompt(BuyEditActivity.this, "请设置提车天数。");
					return;
				}
				if (cities == null || cities.size() == 0)
				{
					MessageBox.prompt(BuyEditActivity.this, "请选择地区。");
					return;
				}
				progressBox.show("提交数据...");
				ArrayList<String> names = new ArrayList<String>();
				// Province and city are joined with no separator. Cities loaded in onCreate have
				// an empty province, so their name stays as saved; a chosen city with province "A"
				// and city "B" gives "AB".
				for (City city : cities.values())
				{
					names.add(city.getProvince() + city.getCity());
				}
				
				Calendar cal = Calendar.getInstance();
				// The pick-up deadline is counted from the moment of submit.
				cal.add(Calendar.DAY_OF_MONTH, validDates[tiCheDateSelected]);
				
				SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String tiCheDate = dtFmt.format(cal.getTime());
				
				// These setters write into the BuyInfo received from the intent, so any field not
				// set here keeps its loaded value.
				buyInfo.setBrandId(selectedVehicle.getBrandId());
				buyInfo.setBrandName(selectedVehicle.getBrandName());
				buyInfo.setModelsId(selectedVehicle.getModelsId());
				buyInfo.setModelsName(selectedVehicle.getModelsName());
				buyInfo.setVehicleId(selectedVehicle.getId());
				buyInfo.setVehicleName(selectedVehicle.getName());
				buyInfo.setColors(selectedColors);
				buyInfo.setColors2(selectedInteriors);
				buyInfo.setDianBaoType(dianBaoSelected);
				buyInfo.setShangPaiCityId(shangPaiCity.getId());
				buyInfo.setShangPaiDistrict(shangPaiCity.getProvince() + "," + shangPaiCity.getCity());
				buyInfo.setTiCheDays(validDates[tiCheDateSelected]);
				buyInfo.setTiCheDate(tiCheDate);
				
				// keySet and the names loop both iterate the same unmodified HashMap, so the id
				// list and the name list stay in matching order.
				buyInfo.setCities(StringUtil.join(cities.keySet(), ","));
				buyInfo.setCityNames(StringUtil.join(names, ","));
				
				UpdateTask task = new UpdateTask();
				// The network call runs off the UI thread; its result comes back through
				// onPostExecute.
				task.execute(new BuyInfo[]{buyInfo});
			}
		});
		
		// Created after the listeners are wired, which is fine because they use it only when
		// clicked.
		progressBox = new ProgressBox(this);
		progressBox.show("读取数据...");
		
		// The launching intent carries the BuyInfo to edit under "buyinfo".
		buyInfo = (BuyInfo)getIntent().getExtras().get("buyinfo");
		
		// Until this callback sets selectedVehicle, the color row prompts for a vehicle and submit
		// refuses. On failure, the only way out is the prompt that finishes the activity.
		Tasks.GetVehicleTask task = new Tasks.GetVehicleTask(new Tasks.OnGetVehicleListener()
		{
			@Override
			public void onGetVehicleComplete(Vehicle vehicle)
			{
				progressBox.dismiss();
				if (vehicle != null)
				{
					selectedVehicle = vehicle;
					vehicleText.setText(selectedVehicle.getName());
				}
				else
					MessageBox.prompt(BuyEditActivity.this, "读取数据失败。", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							finish();
						}
					});
			}
		});
		task.execute(buyInfo.getVehicleId());
		
		selectedColors = buyInfo.getColors();
		selectedInteriors = buyInfo.getColors2();
		// Exterior and interior colors go on two lines, the same format the picker callback uses.
		colorText.setText(buyInfo.getColors() + '\n' + buyInfo.getColors2());
		
		shangPaiCity = new City();
		shangPaiCity.setId(buyInfo.getShangPaiCityId());
		// The saved district must hold a comma. For example, "P,C" gives province P and city C,
		// and the -1 limit keeps an empty city for "P,".
		String[] district = buyInfo.getShangPaiDistrict().split(",", -1);
		shangPaiCity.setProvince(district[0]);
		shangPaiCity.setCity(district[1]);
		shangPaiText.setText(buyInfo.getShangPaiDistrict());
		
		// cities and cityNames are parallel comma-separated lists of ids and names.
		String[] strs = buyInfo.getCities().split(",");
		// names[i] is read for each id below, so cityNames must have at least as many entries as
		// cities.
		String[] names = buyInfo.getCityNames().split(",");
		
		cities = new HashMap<Integer, City>();
		for (int i = 0; i < strs.length; i++)
		{
			int cityId = Integer.parseInt(strs[i]);
			City city = new City();
			city.setId(cityId);
			// The province is left empty so that, at submit, each name is rebuilt as just the
			// saved name.
			city.setProvince("");
			city.setCity(names[i]);
			cities.put(cityId, city);
		}
		// The hint is hidden because the list now holds the saved cities.
		districtHintText.setVisibility(View.GONE);
		
		for (int i = 0; i < names.length; i++)
		{
			TextView view = (TextView)LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
			view.setText(names[i]);
			
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			view.setLayoutParams(params);
			// Each label is inserted before the last child, which stays at the end;
			// onActivityResult later removes every child except that one.
			districtLayout.addView(view, districtLayout.getChildCount() - 1);
		}
		
		dianBaoSelected = buyInfo.getDianBaoType();
		// The stored dianBaoType is used directly as an index, so it must be 0 or 1.
		dianBaoText.setText(dianBaoItems[dianBaoSelected]);
		
		// Maps the saved day count back to its index, for example 5 to 2. Any other count falls
		// back to index 1, shown as 3 days.
		switch (buyInfo.getTiCheDays())
		{
		case 1:
			tiCheDateSelected = 0;
			break;
		case 3:
			tiCheDateSelected = 1;
			break;
		case 5:
			tiCheDateSelected = 2;
			break;
		case 7:
			tiCheDateSelected = 3;
			break;
		default:
			tiCheDateSelected = 1;
			break;
		}
		
		tiCheDateText.setText(validDateItems[tiCheDateSelected]);
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the progress box from outliving the activity window.
		progressBox.dismiss();
		super.onDestroy();
	}
	
	private class UpdateTask extends AsyncTask<BuyInfo, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(BuyInfo... args)
		{
			// DataClient returns a status code; handleUpdateResult treats 0 as success.
			return DataClient.getInstance().updateBuyInfo(args[0]);
		}
		
		@Override  
        protected void onPostExecute(Integer result) 
        {  
			handleUpdateResult(result);
		}
	}
	
	private void handleUpdateResult(Integer result)
	{
		progressBox.dismiss();
		// The Integer is unboxed and compared to 0. Any other code is a failure and leaves the
		// form open for another try.
		if (result == 0)
		{
			MessageBox.prompt(this, "更新成功。", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// RESULT_OK is set only after the user acknowledges the success prompt, and
					// then the activity closes.
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		else
		{
			MessageBox.prompt(this, "更新失败，请稍后重试。");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHOOSE_VEHICLE)
		{
			if (RESULT_OK == resultCode)
			{
				// The new vehicle replaces the old one; the text is set to black like a filled-in
				// value.
				selectedVehicle = (Vehicle)data.getExtras().get("vehicle");
				vehicleText.setText(selectedVehicle.getName());
				vehicleText.setTextColor(Color.BLACK);
			}
		}
		else if (requestCode == REQUEST_CHOOSE_CITY3)
		{
			if (RESULT_OK == resultCode)
			{
				shangPaiCity = (City)data.getExtras().get("city");
				// Shown as "province,city", the same format that submit saves as the district.
				shangPaiText.setText(shangPaiCity.getProvince() + "," + shangPaiCity.getCity());
			}
		}
		else if (requestCode == REQUEST_CHOOSE_CITY2)
		{
			if (RESULT_OK == resultCode)
			{
				// A new map replaces the whole previous selection rather than merging with it.
				cities = new HashMap<Integer, City>();
				Object[] arr = (Object[])data.getExtras().get("cities");
				for (int i = 0; i < arr.length; i++)
				{
					City city = (City)arr[i];
					cities.put(city.getId(), city);
				}
				// Clears the old labels but keeps the last child, which new labels are inserted
				// before.
				while (districtLayout.getChildCount() > 1)
				{
					districtLayout.removeViewAt(0);
				}
				districtHintText.setVisibility(View.GONE);
				for (int key : cities.keySet())
				{
					TextView view = (TextView)LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
					// Labels from this chooser show "province,city", while those built in onCreate
					// show only the saved name.
					view.setText(cities.get(key).getProvince() + "," + cities.get(key).getCity());
					
					ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 5, 5, 5);
					view.setLayoutParams(params);
					districtLayout.addView(view, districtLayout.getChildCount() - 1);
				}
			}
		}
		else if (requestCode == REQUEST_BUY_PAY)
		{
			if (RESULT_OK == resultCode)
			{
				// On OK, a confirmation is shown; after it, the caller gets RESULT_OK and the
				// activity closes.
				MessageBox.prompt(this, "发布成功。", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}
	}
}
