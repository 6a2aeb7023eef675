/*
 * Lets the user pick one city from a two-level list of provinces and their cities, and returns the
 * choice to the caller. onCreate wires the back and OK buttons, shows a progress box and starts
 * LoadDataTask, which fetches the full city list off the main thread and passes it to
 * handleResult. handleResult splits the entries into provinceList (groups) and citiesMap (children
 * keyed by province name), then installs CustomAdapter, which reads those fields directly. Every
 * rendered checkbox is recorded in chkMap by city id, and its click handler uses that map to keep
 * at most one box checked, mirroring the choice in selectedCity.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

public class ChooseCity3Activity extends Activity {

	private ExpandableListView listView;
	private ProgressBox progressBox;
	/**
	 * Level-1 entries in fetch order; each one becomes one group of the list.
	 */
	private List<City> provinceList;
	/**
	 * Non-province entries grouped by their province string; a province with no entry here shows
	 * no children.
	 */
	private Map<String, List<City>> citiesMap;
	/**
	 * Latest checkbox built for each city id; recreated on each load and overwritten whenever a
	 * row is rendered.
	 */
	private SparseArray<CheckBox> chkMap;
	/**
	 * The chosen entry, or null; seeded from the intent and afterwards changed only by checkbox
	 * clicks.
	 */
	private City selectedCity;
	private CustomAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);

		// Extras are required; "city" holds the current selection, if any.
		selectedCity = (City) getIntent().getExtras().get("city");
		
		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		Button okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// OK hands the selection back as the "city" extra with RESULT_OK; with nothing
				// chosen the screen stays open and prompts instead.
				if (selectedCity != null) {
					Intent i = new Intent();
					i.putExtra("city", selectedCity);
					setResult(RESULT_OK, i);
					finish();
				} else {
					MessageBox.prompt(ChooseCity3Activity.this, "请选择一个城市。");
				}
			}
		});

		listView = (ExpandableListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			}
		});
		
		// Hides the built-in arrow because province rows draw their own in getView.
		listView.setGroupIndicator(null);
		
		progressBox = new ProgressBox(this);
		progressBox.show("读取数据...");
		
		LoadDataTask task = new LoadDataTask(this);
		task.execute(0);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here as well, since the activity can be destroyed before the load finishes and
		// handleResult runs.
		progressBox.dismiss();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread after the fetch. A null or empty result, which includes a failed
	 * fetch, shows a single no-data row instead of the tree.
	 */
	private void handleResult(List<City> result) {
		if (result != null && result.size() != 0) {
			
			chkMap = new SparseArray<CheckBox>();
			
			provinceList = new ArrayList<City>();
			citiesMap = new HashMap<String, List<City>>();
			// Example: entries P (level 1, province "A"), C1 and C2 (level 2, province "A") give
			// provinceList [P] and citiesMap {"A": [C1, C2]}; a city whose province string matches
			// no level-1 entry is never shown.
			for (City c : result) {
				if (c.getLevel() == 1) {
					provinceList.add(c);
				} else {
					if (citiesMap.containsKey(c.getProvince()) == false) {
						citiesMap.put(c.getProvince(), new ArrayList<City>());
					}
					
					citiesMap.get(c.getProvince()).add(c);
				}
			}
			
			// The adapter reads provinceList and citiesMap directly, so both must be filled before
			// it is attached.
			adapter = new CustomAdapter(this);
			listView.setAdapter(adapter);
		} else {
			listView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, "暂无数据."));
		}
		
		progressBox.dismiss();
	}
	
	private class LoadDataTask extends AsyncTask<Integer, Integer, List<City>> {

		private ChooseCity3Activity activity;
		
		public LoadDataTask(ChooseCity3Activity activity) {
			this.activity = activity;
		}
		
		@Override
		protected List<City> doInBackground(Integer... arg) {
			List<City> list;
			try {
				// Any exception becomes an empty list, which handleResult turns into the no-data
				// row.
				list = DataClient.getInstance().getCities();
			} catch (Exception e) {
				list = new ArrayList<City>();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<City> result) {
			activity.handleResult(result);
		}
	}
	
	private class CustomAdapter extends BaseExpandableListAdapter {
		
		private Context context;
		
		public CustomAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * The list asks only for child positions below getChildrenCount, which returns 0 for a
		 * province without a map entry, so this lookup finds a list.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return citiesMap.get(provinceList.get(groupPosition).getProvince()).get(childPosition);
		}

		/**
		 * Ids are plain positions, matching hasStableIds returning false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			String province = provinceList.get(groupPosition).getProvince();
			if (citiesMap.containsKey(province)) {
				List<City> list = citiesMap.get(province);
				if (list != null)
					return list.size();
			}
			return 0;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			City city = citiesMap.get(provinceList.get(groupPosition).getProvince()).get(childPosition);
			return getView(city, groupPosition, false);
		}

		public Object getGroup(int groupPosition) {
			return provinceList.get(groupPosition);
		}

		public int getGroupCount() {
			return provinceList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			City city = provinceList.get(groupPosition);
			return getView(city, groupPosition, isExpanded);
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Builds a fresh row on every call, so each render registers a new checkbox in chkMap.
		 * Province rows get a grey background and an arrow only when they have children, pointing
		 * up while expanded; city rows show the city name on white.
		 */
		public View getView(City city, int groupPosition, boolean isExpanded) {

			View view = null;
			CheckBox checkBox = null;
			
			if (city.getLevel() == 1) {

				view = LayoutInflater.from(context).inflate(R.layout.listview_province_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				TextView textView = (TextView) view.findViewById(R.id.textView);
				checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				// A province with flag 1 can only be expanded, not picked.
				checkBox.setVisibility(city.getFlag() == 1 ? View.GONE : View.VISIBLE);
				
				if (getChildrenCount(groupPosition) > 0) {
					imageView.setVisibility(View.VISIBLE);
					imageView.setBackgroundResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
				}
				
				textView.setText(city.getProvince());
				view.setBackgroundColor(Color.rgb(240, 240, 240));
				
			} else {

				view = LayoutInflater.from(context).inflate(R.layout.listview_city_item, null);
				TextView textView = (TextView) view.findViewById(R.id.textView);
				checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				View holderView = view.findViewById(R.id.holderView);
				
				textView.setText(city.getCity());
				holderView.setVisibility(View.VISIBLE);
				
				view.setBackgroundColor(Color.rgb(255, 255, 255));
			}
			
			// Restores the checked state by id match; with no selection the freshly inflated box
			// keeps its layout default.
			if (selectedCity != null) {
				checkBox.setChecked(city.getId() == selectedCity.getId());
			}
			
			checkBox.setTag(city);
			checkBox.setOnClickListener(new OnClickListener() {
				
				public void onClick(View view) {
					// Example: chkMap holds boxes for ids 3, 7 and 9 and the user taps 7; boxes 3
					// and 9 are cleared, and because the tap has already toggled box 7, a checked
					// box sets selectedCity to city 7 while an unchecked one resets it to null.
					City city = (City) view.getTag();
					
					// single selection: uncheck every other box
					for (int i = 0; i < chkMap.size(); i++) {
						int key = chkMap.keyAt(i);
						if (key != city.getId()) {
							chkMap.get(key).setChecked(false);
						}
					}
					
					if (chkMap.get(city.getId()).isChecked()) {
						selectedCity = city;
					} else {
						selectedCity = null;
					}
				}
			});
			
			// Replaces any earlier box for this id, so the click loop only touches the box from
			// the latest render of each row.
			chkMap.put(city.getId(), checkBox);
			
			return view;
		}
	}
}
