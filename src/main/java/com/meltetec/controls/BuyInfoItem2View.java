/*
 * List row that fills its labels from a BuyInfo record. The constructor inflates the row layout
 * into this view and keeps its child views, and init writes one record into them, so init can run
 * again on the same view for another record. Beyond the plain fields, it picks a badge by user
 * type and shows the deposit label only when the deposit is positive. It also marks the row
 * expired, with grey struck-through brand, model and color text, once the pickup date has passed.
 */
package com.meltetec.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.BuyInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import bridelio.framework.utils.StringUtil;

public class BuyInfoItem2View extends LinearLayout {
	private TextView expiresText;
	private TextView brandText;
	private TextView modelsText;
	private TextView colorsText;
	private ImageView authImage;
	private TextView vehicleText;
	private TextView timeText;
	private TextView districtText;
	private TextView creditText;
	private TextView subscriptionText;
	
	public BuyInfoItem2View(Context context) {
		this(context, null);
	}

	public BuyInfoItem2View(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.listview_buyinfo_item2, this);
		this.expiresText = (TextView)view.findViewById(R.id.expiresText);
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
		// Joins the two color values with a bar, for example "白" and "黑" give "白|黑", and passes
		// that string with 10 to getLeftStr.
		this.colorsText.setText(StringUtil.getLeftStr(String.valueOf(bi.getColors())+"|"+bi.getColors2(), 10));
		
		// Only user types 1 and 2 show a badge. Any other type hides it, as a recycled row may show
		// one.
		if (bi.getUserType() == 1) {
			authImage.setImageResource(R.drawable.auth_4s);
			authImage.setVisibility(View.VISIBLE);
		}
		else if (bi.getUserType() == 2) {
			authImage.setImageResource(R.drawable.auth_zh);
			authImage.setVisibility(View.VISIBLE);
		}
		else {
			authImage.setVisibility(View.GONE);
		}
		
		// Price is divided by 10000.0 and shown with two decimals after the vehicle name, for
		// example a price of 235000 gives " 指导价23.50万元".
		this.vehicleText.setText(bi.getVehicleName() + String.format(" 指导价%.2f万元", bi.getPrice()/10000.0));
		this.timeText.setText(StringUtil.getTimeText2(bi.getPubTime()));
		this.districtText.setText("上牌地区:"+bi.getShangPaiDistrict());
		this.creditText.setText("信誉" + String.format("%.1f", bi.getUserCredit()));
		// A deposit of zero or less hides the label. The %d format needs getSubscription to return
		// an integral value.
		if (bi.getSubscription() > 0) {
			this.subscriptionText.setVisibility(View.VISIBLE);
			this.subscriptionText.setText(String.format("定金%d元", bi.getSubscription()));
		}
		else {
			this.subscriptionText.setVisibility(View.GONE);
		}
		
		// The pickup date must be in yyyy-MM-dd HH:mm:ss form. A parse failure only prints the
		// stack trace, so the expired label and text styles stay as an earlier init left them.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date tiCheDate = sdf.parse(bi.getTiCheDate());
			// The date is compared with the current time, not the current day, so a pickup time
			// earlier today already counts as expired.
			if (tiCheDate.before(new Date())) { // 已经过期
				this.expiresText.setVisibility(View.VISIBLE);
				// Only the strike-through flag is added; the else branch removes it and resets all
				// three fields to black, so calling init again on this view clears the strike-through.
				this.brandText.setPaintFlags(this.brandText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				this.brandText.setTextColor(Color.rgb(102, 102, 102));
				this.modelsText.setPaintFlags(this.modelsText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				this.modelsText.setTextColor(Color.rgb(102, 102, 102));
				this.colorsText.setPaintFlags(this.colorsText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				this.colorsText.setTextColor(Color.rgb(102, 102, 102));
			}
			else {
				this.expiresText.setVisibility(View.GONE);
				this.brandText.setPaintFlags(this.brandText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				this.brandText.setTextColor(Color.BLACK);
				this.modelsText.setPaintFlags(this.modelsText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				this.modelsText.setTextColor(Color.BLACK);
				this.colorsText.setPaintFlags(this.colorsText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				this.colorsText.setTextColor(Color.BLACK);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
