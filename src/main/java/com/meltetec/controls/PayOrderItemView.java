/*
 * List row for a PayOrder. The constructor inflates the row layout and keeps its child views, and
 * init writes the order number, business name, status, pay mode icon, amount and pay time. Status
 * 1 shows success in green and any other value shows unfinished in magenta. The pay mode picks its
 * icon from a fixed table.
 */
package com.meltetec.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.PayOrder;

public class PayOrderItemView extends LinearLayout {
	private TextView orderNoText;
	private TextView summaryText;
	private TextView amountText;
	private TextView payTimeText;
	private TextView statusText;
	private ImageView payModeImage;
	
	/**
	 * Pay mode icons, indexed by payMode; 0 shows none.
	 */
	private static int[] modeImages = new int[]{0, R.drawable.balancepay, R.drawable.wechatpay, R.drawable.alipay, R.drawable.bankpay, 0, 0, 0, 0, 0, 0};
	
	public PayOrderItemView(Context context) {
		this(context, null);
	}

	public PayOrderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.listview_payorder_item, this);
		this.orderNoText = (TextView)view.findViewById(R.id.orderNoText);
		this.summaryText = (TextView)view.findViewById(R.id.summaryText);
		this.amountText = (TextView)view.findViewById(R.id.amountText);
		this.payTimeText = (TextView)view.findViewById(R.id.payTimeText);
		this.statusText = (TextView)view.findViewById(R.id.statusText);
		this.payModeImage = (ImageView)view.findViewById(R.id.payModeImage);
	}
	
	public void init(PayOrder po) {
		this.orderNoText.setText("订单："+po.getOrderNo());
		this.summaryText.setText(po.getBizName());
		this.statusText.setText(po.getPayStatus()==1?"支付成功":"未完成");
		this.statusText.setTextColor(po.getPayStatus()==1?Color.GREEN : Color.MAGENTA);
		// payMode indexes the eleven-slot table, so values outside 0 to 10 throw
		// ArrayIndexOutOfBoundsException, and only 1 to 4 have icons.
		this.payModeImage.setImageResource(modeImages[po.getPayMode()]);
		// The amount is shown with two decimals, for example 12.5 becomes "￥12.50元".
		this.amountText.setText(String.format("￥%.2f元", po.getAmount()));
		// "yyyy-MM-dd HH:mm:ss" shown as "MM-dd HH:mm".
		this.payTimeText.setText(po.getPayTime().substring(5, 16));
	}
}
