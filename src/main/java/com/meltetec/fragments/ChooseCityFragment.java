/*
 * Shows a multi-choice list of provinces and their cities in an expandable list, loaded in the
 * background. handleResult puts level-1 entries into provinceList as groups and every other entry
 * into citiesMap under its province name as children. Checked entries are kept in selecteds,
 * seeded by the constructor and changed by checkbox clicks on both province and city rows. The OK
 * button passes a copy of those values to the listener and pops the back stack.
 */
package com.meltetec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.activity.NoDataAdapter;
import com.meltetec.domain.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCityFragment extends Fragment {
	private View view;
	private ExpandableListView listView;
	private ProgressBar progressBar;
	private CustomAdapter adapter;

	/**
	 * Keyed by city id.
	 */
	private Map<Integer,City> selecteds = new HashMap<Integer,City>();
	/**
	 * Group rows in the order the server returned them.
	 */
	private List<City> provinceList;
	/**
	 * Maps a province name to its non-level-1 entries in received order; a province with no such
	 * entries has no key.
	 */
	private Map<String, List<City>> citiesMap;
	private OnChooseListener listener;

	public ChooseCityFragment() {
	}

	/**
	 * Entries with the same id collapse into one.
	 */
	public ChooseCityFragment(List<City> cities) {
		if(cities != null){
			for (City city : cities) {
				selecteds.put(city.getId(), city);
			}
		}
	}

	public void setOnChooseListener(OnChooseListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundler) {
		if (view == null) {
			initView(inflater, viewGroup);
		}
		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater
				.inflate(R.layout.fragment_choose_city, container, false);
		ImageView backImage = (ImageView) view.findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getFragmentManager().popBackStack();

			}
		});

		Button okButton = (Button) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(listener != null){
					// The new list copies the selection, so later changes to selecteds do not
					// reach the listener. Its order follows the HashMap, not the screen.
					ArrayList<City> list = new ArrayList<City>();
					
					list.addAll(selecteds.values());
					listener.onCityChoose(list);
				}
				getFragmentManager().popBackStack();
			}
		});

		listView = (ExpandableListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
			}
		});
		
		// The default arrow is removed because getView draws its own expand arrow on province
		// rows.
		listView.setGroupIndicator(null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		LoadDataTask task = new LoadDataTask();
		task.execute();
	}

	private void handleResult(List<City> result) {
		progressBar.setVisibility(View.GONE);
		if (result == null || result.size() == 0) {
			listView.setAdapter(new NoDataAdapter(getActivity(),
					android.R.layout.simple_list_item_1, "暂无数据."));
		} else {
			
			provinceList = new ArrayList<City>();
			citiesMap = new HashMap<String, List<City>>();
			for (City city : result) {
				// A child only appears under a province when its getProvince() string equals that
				// province's getProvince() exactly.
				if(city.getLevel()==1){
					provinceList.add(city);
				} else {
					if(!citiesMap.containsKey(city.getProvince())){
						citiesMap.put(city.getProvince(), new ArrayList<City>());
					}
					citiesMap.get(city.getProvince()).add(city);
				}
			}

			adapter = new CustomAdapter(getActivity());
			listView.setAdapter(adapter);
		}
	}


	private class CustomAdapter extends BaseExpandableListAdapter {

		private Context context;
		
		public CustomAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Only called for child positions below getChildrenCount, so the province always has a
			// list here.
			return citiesMap.get(provinceList.get(groupPosition).getProvince()).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is why hasStableIds returns false.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A missing key yields 0, so a province without cities shows as a group that cannot
			// open.
			String province = provinceList.get(groupPosition).getProvince();
			if(citiesMap.containsKey(province))
			{
				List<City> cities = citiesMap.get(province);
				if(cities!=null)
					return cities.size();
			}
			return 0;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			City city = citiesMap.get(provinceList.get(groupPosition).getProvince()).get(childPosition);
			return getView(city,groupPosition,false);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return provinceList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return provinceList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			City city = provinceList.get(groupPosition);
			return getView(city,groupPosition,isExpanded);
		}

		/**
		 * A new row is inflated on every call and convertView is not used. Every checkbox state is
		 * therefore rebuilt from selecteds, so scrolling or collapsing groups cannot show a stale
		 * check.
		 */
		public View getView(City city,int groupPosition,boolean isExpanded) {
			View view = null;
			CheckBox checkBox = null;
			if (city.getLevel() == 1) {
				view = LayoutInflater.from(context).inflate(R.layout.listview_province_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				TextView textView = (TextView) view.findViewById(R.id.textView);
				checkBox = (CheckBox) view
						.findViewById(R.id.checkBox);
				// The arrow appears only on provinces that have children: up when the group is
				// expanded and down otherwise.
				if(getChildrenCount(groupPosition)>0){
					imageView.setVisibility(View.VISIBLE);
					imageView.setBackgroundResource(isExpanded?android.R.drawable.arrow_up_float:android.R.drawable.arrow_down_float);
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

			// A checked province and its checked cities are separate entries; checking one does
			// not change the others.
			checkBox.setChecked(selecteds.get(city.getId())!=null);
			checkBox.setTag(city);
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox checkBox = (CheckBox) view;
					City city = (City) view.getTag();
					// The checkbox has already toggled by the time onClick runs, so isChecked
					// gives the new state.
					if(checkBox.isChecked()){
						selecteds.put(city.getId(), city);
					} else {
						selecteds.remove(city.getId());
					}	
				}
			});
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class LoadDataTask extends AsyncTask<Integer, Integer, List<City>> {
		@Override
		protected List<City> doInBackground(Integer... params) {
			List<City> cities;
			try {
				cities = DataClient.getInstance().getCities();
			} catch (Exception e) {
				cities = new ArrayList<City>();
			}
			return cities;
		}

		@Override
		protected void onPostExecute(List<City> result) {
			if (getActivity() == null)
				return;
			handleResult(result);
		}
	}

	public interface OnChooseListener {
		public void onCityChoose(List<City> selected);
	}

}
