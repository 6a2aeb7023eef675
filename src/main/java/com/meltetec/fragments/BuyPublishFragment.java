/*
 * Collects a vehicle buy request on a form and publishes it. Tapping a row opens a chooser
 * activity, a single-choice dialog or a colour popup, and each result is kept in a field and shown
 * in that row's label. The publish button checks the fields in a fixed order, builds a BuyInfo,
 * and sends it through DataClient on a PublishTask worker thread. handlePublishResult then either
 * opens the deposit payment activity or finishes the host activity with RESULT_OK. Most choices
 * survive recreation through onSaveInstanceState and onViewStateRestored, but the district map
 * does not.
 */
package com.meltetec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.activity.BuyInfoPayActivity;
import com.meltetec.activity.ChooseCity2Activity;
import com.meltetec.activity.ChooseCity3Activity;
import com.meltetec.activity.ChooseVehicle2Activity;
import com.meltetec.controls.VehicleColorPickerView;
import com.meltetec.controls.VehicleColorPickerView.OnVehicleColorPickListener;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.City;
import com.meltetec.domain.Vehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.SwitchButton;
import bridelio.framework.utils.StringUtil;

public class BuyPublishFragment extends Fragment{

	/**
	 * Request codes that onActivityResult uses to tell the chooser and payment results apart, so
	 * each value must stay distinct.
	 */
	private static final int REQUEST_CHOOSE_VEHICLE=1;
	private static final int REQUEST_CHOOSE_CITY3=3;
	private static final int REQUEST_CHOOSE_CITY2=4;
	private static final int REQUEST_BUY_PAY=5;

	/**
	 * Cached root view: onCreateView inflates only while this is null, so all widget fields below
	 * keep pointing into the same tree.
	 */
	private View view;
	private SwitchButton switchBtn;
	private View subscriptionLayout;
	private TextView subscriptionText;
	private TextView vehicleText;
	private TextView colorText;
	private PopupWindow vehicleColorPickerPopup;
	private TextView shangPaiText;
	private TextView districtHintText;
	private FlowLayout districtLayout;
	private TextView dianBaoText;
	private TextView tiCheDateText;
	
	/**
	 * Label arrays for the single-choice dialogs; the index a dialog stores is used straight into
	 * its array here and, for dianBao, sent as the type code.
	 */
	private static final String[] dianBaoItems=new String[]{"提裸车","接受店保"};
	private static final String[] validDateItems=new String[]{"1天内","3天内","5天内","7天内"};
	private static final String[] subscriptionItems=new String[]{"￥1000元","￥2000元","￥5000元"};
	/**
	 * Parallel to subscriptionItems: index 1 picks the second label and an amount of 2000.
	 */
	private static final int[] subscriptions=new int[]{1000,2000,5000};
	
	private Vehicle selectedVehicle;
	private String selectedColors;
	private String selectedInteriors;
	private City shangPaiCity;
	/**
	 * Chosen districts keyed by city id, so a repeated id keeps only one entry; the map is
	 * replaced on each chooser result and is not written to the saved state.
	 */
	private HashMap<Integer, City> cities;
	/**
	 * -1 means nothing chosen yet; it is also passed to setSingleChoiceItems as the checked item,
	 * which then shows no row checked.
	 */
	private int dianBaoSelected=-1;
	private int tiCheDateSelected=-1;
	private BuyInfo buyInfo;
	private ProgressBox progressBox;
	/**
	 * Parallel to validDateItems: the day count of each label.
	 */
	private static final int[] validDates=new int[]{1,3,5,7};
	private int subscriptionSelected=-1;
	/**
	 * 1 turns the deposit on; every check in this class compares with 1, so any other value acts
	 * as off.
	 */
	private int useSubscription;
	private static final String KEY_USE_SUBSCRIPTION="useSubscription";
	private static final String KEY_SHANG_PAI_CITY="shangPaiCity";
	private static final String KEY_SELECTED_VEHICLE="selectedVehicle";
	private static final String KEY_SELECTED_COLORS="selectedColors";
	private static final String KEY_SELECTED_INTERIORS="selectedInteriors";
	private static final String KEY_DIAN_BAO_SELECTED="dianBaoSelected";
	private static final String KEY_TI_CHE_DATE_SELECTED="tiCheDateSelected";
	private static final String KEY_SUBSCRIPTION_SELECTED="subscriptionSelected";
	
