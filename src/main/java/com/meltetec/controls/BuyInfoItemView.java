/*
 * Compact list row for a BuyInfo record. The constructor inflates the row layout into this view
 * and keeps its child views, and init copies one record's brand, model, colors, vehicle and guide
 * price, publish time, registration district, credit and deposit into them. The badge shows for
 * user types 1 and 2, and the deposit label shows only for a positive deposit. Each is hidden
 * otherwise, so a reused row never keeps a stale one.
 */
package com.meltetec.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.BuyInfo;

import bridelio.framework.utils.StringUtil;

public class BuyInfoItemView extends LinearLayout {
	private TextView brandText;
	private TextView modelsText;
	private TextView colorsText;
	private ImageView authImage;
	private TextView vehicleText;
	private TextView timeText;
	private TextView districtText;
	private TextView creditText;
	private TextView subscriptionText;
	
	public BuyInfoItemView(Context context) {
		this(context, null);
	}

	public BuyInfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.listview_buyinfo_item, this);
		this.brandText = (TextView)view.findViewById(R.id.brandText);
		this.modelsText = (TextView)view.findViewById(R.id.modelsText);
		this.colorsText = (TextView)view.findViewById(R.id.colorsText);
		this.authImage = (ImageView)view.findViewById(R.id.authImage);
		this.vehicleText = (TextView)view.findViewById(R.id.vehicleText);
		this.timeText = (TextView)view.findViewById(R.id.timeText);
		this.districtText = (TextView)view.findViewById(R.id.districtText);
		this.creditText = (TextView)view.findViewById(R.id.creditText);
		this.subscriptionText = (TextView)view.findViewById(R.id.subscriptionText);
	}
	
	public void init(BuyInfo bi) {
		this.brandText.setText(bi.getBrandName());
		this.modelsText.setText(bi.getModelsName());
		// The two color values are joined with a bar before getLeftStr is called with 10, for
		// example "白" and "黑" give "白|黑".
		this.colorsText.setText(StringUtil.getLeftStr(String.valueOf(bi.getColors())+"|"+bi.getColors2(), 10));
		
		// Only user types 1 and 2 show a badge. Other types hide it, as a recycled row may show
		// one.
		if (bi.getUserType() == 1) {
			authImage.setImageResource(R.drawable.auth_4s);
			authImage.setVisibility(View.VISIBLE);
		}
		else if (bi.getUserType() == 2) {
			authImage.setImageResource(R.drawable.auth_zh);
			authImage.setVisibility(View.VISIBLE);
		}
		else
			authImage.setVisibility(View.GONE);
		
		// The guide price is divided by 10000.0 and printed with two decimals, for example 235000
		// becomes "23.50".
		this.vehicleText.setText(bi.getVehicleName() + String.format(" 指导价%.2f万元", bi.getPrice()/10000.0));
		this.timeText.setText(StringUtil.getTimeText2(bi.getPubTime()));
		this.districtText.setText("上牌地区:"+bi.getShangPaiDistrict());
		// Credit is shown with one decimal, for example 4.86 becomes "信誉4.9".
		this.creditText.setText(String.format("信誉%.1f", bi.getUserCredit()));
		if (bi.getSubscription() > 0) {
			this.subscriptionText.setVisibility(View.VISIBLE);
			this.subscriptionText.setText(String.format("定金%d元", bi.getSubscription()));
		}
		else
			this.subscriptionText.setVisibility(View.GONE);
	}
}
