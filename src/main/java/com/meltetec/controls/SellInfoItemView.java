/*
 * Binds one SellInfo record to a list row inflated from listview_sellinfo_item. The constructors
 * inflate the layout into this LinearLayout and cache its child views, and init writes brand,
 * model, colours, badge, vehicle name with guide price, publish time, district, credit and offer
 * text into them. Unlike SellInfoItem2View, it has no expiry label or expiry styling.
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
import com.meltetec.domain.SellInfo;

import bridelio.framework.utils.StringUtil;

public class SellInfoItemView extends LinearLayout {

	/**
	 * Chosen by offer type in init; types outside 0 to 3 throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] offerFormats = new String[] {
			"优惠%.2f万元", "优惠%.0f点", "%.2f万元", "加价%.2f万元" };

	private TextView brandText;
	private TextView modelsText;
	private TextView colorsText;
	private ImageView authImage;
	private TextView vehicleText;
	private TextView timeText;
	private TextView districtText;
	private TextView creditText;
	private TextView offerText;

	public SellInfoItemView(Context context) {
		this(context, null);
	}

	public SellInfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.listview_sellinfo_item, this);
		brandText = (TextView) view.findViewById(R.id.brandText);
		modelsText = (TextView) view.findViewById(R.id.modelsText);
		colorsText = (TextView) view.findViewById(R.id.colorsText);
		authImage = (ImageView) view.findViewById(R.id.authImage);
		vehicleText = (TextView) view.findViewById(R.id.vehicleText);
		timeText = (TextView) view.findViewById(R.id.timeText);
		districtText = (TextView) view.findViewById(R.id.districtText);
		creditText = (TextView) view.findViewById(R.id.creditText);
		offerText = (TextView) view.findViewById(R.id.offerText);
	}

	public void init(SellInfo si) {
		brandText.setText(si.getBrandName());
		modelsText.setText(si.getModelsName());
		colorsText.setText(StringUtil.getLeftStr(
				String.valueOf(si.getColors()) + "|" + si.getColors2(), 10));
		// The badge is shown only for user types 1 and 2; it is GONE otherwise, which also hides a
		// badge left over from an earlier record.
		if (si.getUserType() == 1) {
			authImage.setImageResource(R.drawable.auth_4s);
			authImage.setVisibility(View.VISIBLE);
		} else if (si.getUserType() == 2) {
			authImage.setImageResource(R.drawable.auth_zh);
			authImage.setVisibility(View.VISIBLE);
		} else {
			authImage.setVisibility(View.GONE);
		}
		// Price is shown in units of 10000 with two decimals, e.g. 98000 gives 9.80.
		vehicleText.setText(si.getVehicleName()
				+ String.format(" 指导价%.2f万元", si.getPrice() / 10000.0));
		timeText.setText(StringUtil.getTimeText2(si.getPubTime()));
		districtText.setText(si.getUserDistrict());
		// Credit is rounded to one decimal, e.g. 4.75 shows as 信誉4.8.
		creditText.setText(String.format("信誉%.1f", si.getUserCredit()));
		offerText.setText(String.format(offerFormats[si.getOfferType()],
				si.getOfferNum()));
	}
}
