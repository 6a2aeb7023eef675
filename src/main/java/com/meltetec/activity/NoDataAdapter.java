/*
 * ArrayAdapter over a single string whose row reports itself disabled.
 */
package com.meltetec.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

/** 只有一行提示文字的列表，这一行不能点 */
public class NoDataAdapter extends ArrayAdapter<String> {
	public NoDataAdapter(Context context, int resource, String text) {
		super(context, resource, new String[] { text });
	}

	/**
	 * Returning false makes the list ask isEnabled for each row, and that answers false for every
	 * position, so the row cannot be clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
