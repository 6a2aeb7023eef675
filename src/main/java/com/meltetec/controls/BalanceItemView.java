/*
 * Row view inflated from listview_my_balance_item that init fills with an icon resource, a label
 * and a balance string.
 */
package com.meltetec.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.R;

/** 用户中心列表的第一行：账户余额，余额读到前为空 */
public class BalanceItemView extends LinearLayout {
	private ImageView imageView;
	private TextView textView;
	private TextView balanceText;

	public BalanceItemView(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.listview_my_balance_item, this);
		this.imageView = (ImageView)view.findViewById(R.id.imageView);
		this.textView = (TextView)view.findViewById(R.id.textView);
		this.balanceText = (TextView)view.findViewById(R.id.balanceText);
	}

	public void init(int imageId, String text, String data) {
		this.imageView.setImageResource(imageId);
		this.textView.setText(text);
		// A null balance shows as empty text, the state before the balance has been read.
		this.balanceText.setText(data != null ? data : "");
	}
}
