/*
 * Shows the vehicles of one model as a tappable list and hands the tapped vehicle to a registered
 * listener. The layout is inflated once and reused on later onCreateView calls. Each
 * opened(models) call shows the progress bar and starts a background fetch by model id. The result
 * reaches handleResult on the UI thread and becomes either a vehicle adapter or a single no-data
 * row, and closed() drops the list and adapter. Both opened and closed use views set up in
 * initView, so the view must exist before either is called.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.activity.NoDataAdapter;
import com.meltetec.domain.Models;
import com.meltetec.domain.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class ChooseVehicleFragment extends Fragment {

	/**
	 * Inflated once and reused on later onCreateView calls, so the widgets and listeners set in
	 * initView persist.
	 */
	private View view;
	private ListView listView;
	private VehicleAdapter adapter;
	private ProgressBar progressBar;
	/**
	 * Null until a load returns rows and again after closed(), and indexed directly by click
	 * position.
	 */
	private List<Vehicle> vehicleList;

	private OnVehicleChooseListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundler) {

		if (view == null) {
			initView(inflater, viewGroup);
		}

		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {

		view = inflater.inflate(R.layout.fragment_choose_vehicle, container,
				false);

		listView = ((ListView) view.findViewById(R.id.listView));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
								long arg3) {
				// The plain ListView has no header row, so the position maps straight into
				// vehicleList.
				Vehicle vehicle = vehicleList.get(position);

				if (listener != null) {
					listener.OnVehicleChoose(view, vehicle);
				}
			}

		});

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

	}

	public void setOnVehicleChooseListener(OnVehicleChooseListener listener) {
		this.listener = listener;
	}

	public interface OnVehicleChooseListener {
		public void OnVehicleChoose(View view, Vehicle vehicle);
	}

	/**
	 * Each call starts a new task that fetches by the model's id, and the progress bar stays
	 * visible until handleResult runs.
	 */
	public void opened(Models models) {
		progressBar.setVisibility(View.VISIBLE);
		LoadDataTask task = new LoadDataTask(ChooseVehicleFragment.this);
		task.execute(models.getId());
	}

	/**
	 * Detaching the adapter empties the list, so the next opened call starts from a blank list
	 * while it loads.
	 */
	public void closed() {
		vehicleList = null;
		this.adapter = null;
		listView.setAdapter(null);

	}

	private void handleResult(List<Vehicle> result) {
		progressBar.setVisibility(View.GONE);

		// An empty reply and a failed fetch both end here as a single no-data row, because
		// doInBackground turns a failure into an empty list.
		if (result == null || result.size() == 0) {
			listView.setAdapter(new NoDataAdapter(getActivity(),
					android.R.layout.simple_list_item_1, "暂无数据."));
		} else {
			this.vehicleList = result;

			adapter = new VehicleAdapter(getActivity(),
					android.R.layout.simple_list_item_1, vehicleList);
			listView.setAdapter(adapter);
		}
	}

	private class LoadDataTask extends
			AsyncTask<Integer, Integer, List<Vehicle>> {

		private ChooseVehicleFragment fragment;

		public LoadDataTask(ChooseVehicleFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected List<Vehicle> doInBackground(Integer... params) {
			List<Vehicle> result;

			try {
				Integer modelsId = params[0];
				result = DataClient.getInstance().getVehiclesByModels(modelsId);
			} catch (Exception e) {
				result = new ArrayList<Vehicle>();
			}

			return result;
		}

		/**
		 * Runs on the UI thread, which is why handleResult may change views directly.
		 */
		protected void onPostExecute(List<Vehicle> result) {

			fragment.handleResult(result);
		}

	}

	private class VehicleAdapter extends ArrayAdapter<Vehicle> {

		public VehicleAdapter(Context context, int textViewResourceId,
				List<Vehicle> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Vehicle vehicle = this.getItem(position);

			// A fresh row is inflated and its TextView is cached in a holder tag, and recycled
			// rows reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_vehicle_item, null);

				ItemHolder holder = new ItemHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);

				convertView.setTag(holder);
			}

			ItemHolder holder = (ItemHolder) convertView.getTag();
			// The price is divided by 10000 and shown with two decimals, so 123456 becomes 12.35.
			holder.textView.setText(vehicle.getName()
					+ String.format(" 指导价%.2f", vehicle.getPrice() / 10000.0));

			return convertView;
		}

		private class ItemHolder {
			private TextView textView;
		}

	}

}
