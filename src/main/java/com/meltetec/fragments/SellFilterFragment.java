/*
 * Lets the user narrow a listing by models and by district, then confirm or cancel. Each of the
 * two rows carries a tag, and tapping one replaces the filterLayout container with a model or city
 * chooser. The chooser is pushed on the back stack under that tag and seeded with the current
 * choice. Its callback stores the picked list into the SellFilter and relabels the row with a
 * short summary, while the clear area resets every label and empties the filter. opened(brand,
 * filter) must run before rows or the clear area are tapped, since both use what it stores, and OK
 * hands that same filter object to the listener.
 */
package com.meltetec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.Brand;
import com.meltetec.domain.City;
import com.meltetec.domain.Models;

import java.util.ArrayList;
import java.util.List;

public class SellFilterFragment extends Fragment {

	private View view;
	private ListView listView;
	private CustomAdapter adapter;
	private List<LvItem> itemList;

	private Brand brand;
	/**
	 * This is the caller's own object, not a copy. Choices and clear() change it in place, so the
	 * caller sees them even before OK.
	 */
	private SellFilter filter;
	
	private OnFilterListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundler) {

		if (view == null) {
			initView(inflater, viewGroup);
		}
		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_sell_filter, container, false);
		
		Button cancelButton=(Button)view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onCancel();
				}
			}
			
		});
		Button okButton=(Button)view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(listener!=null){
					// This view is the OK button itself, because the parameter hides the
					// fragment's view field.
					listener.onFilter(view,filter);
				}
			}
			
		});

		listView=(ListView)view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				LvItem item=itemList.get(position);
				Fragment fragment=null;
				// The row tag picks the chooser. It is also the fragment tag and back-stack name,
				// and it is passed back so the matching row can be relabeled.
				if(item.tag.equals("models")){
					// The chooser gets the brand and the current models selection, which is null
					// before any choice and after a clear.
					ChooseModelsFragment cmFragment= new ChooseModelsFragment(brand,filter.getModels());
					cmFragment.setOnChooseListener(new ChooseModelsFragment.OnChooseListener() {
						
						@Override
						public void onModelsChoose(List<Models> modelsList) {
							doModelsChoose("models",modelsList);
						}
					});
					fragment=cmFragment;
				}else if(item.tag.equals("district")){
					ChooseCityFragment ccFragment=new ChooseCityFragment(filter.getCities());
					ccFragment.setOnChooseListener(new ChooseCityFragment.OnChooseListener() {
						
						@Override
						public void onCityChoose(List<City> cityList) {
							doCityChoose("district", cityList);
						}
					});
					fragment=ccFragment;
				}
				
				if(fragment!=null){
					 // Using replace with addToBackStack lets back navigation return to this
					 // panel.
					 getFragmentManager().beginTransaction().replace(R.id.filterLayout, fragment, item.tag).
					 addToBackStack(item.tag).commit();
				}
			}
		});
		
		View clearLayout=view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Labels go back to the default text, and filter.clear() nulls both lists, so the
				// choosers then open with no prior selection.
				for(LvItem item : itemList){
					item.selected="全部";
				}
				adapter.notifyDataSetChanged();
				filter.clear();
			}
			
		});

		// The order of these rows is the click position that itemList.get relies on.
		itemList = new ArrayList<LvItem>();
		itemList.add(new LvItem("车型", "全部", "models"));
		itemList.add(new LvItem("地区", "全部", "district"));

		adapter = new CustomAdapter(getActivity(),
				android.R.layout.simple_list_item_1, itemList);
		listView.setAdapter(adapter);
	}

	public void setOnFilterListener(OnFilterListener listener) {
		this.listener = listener;
	}

	private class CustomAdapter extends ArrayAdapter<LvItem> {

		public CustomAdapter(Context context, int textViewResourceId,
				List<LvItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LvItem item = this.getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_filter_item, null);

				ItemHolder holder = new ItemHolder();
				holder.itemText = (TextView) convertView
						.findViewById(R.id.itemText);
				holder.selectedText = (TextView) convertView
						.findViewById(R.id.selectedText);

				convertView.setTag(holder);
			}

			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.itemText.setText(item.text);
			holder.selectedText.setText(item.selected);

			return convertView;
		}

		private class ItemHolder {
			private TextView itemText;
			private TextView selectedText;
		}

	}

	private class LvItem {
		public String text;
		public String selected;
		public String tag;

		public LvItem(String text, String selected, String tag) {
			this.text = text;
			this.selected = selected;
			this.tag = tag;
		}
	}

	/**
	 * Both lists start null and return to null on clear(), and the row labels show the default
	 * text in that state.
	 */
	public static class SellFilter {
		private List<Models> models;
		private List<City> cities;

		public List<Models> getModels() {
			return models;
		}

		public void setModels(List<Models> models) {
			this.models = models;
		}

		public List<City> getCities() {
			return cities;
		}

		public void setCities(List<City> cities) {
			this.cities = cities;
		}
		
		public void clear(){
			this.models=null;
			this.cities=null;
		}
	}

	/**
	 * Stores the choice and relabels the matching row.
	 */
	private void doModelsChoose(String tag, List<Models> modelsList) {
		// For example, [A] labels the row "A", [A, B] labels it "A,...", and null or empty
		// restores the default text. Only the first choice is named.
		filter.setModels(modelsList);
		for (LvItem item : itemList) {
			if (item.tag.equals(tag)) {
				if (modelsList == null || modelsList.size() == 0) {
					item.selected = "全部";
				} else {
					String name = modelsList.get(0).getName();
					if (modelsList.size() > 1) {
						name += ",...";
					}
					item.selected = name;
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private void doCityChoose(String tag, List<City> cityList) {
		filter.setCities(cityList);
		for (LvItem item : itemList) {
			if (item.tag.equals(tag)) {
				if (cityList == null || cityList.size() == 0) {
					item.selected = "全部";
				} else {
					City city = cityList.get(0);
					// The province and city names are joined with no separator, so province P and
					// city C show as "PC".
					String name = city.getProvince()+city.getCity();
					if (cityList.size() > 1) {
						name += ",...";
					}
					item.selected = name;
				}
				
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Stores both references without touching the row labels, so the labels keep earlier text
	 * until the next pick or clear.
	 */
	public void opened(Brand brand, SellFilter filter) {
		this.brand = brand;
		this.filter = filter;
	}
	
	public void closed(){
		
	}

	public interface OnFilterListener {
		public void onFilter(View view, SellFilter filter);
		public void onCancel();
	}
}
