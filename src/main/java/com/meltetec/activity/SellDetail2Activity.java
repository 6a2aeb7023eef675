/*
 * Shows the user's own SellInfo from the "sellinfo" extra as read-only text, with the same price,
 * offer, time and city formatting as SellDetailActivity. The update button opens SellEditActivity
 * with the same SellInfo. If the edit returns RESULT_OK, this screen also finishes with RESULT_OK
 * so its caller can react to the change.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.SellInfo;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.ProgressBox;

public class SellDetail2Activity extends Activity {
	private static final int REQUEST_EDIT = 1;

	/**
	 * Indexed by offerType, 0 to 3.
	 */
	private static final String[] offerFormats = { "优惠%.2f万元", "优惠%.2f点", "%.2f万元", "加价%.2f万元" };

	private TextView modelsText;
	private TextView vehicleText;
	private TextView colorsText;
	private TextView priceText;
	private TextView offerText;
	private TextView userCreditText;
	private TextView dianBaoText;
	private TextView pubTimeText;
	private TextView validDateText;
	private FlowLayout cityLayout;

	private ProgressBox progressBox;
	private SellInfo sellInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sell_detail2);

		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

		Button updateButton = (Button) findViewById(R.id.updateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SellDetail2Activity.this, SellEditActivity.class);
				intent.putExtra("sellinfo", sellInfo);
				startActivityForResult(intent, REQUEST_EDIT);
			}
		});

		sellInfo = (SellInfo) getIntent().getExtras().get("sellinfo");
		progressBox = new ProgressBox(this);

		cityLayout = (FlowLayout) findViewById(R.id.cityLayout);

		dianBaoText = (TextView) findViewById(R.id.dianBaoText);
		validDateText = (TextView) findViewById(R.id.validDateText);
		pubTimeText = (TextView) findViewById(R.id.pubTimeText);
		userCreditText = (TextView) findViewById(R.id.userCreditText);
		offerText = (TextView) findViewById(R.id.offerText);
		priceText = (TextView) findViewById(R.id.priceText);
		colorsText = (TextView) findViewById(R.id.colorsText);
		vehicleText = (TextView) findViewById(R.id.vehicleText);
		modelsText = (TextView) findViewById(R.id.modelsText);

		modelsText.setText(sellInfo.getBrandName() + "  " + sellInfo.getModelsName());
		vehicleText.setText(sellInfo.getVehicleName());
		colorsText.setText(sellInfo.getColors() + "\n" + sellInfo.getColors2());
		// Price is divided by 10,000 and shown with two decimals, so 235000 becomes "23.50 万元".
		priceText.setText(String.format("%.2f 万元", sellInfo.getPrice() / 10000.0F));
		// offerType must be 0 to 3 to pick a format; type 1 with offerNum 1.5 gives "优惠1.50点".
		offerText.setText(String.format(offerFormats[sellInfo.getOfferType()], sellInfo.getOfferNum()));
		userCreditText.setText(String.format("%.1f", sellInfo.getUserCredit()));

		// 取 MM-dd HH:mm 部分
		pubTimeText.setText(sellInfo.getPubTime().substring(5, 16));
		// Valid date is sliced like the publish time, so both strings need at least 16 characters
		// in a "yyyy-MM-dd HH:mm..." layout.
		validDateText.setText(sellInfo.getValidDate().substring(5, 16));
		dianBaoText.setText(sellInfo.getDianBaoType() == 0 ? "无需店保" : "需要店保");

		// One item per comma-separated city; an empty string still yields one empty item because
		// split returns a single element.
		String[] names = sellInfo.getCityNames().split(",");
		for (String city : names) {
			// Inflated without a parent, so the view gets no layout params from its XML and the
			// margin params below supply them.
			TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
			view.setText(city);

			// Margins are in pixels, not density-independent units.
			int dim = 5;
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(dim, dim, dim, dim);
			view.setLayoutParams(params);

			cityLayout.addView(view);
		}
	}

	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_EDIT:
			// Passes a saved edit back to the caller and closes, so the caller is not left showing
			// old data.
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
