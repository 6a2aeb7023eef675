/*
 * Lets the user edit a buy-list filter of brand, models and cities through three rows. Tapping a
 * row opens a chooser fragment in filterLayout on the back stack, seeded with the current choice.
 * The chooser's callback writes into the shared BuyFilter and relabels the matching row. OK hands
 * that same BuyFilter to the listener, Cancel only notifies it, and the clear area resets both the
 * labels and the filter. opened() must run before any row tap, OK or clear, because those all use
 * the filter field.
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

import bridelio.framework.controls.MessageBox;

/**
 * 筛选。
 */
public class BuyFilterFragment extends Fragment {
	private View view;

	private ListView listView;

	private CustomAdapter adapter;

	private List<LvItem> itemList;

	private OnFilterListener listener;

	/**
	 * The filter being edited, set by opened() before the list is used.
	 */
	private BuyFilter filter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundler) {
		// The view is kept in a field and built only once, so the row labels and adapter survive
		// later onCreateView calls.
		if (view == null)
			initView(inflater, viewGroup);

		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_buy_filter, container, false);

		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel();
			}
		});

		Button okButton = (Button) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener receives the very BuyFilter this fragment keeps mutating, not a
				// snapshot.
				if (listener != null)
					listener.onFilter(view, filter);
			}
		});

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The position indexes itemList directly because this ListView has no header row.
				LvItem item = itemList.get(position);

				Fragment fragment = null;

				if (item.tag.equals("brand")) {
					ChooseBrandFragment cbFragment = new ChooseBrandFragment(filter.getBrand());
					cbFragment.setOnChooseListener(new ChooseBrandFragment.OnChooseListener() {
						@Override
						public void onBrandChoose(Brand brand) {
							doBrandChoose("brand", brand);
						}
					});
					fragment = cbFragment;
				} else if (item.tag.equals("models")) {
					// Models are chosen per brand, so without a brand a prompt shows and the early
					// return skips opening any fragment.
					if (filter.getBrand() == null) {
						MessageBox.prompt(getActivity(), "请先选择品牌。");
						return;
					} else {
						ChooseModelsFragment cmFragment = new ChooseModelsFragment(filter.getBrand(), filter.getModels());
						cmFragment.setOnChooseListener(new ChooseModelsFragment.OnChooseListener() {
							@Override
							public void onModelsChoose(List<Models> modelsList) {
								doModelsChoose("models", modelsList);
							}
						});
						fragment = cmFragment;
					}
				} else if (item.tag.equals("district")) {
					ChooseCityFragment ccFragment = new ChooseCityFragment(filter.getCities());
					ccFragment.setOnChooseListener(new ChooseCityFragment.OnChooseListener() {
						@Override
						public void onCityChoose(List<City> cityList) {
							doCityChoose("district", cityList);
						}
					});
					fragment = ccFragment;
				}

				// The tag serves as both the fragment tag and the back-stack name, so Back returns
				// to this list. A tag outside the three known ones leaves fragment null and
				// nothing opens.
				if (fragment != null) {
					getFragmentManager().beginTransaction() //
							.replace(R.id.filterLayout, fragment, item.tag) //
							.addToBackStack(item.tag) //
							.commit();
				}
			}
		});

		View clearLayout = view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Labels go back to "全部" and the filter fields become null rather than empty
				// lists.
				for (LvItem item : itemList) {
					item.selected = "全部";
				}
				adapter.notifyDataSetChanged();
				filter.clear();
			}
		});

		{ // 设置控件。
			// List order sets row order. Each tag must match the strings checked in the click
			// handler and passed to the do*Choose methods.
			itemList = new ArrayList<LvItem>();
			itemList.add(new LvItem("品牌", "全部", "brand"));
			itemList.add(new LvItem("车型", "全部", "models"));
			itemList.add(new LvItem("地区", "全部", "district"));

			// The layout id only satisfies ArrayAdapter's constructor; getView inflates
			// listview_filter_item itself.
			adapter = new CustomAdapter(getActivity(), android.R.layout.simple_list_item_1, itemList);
			listView.setAdapter(adapter);
		}
	}

	public void setOnFilterListener(OnFilterListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the brand, then relabels the first row whose tag matches and stops. A null brand
	 * shows "全部". The models choice is left as it was.
	 */
	private void doBrandChoose(String tag, Brand brand) {
		filter.setBrand(brand);

		for (LvItem item : itemList) {
			if (!item.tag.equals(tag))
				continue;

			if (brand == null) {
				item.selected = "全部";
			} else {
				item.selected = brand.getName();
			}

			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * A null or empty list shows "全部". For example, models named X and Y give the label "X,...".
	 */
	private void doModelsChoose(String tag, List<Models> modelsList) {
		filter.setModels(modelsList);

		for (LvItem item : itemList) {
			if (!item.tag.equals(tag))
				continue;

			if (modelsList == null || modelsList.size() == 0) {
				item.selected = "全部";
			} else {
				// Only the first name is shown, with ",..." marking more.
				String str = modelsList.get(0).getName();
				if (modelsList.size() > 1)
					str += ",...";

				item.selected = str;
			}

			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Province and city are joined with no separator. For example, province P and city C with one
	 * more city selected give "PC,...".
	 */
	private void doCityChoose(String tag, List<City> cityList) {
		filter.setCities(cityList);

		for (LvItem item : itemList) {
			if (!item.tag.equals(tag))
				continue;

			if (cityList == null || cityList.size() == 0) {
				item.selected = "全部";
			} else {
				City city = cityList.get(0);
				String str = city.getProvince() + city.getCity();
				if (cityList.size() > 1)
					str += ",...";

				item.selected = str;
			}

			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * text is the fixed caption, selected the label showing the current choice, and tag the key
	 * that ties the row to its chooser.
	 */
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

	private class CustomAdapter extends ArrayAdapter<LvItem> {
		public CustomAdapter(Context context, int textViewResourceId, List<LvItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LvItem item = this.getItem(position);
			// A new row view is inflated only when none is recycled. Its two TextViews are looked
			// up once and cached in an ItemHolder stored as the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.listview_filter_item, null);
				ItemHolder holder = new ItemHolder();
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.selectedText = (TextView) convertView.findViewById(R.id.selectedText);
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

	/**
	 * The filter is held by reference, so every choice changes the caller's object directly.
	 */
	public void opened(BuyFilter filter) {
		this.filter = filter;
	}

	public void closed() {
		;
	}

	public static interface OnFilterListener {
		void onCancel();

		void onFilter(View view, BuyFilter filter);
	}

	/**
	 * Fields start null and return to null on clear(). Row labels treat a null or empty list the
	 * same way.
	 */
	public static class BuyFilter {
		private Brand brand;
		private List<Models> models;
		private List<City> cities;

		public Brand getBrand() {
			return brand;
		}

		public void setBrand(Brand brand) {
			this.brand = brand;
		}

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

		public void clear() {
			brand = null;
			models = null;
			cities = null;
		}
	}
}
