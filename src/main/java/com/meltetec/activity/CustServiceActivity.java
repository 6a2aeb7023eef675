/*
 * Static screen from the layout activity_cust_service; its only wiring is the back image, which
 * finishes the activity.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.meltetec.R;

/**
 * 联系客服：客服电话与工作时间
 */
public class CustServiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cust_service);

		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
