/*
 * Shows a SellInfo passed in the "sellinfo" extra and guards the seller's contact details behind
 * login and, when the "sell_contact_view_amount" setting is above zero, a payment per car model. A
 * tap on the contact area sends a logged-out user to LoginActivity, stops a user viewing their own
 * listing, and opens UserBySellActivity directly when the fee is zero. With a fee, a model already
 * marked as paid in MyApplication opens contact at once. Otherwise CheckSellInfoPayTask asks
 * DataClient in the background and handleCheckResult either marks the model as paid and opens
 * contact or offers SellInfoPayActivity, whose RESULT_OK opens contact.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.Settings;
import com.meltetec.domain.SellInfo;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

public class SellDetailActivity extends Activity {
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_SELL_PAY = 2;

	private static final String[] offerFormats = { "优惠%.2f万元", "优惠%.2f点", "%.2f万元", "加价%.2f万元" };

	/**
	 * Fee for viewing contact, read from Settings at the end of onCreate; zero or less means
	 * contact is free. The setting must parse as a double.
	 */
	private double viewAmount;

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
	private View contactLayout;

	private ProgressBox progressBox;
	private SellInfo sellInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sell_detail);

		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

		sellInfo = (SellInfo) getIntent().getExtras().get("sellinfo");
		progressBox = new ProgressBox(this);

		contactLayout = findViewById(R.id.contactLayout);
		contactLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!MyApplication.getCurrent().isLogged()) {
					AlertDialog dialog;
					dialog = new AlertDialog.Builder(SellDetailActivity.this).setMessage("查看联系方式需登录。").setCancelable(false)
							.setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent();
									intent.setClass(SellDetailActivity.this, LoginActivity.class);
									// onActivityResult does not act on REQUEST_LOGIN, so after
									// logging in the user taps contact again and then takes the
									// logged-in branch.
									startActivityForResult(intent, REQUEST_LOGIN);
								}
							}).setNegativeButton("取消", null).create();

					dialog.show();
				} else {
					if (MyApplication.getCurrent().getUserId() == sellInfo.getUserId()) {
						MessageBox.prompt(SellDetailActivity.this, "这是您自己发布的车源。");
					} else if (viewAmount > 0) {
						// Paid status is kept by models id, not by listing, so once a model is
						// marked paid, every listing of that model skips the server check.
						if (MyApplication.getCurrent().hasSellInfoPay(sellInfo.getModelsId())) {
							doViewContact();
						} else {
							// The server check runs off the UI thread and hands its result to
							// handleCheckResult.
							SellDetailActivity.CheckSellInfoPayTask task = new SellDetailActivity.CheckSellInfoPayTask(SellDetailActivity.this);
							task.execute(sellInfo.getModelsId());
						}

					} else {
						doViewContact();
					}
				}
			}
		});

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
		priceText.setText(String.format("%.2f 万元", sellInfo.getPrice() / 10000.0F));
		offerText.setText(String.format(offerFormats[sellInfo.getOfferType()], sellInfo.getOfferNum()));
		userCreditText.setText(String.format("%.1f", sellInfo.getUserCredit()));

		// 取 MM-dd HH:mm 部分
		pubTimeText.setText(sellInfo.getPubTime().substring(5, 16));
		validDateText.setText(sellInfo.getValidDate().substring(5, 16));
		dianBaoText.setText(sellInfo.getDianBaoType() == 0 ? "无需店保" : "需要店保");

		String[] names = sellInfo.getCityNames().split(",");
		for (String city : names) {
			TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
			view.setText(city);

			int dim = 5;
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(dim, dim, dim, dim);
			view.setLayoutParams(params);

			cityLayout.addView(view);
		}

		// Set after the click listener is attached, but a click can only arrive after onCreate
		// returns, so the listener always sees the loaded fee.
		viewAmount = Double.parseDouble(Settings.getInstance().getValue("sell_contact_view_amount"));
	}

	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELL_PAY:
			if (RESULT_OK == resultCode) {
				// Only a successful payment is acted on; it opens the contact view directly.
				doViewContact();
			}
			break;
		default:
			break;
		}
	}

	private void doViewContact() {
		Intent intent = new Intent();
		intent.setClass(SellDetailActivity.this, UserBySellActivity.class);
		intent.putExtra("sellinfo", sellInfo);
		startActivity(intent);
	}

	/**
	 * 1 means the model is already paid and is marked so in MyApplication; any other value shows
	 * the pay prompt, for example "需要支付5.00元" when viewAmount is 5.
	 */
	private void handleCheckResult(int result) {
		if (result == 1) {
			MyApplication.getCurrent().addSellInfoPay(sellInfo.getModelsId());
			doViewContact();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(String.format("查看此车型的联系方式需要支付%.2f元。", viewAmount))
					.setCancelable(false)
					.setPositiveButton("现在支付", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							intent.setClass(SellDetailActivity.this, SellInfoPayActivity.class);
							intent.putExtra("sellinfo", sellInfo);
							startActivityForResult(intent, REQUEST_SELL_PAY);
						}
					}).setNegativeButton("取消", null).create();

			dialog.show();
		}
	}

	// 检查是否已支付查看联系方式的费用
	private class CheckSellInfoPayTask extends AsyncTask<Integer, Integer, Integer> {
		private SellDetailActivity activity;

		public CheckSellInfoPayTask(SellDetailActivity owner) {
			activity = owner;
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			return DataClient.getInstance().checkSellInfoPay(args[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Skips the result if the activity is closing, so no dialog is shown and no activity
			// is started from a screen that is going away.
			if (activity.isFinishing()) return;
			activity.handleCheckResult(result);
		}
	}
}