	/**
	 * Read by initView to set the switch, so it takes effect on the switch only if called before
	 * the view is first created.
	 */
	public void setUseSubscription(int useSubscription){
		this.useSubscription=useSubscription;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(view==null)
			initView(inflater,container);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		// cities and buyInfo are not saved, so after recreation the district list has to be picked
		// again before publishing.
		outState.putInt(KEY_USE_SUBSCRIPTION, useSubscription);
		outState.putSerializable(KEY_SHANG_PAI_CITY, shangPaiCity);
		outState.putSerializable(KEY_SELECTED_VEHICLE, selectedVehicle);
		outState.putString(KEY_SELECTED_COLORS, selectedColors);
		outState.putString(KEY_SELECTED_INTERIORS, selectedInteriors);
		outState.putInt(KEY_DIAN_BAO_SELECTED, dianBaoSelected);
		outState.putInt(KEY_TI_CHE_DATE_SELECTED, tiCheDateSelected);
		outState.putInt(KEY_SUBSCRIPTION_SELECTED, subscriptionSelected);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		
		if(savedInstanceState!=null){
			useSubscription=savedInstanceState.getInt(KEY_USE_SUBSCRIPTION);
			shangPaiCity=(City)savedInstanceState.getSerializable(KEY_SHANG_PAI_CITY);
			selectedVehicle=(Vehicle)savedInstanceState.getSerializable(KEY_SELECTED_VEHICLE);
			selectedColors=savedInstanceState.getString(KEY_SELECTED_COLORS);
			selectedInteriors=savedInstanceState.getString(KEY_SELECTED_INTERIORS);
			dianBaoSelected=savedInstanceState.getInt(KEY_DIAN_BAO_SELECTED);
			tiCheDateSelected=savedInstanceState.getInt(KEY_TI_CHE_DATE_SELECTED);
			subscriptionSelected=savedInstanceState.getInt(KEY_SUBSCRIPTION_SELECTED);
			// Uses the restored useSubscription to show or hide the deposit row.
			changeSubscriptionLayout();
			// The labels show the restored choices, as their choosers set them.
			if(selectedVehicle!=null)
				vehicleText.setText(selectedVehicle.getName());
			if(selectedColors!=null)
				colorText.setText(selectedColors+"\n"+selectedInteriors);
			if(shangPaiCity!=null)
				shangPaiText.setText(shangPaiCity.getProvince()+","+shangPaiCity.getCity());
			// Saved indices are either -1 or an index the dialogs took from the same arrays, so
			// the >=0 guards keep the lookups in range.
			if(dianBaoSelected>=0)
				dianBaoText.setText(dianBaoItems[dianBaoSelected]);
			if(tiCheDateSelected>=0)
				tiCheDateText.setText(validDateItems[tiCheDateSelected]);
			if(subscriptionSelected>=0)
				subscriptionText.setText(subscriptionItems[subscriptionSelected]);
		}
		
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Inflates the layout, wires every row's listener and sets the initial deposit state; the
	 * ProgressBox used on publish is created last.
	 */
	public void initView(LayoutInflater inflater,ViewGroup container){

		view=inflater.inflate(R.layout.fragment_buy_publish, container, false);

		switchBtn=(SwitchButton)view.findViewById(R.id.switchBtn);
		switchBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checked state maps to 1 or 0, and the deposit row is shown or hidden at
				// once.
				useSubscription=isChecked?1:0;
				changeSubscriptionLayout();
			}
		});

		subscriptionLayout=view.findViewById(R.id.subscriptionLayout);
		subscriptionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap in the list stores the index at once, so cancelling after a tap leaves
				// subscriptionSelected set while the label keeps its old text.
				final AlertDialog dialog=new AlertDialog.Builder(getActivity())
				.setTitle("定金金额选择")
				.setSingleChoiceItems(subscriptionItems, subscriptionSelected, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						subscriptionSelected=which;
					}
				})
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.show();

				// The OK handler is replaced after show(), when getButton returns the button, so a
				// press with nothing picked shows a prompt and leaves the dialog open.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(subscriptionSelected>=0){
							subscriptionText.setText(subscriptionItems[subscriptionSelected]);
							dialog.dismiss();
						}else{
							MessageBox.prompt(getActivity(), "请选择一项。");
						}
					}
				});
			}
		});

		subscriptionText=(TextView)view.findViewById(R.id.subscriptionText);

		// Comes after subscriptionLayout is found because setChecked may fire the listener, which
		// changes that row's visibility.
		switchBtn.setChecked(useSubscription==1);
		// Called directly as well, since the listener does not run when the checked state is
		// unchanged.
		changeSubscriptionLayout();

		View vehicleLayout=view.findViewById(R.id.vehicleLayout);
		vehicleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(getActivity(), ChooseVehicle2Activity.class);
				startActivityForResult(intent, REQUEST_CHOOSE_VEHICLE);
			}
		});

		vehicleText=(TextView)view.findViewById(R.id.vehicleText);

		View colorLayout=view.findViewById(R.id.colorLayout);
		colorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Colours depend on the vehicle, so the picker opens only after one is chosen.
				if(selectedVehicle==null){
					MessageBox.prompt(getActivity(), "请先选择车型。");
					return;
				}
					
				// Any earlier popup is closed before a new one replaces the field.
				if(vehicleColorPickerPopup!=null)
					vehicleColorPickerPopup.dismiss();

				// This local hides the fragment's view field, which is why the popup is anchored
				// through BuyPublishFragment.this.view.
				VehicleColorPickerView view = new VehicleColorPickerView(getActivity(),1);
				
				view.setOnVehicleColorPickListener(new OnVehicleColorPickListener() {

					@Override
					public void onComplete(String colors, String interiors) {
						
						selectedColors=colors;
						selectedInteriors=interiors;
						
						colorText.setText(colors+"\n"+interiors);
						
						// vehicleColorPickerPopup is assigned before the popup is shown, so by the
						// time this callback runs it refers to the popup that holds this picker.
						vehicleColorPickerPopup.dismiss();
					}

					@Override
					public void onCancel() {

						vehicleColorPickerPopup.dismiss();
					}
				});
				
				// Full-screen and focusable, so the picker receives touches until it is dismissed.
				vehicleColorPickerPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
				
				vehicleColorPickerPopup.showAtLocation(BuyPublishFragment.this.view.getRootView(), Gravity.CENTER, 0, 0);
				
				// Preselects the colours and interiors already chosen.
				view.init(selectedVehicle,selectedColors,selectedInteriors);
			}
		});

		colorText=(TextView)view.findViewById(R.id.colorText);

		View shangPaiLayout=view.findViewById(R.id.shangPaiLayout);
		shangPaiText=(TextView)view.findViewById(R.id.shangPaiText);
		shangPaiLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(getActivity(), ChooseCity3Activity.class);
				// Passes the current registration city, which is null before the first choice.
				intent.putExtra("city", shangPaiCity);
				startActivityForResult(intent, REQUEST_CHOOSE_CITY3);
			}
		});

		districtHintText=(TextView)view.findViewById(R.id.districtHintText);
		districtLayout=(FlowLayout)view.findViewById(R.id.districtLayout);

		TextView chooseCityText=(TextView)view.findViewById(R.id.chooseCityText);
		chooseCityText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BuyPublishFragment.this.getActivity(), ChooseCity2Activity.class);
				// The earlier district choice is passed to the chooser only when there is at least
				// one.
				if(cities!=null && cities.size()>0){
					City[] arr=new City[cities.size()];
					cities.values().toArray(arr);
					intent.putExtra("cities", arr);
				}
				startActivityForResult(intent, REQUEST_CHOOSE_CITY2);
			}
		});

		View dianBaoLayout=view.findViewById(R.id.dianBaoLayout);
		dianBaoText=(TextView)view.findViewById(R.id.dianBaoText);
		dianBaoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog dialog=new AlertDialog.Builder(getActivity())
				.setTitle("保险选择")
				.setSingleChoiceItems(dianBaoItems, dianBaoSelected, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dianBaoSelected=which;

					}
				})
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.show();

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(dianBaoSelected>=0){
							dianBaoText.setText(dianBaoItems[dianBaoSelected]);
							dialog.dismiss();
						}else{
							MessageBox.prompt(getActivity(), "请选择一项。");
						}
					}
				});


			}
		});

		View tiCheDateLayout=view.findViewById(R.id.tiCheDateLayout);
		tiCheDateText=(TextView)view.findViewById(R.id.tiCheDateText);
		tiCheDateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog dialog=new AlertDialog.Builder(getActivity())
				.setTitle("提车时间")
				.setSingleChoiceItems(validDateItems, tiCheDateSelected, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						tiCheDateSelected=which;
					}
				})
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.show();

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(tiCheDateSelected>=0){
							tiCheDateText.setText(validDateItems[tiCheDateSelected]);
							dialog.dismiss();
						}else{
							MessageBox.prompt(getActivity(), "请选择一项。");
						}
					}
				});
			}
		});
		
		View publishLayout=view.findViewById(R.id.publishLayout);
		publishLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first check that fails shows its prompt and stops the publish; the deposit
				// amount is required only while the deposit switch is on.
				if(useSubscription==1 && subscriptionSelected==-1){
					MessageBox.prompt(getActivity(), "请选择定金金额。");
					return;
				}
				
				if(selectedVehicle==null){
					MessageBox.prompt(getActivity(), "请选择车型。");
					return;
				}
				
				if(StringUtil.isEmptyOrNull(selectedColors)){
					MessageBox.prompt(getActivity(), "请选择颜色内饰。");
					return;
				}

				if(dianBaoSelected==-1){
					MessageBox.prompt(getActivity(), "请选择是否店保。");
					return;
				}

				if(tiCheDateSelected==-1){
					MessageBox.prompt(getActivity(), "请选择提车天数。");
					return;
				}

				if(cities==null || cities.size()==0){
					MessageBox.prompt(getActivity(), "请选择地区。");
					return;
				}

				if(shangPaiCity==null){
					MessageBox.prompt(getActivity(), "请选择上牌地区。");
					return;
				}

				// Dismissed in handlePublishResult or in onDestroyView.
				progressBox.show("提交数据...");

				// names is filled from cities.values() and the ids below from cities.keySet().
				// Both walk the same unmodified HashMap in the same order, so the nth id and the
				// nth name refer to the same city.
				ArrayList<String> names=new ArrayList<String>();
				for(City city: cities.values()){
					names.add(city.getProvince()+city.getCity());
				}

				// Pickup date is now plus the chosen number of days.
				Calendar cal=Calendar.getInstance();
				// For tiCheDateSelected 2, validDates gives 5, so the date is now plus five days
				// with the current time of day kept.
				cal.add(Calendar.DAY_OF_MONTH, validDates[tiCheDateSelected]);
				SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String tiCheDate=dtFmt.format(cal.getTime());
				
				buyInfo=new BuyInfo();
				buyInfo.setBrandId(selectedVehicle.getBrandId());
				buyInfo.setBrandName(selectedVehicle.getBrandName());
				buyInfo.setModelsId(selectedVehicle.getModelsId());
				buyInfo.setModelsName(selectedVehicle.getModelsName());
				buyInfo.setVehicleId(selectedVehicle.getId());
				buyInfo.setVehicleName(selectedVehicle.getName());
				buyInfo.setColors(selectedColors);
				buyInfo.setColors2(selectedInteriors);
				// The index into dianBaoItems, 0 or 1, is sent as the type.
				buyInfo.setDianBaoType(dianBaoSelected);
				buyInfo.setShangPaiCityId(shangPaiCity.getId());
				buyInfo.setShangPaiDistrict(shangPaiCity.getProvince() +","+shangPaiCity.getCity());
				buyInfo.setTiCheDays(validDates[tiCheDateSelected]);
				buyInfo.setTiCheDate(tiCheDate);
				// Ids are joined in the HashMap's iteration order, for example "12,40", lining up
				// with cityNames built above.
				buyInfo.setCities(StringUtil.join(cities.keySet(), ","));
				buyInfo.setCityNames(StringUtil.join(names, ","));
				
				// The task keeps a reference to this fragment so it can report the result back on
				// the main thread.
				PublishTask task=new PublishTask(BuyPublishFragment.this);
				task.execute(buyInfo);
			}
		});

		progressBox=new ProgressBox(getActivity());
	}
	
	@Override
	public void onDestroyView() {

		// Closes the progress box with the view so it does not stay on screen after the view is
		// torn down.
		progressBox.dismiss();

		super.onDestroyView();
	}
	
	private void changeSubscriptionLayout(){
		
		if(useSubscription==1){
			subscriptionLayout.setVisibility(View.VISIBLE);
		}else{
			// GONE also drops the row from layout, not just from sight.
			subscriptionLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Result 0 means the request was stored. With the deposit on, the returned BuyId and the
	 * chosen amount go to the payment activity, whose OK result is handled in onActivityResult;
	 * otherwise the host finishes with RESULT_OK after the prompt. Any other result leaves the
	 * form filled in so the user can publish again.
	 */
	private void handlePublishResult(Map<String,Integer> rsltMap){

		progressBox.dismiss();

		if(rsltMap.get("Result")==0){
			if(useSubscription==1){
				buyInfo.setId(rsltMap.get("BuyId"));
				// Publish does not start while the deposit is on and no amount is chosen, so
				// subscriptionSelected is an index here whenever the deposit was on when
				// publishing began.
				buyInfo.setSubscription(subscriptions[subscriptionSelected]);
				Intent intent=new Intent();
				intent.setClass(getActivity(), BuyInfoPayActivity.class);
				intent.putExtra("buyinfo", buyInfo);
				intent.putExtra("subscription", 1);
				startActivityForResult(intent, REQUEST_BUY_PAY);
			}else{
				MessageBox.prompt(getActivity(), "发布成功。", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				});
			}
		}else{
			MessageBox.prompt(getActivity(), "发布失败，请稍后重试。");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A result other than RESULT_OK leaves every earlier choice as it was.
		if(requestCode==REQUEST_CHOOSE_VEHICLE){
			if(Activity.RESULT_OK==resultCode){
				selectedVehicle = (Vehicle)data.getExtras().get("vehicle");
				vehicleText.setText(selectedVehicle.getName());
				vehicleText.setTextColor(Color.BLACK);
			}
		}else if(requestCode==REQUEST_CHOOSE_CITY3){
			if(Activity.RESULT_OK==resultCode){
				shangPaiCity=(City)data.getExtras().get("city");
				shangPaiText.setText(shangPaiCity.getProvince()+","+shangPaiCity.getCity());
			}
		}else if(requestCode==REQUEST_CHOOSE_CITY2){
			if(Activity.RESULT_OK==resultCode){
				// A fresh map replaces the old selection rather than merging with it.
				cities=new HashMap<Integer, City>();

				// The extra is read as an Object array and each element is cast to City.
				Object[] arr=(Object[])data.getExtras().get("cities");
				for(int i=0;i<arr.length;i++){
					City city=(City)arr[i];
					cities.put(city.getId(), city);
				}

				// the last child is kept; city items are inserted before it
				while(districtLayout.getChildCount()>1){
					districtLayout.removeViewAt(0);
				}

				districtHintText.setVisibility(View.GONE);
				for(Integer key: cities.keySet()){
					TextView view=(TextView)LayoutInflater.from(getActivity()).inflate(R.layout.view_text_item, null);
					view.setText(cities.get(key).getProvince()+","+cities.get(key).getCity());
					MarginLayoutParams params=new MarginLayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 5, 5, 5);
					view.setLayoutParams(params);
					// Inserting at count minus one keeps the last child last; items follow the
					// map's key order.
					districtLayout.addView(view, districtLayout.getChildCount()-1);
				}

			}
		}else if(requestCode==REQUEST_BUY_PAY){
			// The deposit payment succeeded, so the same success prompt and finish as a publish
			// without deposit follow.
			if(Activity.RESULT_OK==resultCode){
				MessageBox.prompt(getActivity(), "发布成功。", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				});
			}
		}
	}

	/**
	 * Runs the network call on a worker thread; onPostExecute runs on the main thread and hands
	 * the map to handlePublishResult.
	 */
	private class PublishTask extends AsyncTask<BuyInfo, Integer, Map<String, Integer>>{

		private BuyPublishFragment fragment;
		
		public PublishTask(BuyPublishFragment fragment) {

			this.fragment=fragment;
		}

		@Override
		protected Map<String, Integer> doInBackground(BuyInfo... args) {

			// Only the first argument is sent; execute is called with exactly one BuyInfo.
			return DataClient.getInstance().publishBuyInfo(args[0]);
		}

		@Override
		protected void onPostExecute(Map<String, Integer> result) {

			// If the fragment is no longer attached, the result is dropped without touching the
			// UI.
			if(fragment.getActivity()==null)
				return;
			fragment.handlePublishResult(result);
		}
	}
}
