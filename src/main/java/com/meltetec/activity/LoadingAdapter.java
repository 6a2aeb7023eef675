/*
 * Same one-row, unclickable list as NoDataAdapter, kept as its own type for the loading state.
 */
package com.meltetec.activity;

import android.content.Context;

/** 读取中显示的一行提示，和NoDataAdapter一样不能点 */
public class LoadingAdapter extends NoDataAdapter {
	public LoadingAdapter(Context context, int resource, String text) {
		super(context, resource, text);
	}
}
