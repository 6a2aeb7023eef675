/*
 * Shows a single-choice list of brands, fetched in the background and grouped under uppercase
 * letter headers, with a letter side bar that scrolls to each header. initView builds the screen
 * and starts LoadDataTask, whose onPostExecute passes the result to handleResult. handleResult
 * fills itemList, letterPosMap and chkMap, which the adapter, the side bar and both click handlers
 * share. The current pick lives in selectedBrand, which the constructor may seed. The OK button
 * hands it to the listener and pops the back stack, while the back image pops without notifying
 * anyone.
 */
package com.meltetec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.activity.NoDataAdapter;
import com.meltetec.controls.LetterSideBar;
import com.meltetec.domain.Brand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.CacheableImageView;

public class ChooseBrandFragment extends Fragment {
	private View view;
	private ListView listView;
	private LetterSideBar sideBar;
	private ProgressBar progressBar;
	private CustomAdapter adapter;

	private Brand selectedBrand;
	/**
	 * Header rows and brand rows in display order; an index here is the same as a list view
	 * position, because the adapter is backed by this list.
	 */
	private List<BrandItem> itemList;

	/**
	 * Maps a letter to the position of its header row in itemList; it stays null until data has
	 * loaded.
	 */
	private HashMap<String, Integer> letterPosMap;
	private OnChooseListener listener;
	/**
	 * Maps a brand id to the checkbox that getView last bound for that brand; entries appear only
	 * as rows are drawn.
	 */
	private SparseArray<CheckBox> chkMap;

	public ChooseBrandFragment() {
	}

	/**
	 * The given brand starts as the selection; it is matched to list rows by id, so it need not be
	 * the same object the server returns.
	 */
	public ChooseBrandFragment(Brand brand) {
		this.selectedBrand = brand;
	}

