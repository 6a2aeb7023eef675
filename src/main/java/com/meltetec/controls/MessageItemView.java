/*
 * List row for a message that shows its title and styles it by read state. makeStyle(1) gives a
 * normal grey title and hides the indicator, and any other value gives a bold black title with the
 * indicator visible.
 */
package com.meltetec.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.Message;

/** 消息列表的一行：未读的标题加粗并带红点，已读（style为1）的标题为常规灰字 */
public class MessageItemView extends LinearLayout {
	private TextView titleText;
	private View indicatorImage;

	public MessageItemView(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.listview_message_item, this);
		this.titleText = (TextView)view.findViewById(R.id.titleText);
		this.indicatorImage = view.findViewById(R.id.indicatorImage);
	}

	public void init(Message m) {
		this.titleText.setText(m.getTitle());
		this.makeStyle(m.getIsRead());
	}

	public void makeStyle(int style) {
		this.titleText.setTypeface(null, style == 1 ? Typeface.NORMAL : Typeface.BOLD);
		this.titleText.setTextColor(style == 1 ? Color.GRAY : Color.BLACK);
		// INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned between
		// read and unread rows.
		this.indicatorImage.setVisibility(style == 1 ? View.INVISIBLE : View.VISIBLE);
	}
}
