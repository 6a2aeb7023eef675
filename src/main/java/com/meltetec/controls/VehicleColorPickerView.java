/*
 * Lets the user pick exterior colours and interior colours for a Vehicle from two checkbox lists.
 * init builds each list from the vehicle's comma-separated values, puts an extra entry first, and
 * preselects the strings passed in. Checkbox clicks add or remove names in selectedColors and
 * selectedInteriors, which the adapters also read to draw check states. Tapping OK requires at
 * least one entry in each list and reports both as comma-joined strings to the listener. A tap on
 * the picker's own background reports onCancel.
 */
package com.meltetec.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.Vehicle;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.CustomListView;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.utils.StringUtil;

public class VehicleColorPickerView extends RelativeLayout {

	/**
	 * onComplete receives exterior colours first and interiors second, each joined with commas.
	 */
	public interface OnVehicleColorPickListener {
		public void onCancel();

		public void onComplete(String colors, String colors2);
	}

	private ScrollView scrollView;
	private CustomListView interiorList;
	private CustomListView colorList;
	private Vehicle vehicle;
	/**
	 * Set only by the (Context, int) constructor, so an instance built from XML attributes keeps
	 * 0.
	 */
	private int tag;
	private ArrayList<String> selectedInteriors;
	private ArrayList<String> selectedColors;
	private OnVehicleColorPickListener listener;

	public void setOnVehicleColorPickListener(
			OnVehicleColorPickListener listener) {
		this.listener = listener;
	}

	/**
	 * tag 0 makes the first entry "色全", any other value "不限".
	 */
	public VehicleColorPickerView(Context context, int tag) {
		this(context, null);
		this.tag = tag;
	}

	public VehicleColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_vehiclecolor_picker, this);

		// Since inflate returns this view, the listener sits on the picker itself and fires for
		// taps that no child handles.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel();
			}
		});

		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		interiorList = (CustomListView) view.findViewById(R.id.interiorList);
		colorList = (CustomListView) view.findViewById(R.id.colorList);
		TextView okText = (TextView) view.findViewById(R.id.okText);
		okText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Colours are checked before interiors, so with both empty only the colour prompt
				// appears; getContext must be an Activity for the cast.
				if (selectedColors.size() == 0) {
					MessageBox.prompt((Activity) getContext(), "请选择颜色。");
					return;
				}
				if (selectedInteriors.size() == 0) {
					MessageBox.prompt((Activity) getContext(), "请选择内饰。");
					return;
				}
				// Selections keep list order, e.g. ticking b then a yields "b,a".
				String color = StringUtil.join(selectedColors, ",");
				String color2 = StringUtil.join(selectedInteriors, ",");
				if (listener != null)
					listener.onComplete(color, color2);
			}
		});

		// These lists are created after the click listeners, but the listeners read them only when
		// clicked, by which time both exist.
		selectedColors = new ArrayList<String>();
		selectedInteriors = new ArrayList<String>();
	}

	public void init(Vehicle vehicle, String colors, String colors2) {
		this.vehicle = vehicle;

		// Clearing first drops selections from a previous init, e.g. colors "a,b" leaves
		// selectedColors as exactly [a, b].
		selectedColors.clear();
		selectedInteriors.clear();
		if (!StringUtil.isEmptyOrNull(colors)) {
			String[] strs = colors.split(",");
			for (int i = 0; i < strs.length; i++)
				selectedColors.add(strs[i]);
		}
		if (!StringUtil.isEmptyOrNull(colors2)) {
			String[] strs = colors2.split(",");
			for (int i = 0; i < strs.length; i++)
				selectedInteriors.add(strs[i]);
		}

		ArrayList<String> vehicleColors = new ArrayList<String>();
		// The extra first entry is an ordinary option: checking it adds that text to the selection
		// like any colour.
		vehicleColors.add(tag == 0 ? "色全" : "不限");
		if (!StringUtil.isEmptyOrNull(vehicle.getColors())) {
			String[] strs = vehicle.getColors().split(",");
			for (int i = 0; i < strs.length; i++)
				vehicleColors.add(strs[i]);
		}
		ColorAdapter adapter = new ColorAdapter(getContext(),
				android.R.layout.simple_list_item_1, vehicleColors);
		colorList.setAdapter(adapter);

		ArrayList<String> vehicleColors2 = new ArrayList<String>();
		vehicleColors2.add(tag == 0 ? "色全" : "不限");
		if (!StringUtil.isEmptyOrNull(vehicle.getColors2())) {
			String[] strs2 = vehicle.getColors2().split(",");
			for (int i = 0; i < strs2.length; i++)
				vehicleColors2.add(strs2[i]);
		}
		InteriorAdapter adapter2 = new InteriorAdapter(getContext(),
				android.R.layout.simple_list_item_1, vehicleColors2);
		interiorList.setAdapter(adapter2);

		// Returns the scroll position to the top so a reopened picker shows the start of both
		// lists.
		scrollView.scrollTo(0, 0);
	}

	private class ColorAdapter extends ArrayAdapter<String> {
		public ColorAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a holder is created and tagged only when a new row is inflated,
			// and later binds reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_color_item, null);

				ItemHolder holder = new ItemHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}

			String str = getItem(position);

			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.textView.setText(str);
			// The check state is recomputed from selectedColors on every bind, so a recycled
			// checkbox never shows the previous item's state.
			holder.checkBox.setChecked(selectedColors.contains(str));
			// The listener reads the name from the tag at click time, so it acts on whichever item
			// the row currently shows; by then isChecked already holds the toggled state.
			holder.checkBox.setTag(str);
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox checkBox = (CheckBox) view;
					String name = (String) view.getTag();
					if (checkBox.isChecked()) {
						selectedColors.add(name);
					} else {
						selectedColors.remove(name);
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

	private class InteriorAdapter extends ArrayAdapter<String> {
		public InteriorAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_color_item, null);

				ItemHolder holder = new ItemHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}

			String str = getItem(position);

			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.textView.setText(str);
			// Same binding as ColorAdapter, but against selectedInteriors.
			holder.checkBox.setChecked(selectedInteriors.contains(str));
			holder.checkBox.setTag(str);
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox checkBox = (CheckBox) view;
					String name = (String) view.getTag();
					if (checkBox.isChecked()) {
						selectedInteriors.add(name);
					} else {
						selectedInteriors.remove(name);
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
}