	public void setOnChooseListener(OnChooseListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundler) {
		// The inflated view is kept, so coming back from the back stack reuses it and does not
		// start a second load.
		if (view == null) {
			initView(inflater, viewGroup);
		}
		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_choose_brand, container,
				false);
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
				if (listener != null) {
					listener.onBrandChoose(selectedBrand);
				}
				getFragmentManager().popBackStack();
			}
		});

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// Header rows are disabled by the adapter, so only brand rows reach here. Every
				// known checkbox is cleared and then the one for the chosen id is checked, which
				// keeps the choice single.
				selectedBrand = itemList.get(position).brand;
				for (int i = 0; i < chkMap.size(); i++) {
					chkMap.valueAt(i).setChecked(false);
				}
				chkMap.get(selectedBrand.getId()).setChecked(true);
			}
		});

		sideBar = (LetterSideBar) view.findViewById(R.id.sideBar);
		sideBar
				.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String letter) {
						// Letters that have no brands are absent from the map, so touching them
						// leaves the list where it is.
						if (letterPosMap != null && letterPosMap.containsKey(letter)) {
							listView.setSelection(letterPosMap.get(letter));
						}
					}
				});

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		LoadDataTask task = new LoadDataTask();
		task.execute();
	}

	private void handleResult(List<Brand> result) {
		progressBar.setVisibility(View.GONE);
		// A null or empty result shows a placeholder row instead; itemList, letterPosMap and
		// chkMap then stay unset.
		if (result == null || result.size() == 0) {
			listView.setAdapter(new NoDataAdapter(getActivity(),
					android.R.layout.simple_list_item_1, "暂无数据."));
		} else {
			chkMap = new SparseArray<CheckBox>();
			letterPosMap = new HashMap<String, Integer>();
			itemList = new ArrayList<BrandItem>();
			HashMap<String, ArrayList<Brand>> brandMap = new HashMap<String, ArrayList<Brand>>();
			for (Brand brand : result) {
				// The letter is uppercased on the Brand itself, so "a" and "A" brands fall under
				// one header.
				brand.setLetter(brand.getLetter().toUpperCase());
				if (!brandMap.containsKey(brand.getLetter())) {
					brandMap.put(brand.getLetter(), new ArrayList<Brand>());
				}
				brandMap.get(brand.getLetter()).add(brand);
			}

			List<Map.Entry<String, ArrayList<Brand>>> tmpList = new ArrayList<Map.Entry<String, ArrayList<Brand>>>(
					brandMap.entrySet());
			// Groups are ordered by natural String order of their letter, for example "B" before
			// "C".
			Collections.sort(tmpList,
					new Comparator<Map.Entry<String, ArrayList<Brand>>>() {

						@Override
						public int compare(
								Map.Entry<String, ArrayList<Brand>> o1,
								Map.Entry<String, ArrayList<Brand>> o2) {
							return o1.getKey().toString()
									.compareTo(o2.getKey());
						}
					});

			// n is the position the next row will take. With A holding two brands and B one,
			// itemList becomes [A, a1, a2, B, b1] and letterPosMap gets A→0 and B→3.
			int n = 0;
			for (int i = 0; i < tmpList.size(); i++) {
				Map.Entry<String, ArrayList<Brand>> entry = tmpList.get(i);
				itemList.add(new BrandItem(entry.getKey()));
				letterPosMap.put(entry.getKey(), n);
				n++;
				for (Brand brand : entry.getValue()) {
					itemList.add(new BrandItem(brand));
					n++;
				}
			}
			adapter = new CustomAdapter(getActivity(),
					android.R.layout.simple_list_item_1, itemList);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * A type 0 item is a letter header and a type 1 item is a brand row. The same values serve as
	 * the adapter's view types and decide which rows are enabled.
	 */
	private class BrandItem {
		private String letter;
		private Brand brand;

		private int type = 0;

		public BrandItem(String letter) {
			this.letter = letter;
			this.type = 0;
		}

		public BrandItem(Brand brand) {
			this.brand = brand;
			this.type = 1;
		}
	}

	private class CustomAdapter extends ArrayAdapter<BrandItem> {

		public CustomAdapter(Context context, int textViewResourceId,
				List<BrandItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public int getItemViewType(int position) {
			return itemList.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int type = itemList.get(position).type;
			return type == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BrandItem item = getItem(position);
			// getItemViewType keeps headers and brand rows in separate recycle pools, so a reused
			// convertView always has the holder layout that matches item.type.
			if (convertView == null) {
				if (item.type == 0) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.listview_brand_header, null);
					ItemHolder holder = new ItemHolder();
					holder.textView = (TextView) convertView
							.findViewById(R.id.textView);
					convertView.setTag(holder);
				} else if (item.type == 1) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.listview_brand_checkable, null);
					ItemHolder holder = new ItemHolder();
					holder.textView = (TextView) convertView
							.findViewById(R.id.textView);
					holder.imageView = (CacheableImageView) convertView
							.findViewById(R.id.imageView);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkBox);
					convertView.setTag(holder);
				}
			}

			ItemHolder holder = (ItemHolder) convertView.getTag();
			if (item.type == 0) {
				holder.textView.setText(item.letter);
			} else if (item.type == 1) {
				holder.imageView.setVisibility(View.GONE);
				holder.textView.setText(item.brand.getName());
				// Brands are compared by id; with no selection the checkbox state is left
				// unchanged.
				if (selectedBrand != null)
					holder.checkBox
							.setChecked(item.brand.getId() == selectedBrand
									.getId());

				holder.checkBox.setTag(item.brand);
				// A click on the checkbox itself runs the same single-choice update as a click on
				// the row, reading the brand from the tag set just above.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						selectedBrand = (Brand) view.getTag();
						for (int i = 0; i < chkMap.size(); i++) {
							chkMap.valueAt(i).setChecked(false);
						}
						chkMap.get(selectedBrand.getId()).setChecked(true);
					}
				});
				// A recycled checkbox is registered again under the id of the brand it now shows.
				chkMap.put(item.brand.getId(), holder.checkBox);

			}

			return convertView;
		}

		private class ItemHolder {
			private TextView textView;
			private CacheableImageView imageView;
			private CheckBox checkBox;
		}
	}

	private class LoadDataTask extends AsyncTask<Integer, Integer, List<Brand>> {
		@Override
		protected List<Brand> doInBackground(Integer... params) {
			List<Brand> brands;
			try {
				brands = DataClient.getInstance().getBrands();
			} catch (Exception e) {
				brands = new ArrayList<Brand>();
			}
			return brands;
		}

		@Override
		protected void onPostExecute(List<Brand> result) {
			// If the fragment is no longer attached there is no activity to build adapters with,
			// so the result is dropped.
			if (getActivity() == null)
				return;
			handleResult(result);
		}
	}

	public interface OnChooseListener {
		/**
		 * Receives the current selection when OK is pressed; it is null if nothing was ever
		 * chosen.
		 */
		public void onBrandChoose(Brand selected);
	}

}
