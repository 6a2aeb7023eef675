/*
 * Shows a multi-choice list of the models of one brand, which is given to the constructor.
 * initView starts LoadDataTask with the brand id, and its result goes through handleResult into
 * ModelsAdapter. Checked models are kept in selecteds, seeded by the constructor and changed by
 * checkbox clicks. The OK button passes a copy of those values to the listener and pops the back
 * stack.
 */
package com.meltetec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.meltetec.domain.Brand;
import com.meltetec.domain.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseModelsFragment extends Fragment {
	private View view;
	private ListView listView;
	private ProgressBar progressBar;
	private ModelsAdapter adapter;

	private Brand brand;
	private List<Models> modelsList;
	/**
	 * Keyed by model id.
	 */
	private Map<Integer, Models> selecteds;

	private OnChooseListener listener;

	/**
	 * brand must be non-null because initView reads its id. A null models list starts with nothing
	 * checked, and models with the same id collapse into one.
	 */
	public ChooseModelsFragment(Brand brand, List<Models> models) {
		this.brand = brand;
		selecteds = new HashMap<Integer, Models>();
		if (models != null) {
			for (Models model : models) {
				selecteds.put(model.getId(), model);
			}
		}
	}

	public void setOnChooseListener(OnChooseListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundler) {
		// The inflated view is kept, so coming back from the back stack reuses it and does not
		// load a second time.
		if (view == null) {
			initView(inflater, viewGroup);
		}
		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_choose_models, container,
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
					// The list is a copy, and its order follows the HashMap rather than the
					// screen.
					ArrayList<Models> list = new ArrayList<Models>();

					list.addAll(selecteds.values());
					listener.onModelsChoose(list);
				}
				getFragmentManager().popBackStack();
			}
		});

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
			}
		});

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		LoadDataTask task = new LoadDataTask();
		// The brand id travels as the task's single parameter, which doInBackground reads as
		// params[0].
		task.execute(brand.getId());
	}

	private void handleResult(List<Models> result) {
		progressBar.setVisibility(View.GONE);
		// A null or empty result, which includes any load failure, shows a single placeholder row.
		if (result == null || result.size() == 0) {
			listView.setAdapter(new NoDataAdapter(getActivity(),
					android.R.layout.simple_list_item_1, "暂无数据."));
		} else {
			modelsList = result;
			adapter = new ModelsAdapter(getActivity(),
					android.R.layout.simple_list_item_1, modelsList);
			listView.setAdapter(adapter);
		}
	}

	private class ModelsAdapter extends ArrayAdapter<Models> {

		public ModelsAdapter(Context context, int textViewResourceId,
				List<Models> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Models item = getItem(position);
			// Only one row layout exists, so any recycled convertView already carries an
			// ItemHolder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_models_check_item, null);
				ItemHolder holder = new ItemHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}

			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.textView.setText(item.getName());
			// The check state is rebuilt from selecteds on every bind, so a recycled row never
			// keeps another model's state.
			holder.checkBox.setChecked(selecteds.containsKey(item.getId()));
			holder.checkBox.setTag(item);
			// The listener is set again on each bind and reads the model from the tag, so a
			// recycled checkbox acts on the model it now shows.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox checkBox = (CheckBox) view;
					Models model = (Models) view.getTag();
					// The checkbox has already toggled when onClick runs, so isChecked gives the
					// new state.
					if (checkBox.isChecked()) {
						selecteds.put(model.getId(), model);
					} else {
						selecteds.remove(model.getId());
					}

				}
			});

			return convertView;
		}

		private class ItemHolder {
			private TextView textView;
			private CheckBox checkBox;
		}
	}

	private class LoadDataTask extends
			AsyncTask<Integer, Integer, List<Models>> {
		@Override
		protected List<Models> doInBackground(Integer... params) {
			List<Models> modelsByBrand;
			try {
				Integer brandId = params[0];
				modelsByBrand = DataClient.getInstance().getModelsByBrand(
						brandId);
			} catch (Exception e) {
				// Any failure, a missing parameter included, becomes an empty list.
				modelsByBrand = new ArrayList<Models>();
			}
			return modelsByBrand;
		}

		@Override
		protected void onPostExecute(List<Models> result) {
			// If the fragment has been detached the result is dropped, because handleResult needs
			// the activity.
			if (getActivity() == null)
				return;
			handleResult(result);
		}
	}

	public interface OnChooseListener {
		/**
		 * Receives every checked model when OK is pressed, including ones seeded by the
		 * constructor that are not in the loaded list; the list may be empty.
		 */
		public void onModelsChoose(List<Models> selecteds);
	}

}
