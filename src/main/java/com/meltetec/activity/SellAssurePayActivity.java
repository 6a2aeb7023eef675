/*
 * Lets a buyer pay a chosen amount for a guaranteed trade on the SellInfo passed in the "sellinfo"
 * extra, by balance, WeChat or Alipay. Each pay path checks the amount, then builds a new PayOrder
 * with business "sell_assure", the sell id as bizData and its own pay mode. Balance hands the
 * order to BalancePayActivity and waits for RESULT_OK in onActivityResult. Alipay and WeChat first
 * submit the order, keep the returned order number and then call doPay on the clicked button.
 * WeChat also sets waitingForPay so that onResume asks the server for the order status when the
 * user comes back, and the order and flag are kept in the saved-instance bundle so this still
 * works after the activity is recreated.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellInfo;

import java.util.Map;

import bridelio.framework.alipay.AliPayButton;
import bridelio.framework.alipay.AlipayResult;
import bridelio.framework.alipay.OrderInfo;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.tencent.wechat.WechatPayButton;
import bridelio.framework.utils.StringUtil;

public class SellAssurePayActivity extends Activity {
	/**
	 * Request code for BalancePayActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_BALANCE_PAY = 1;

	/**
	 * 1 while a WeChat payment has been handed off and its outcome not yet checked, 0 otherwise.
	 */
	private int waitingForPay;

	private EditText amountEdit;
	private ProgressBox progressBox;
	private SellInfo sellInfo;
	/**
	 * Order of the latest payment attempt, replaced on every click that passes validation and read
	 * later by onResume and the pay callbacks.
	 */
	private PayOrder order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sell_assure_pay);

		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The caller must put a SellInfo under "sellinfo"; the labels below and every order's
		// bizData and summary come from it.
		sellInfo = (SellInfo) getIntent().getExtras().get("sellinfo");

		TextView modelsText = (TextView) findViewById(R.id.modelsText);
		TextView vehicleText = (TextView) findViewById(R.id.vehicleText);

		amountEdit = (EditText) findViewById(R.id.amountEdit);

		modelsText.setText(sellInfo.getBrandName() + "  " + sellInfo.getModelsName());
		vehicleText.setText(sellInfo.getVehicleName());

		View balancePayLayout = findViewById(R.id.balancePayLayout);
		balancePayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doBalancePay();
			}
		});

		View wxpayLayout = findViewById(R.id.wxpayLayout);
		wxpayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doWechatPay(view);
			}
		});

		View alipayLayout = findViewById(R.id.alipayLayout);
		alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doAlipay(view);
			}
		});

		progressBox = new ProgressBox(this);
	}

	@Override
	protected void onDestroy() {
		// A pending task may have left the progress box showing, so it is dismissed before the
		// window goes away.
		progressBox.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		// Saving the order with the flag lets onResume query the right order number if the
		// activity is recreated while the user is in WeChat.
		instanceState.putSerializable("PayOrder", order);
		instanceState.putInt("WaitingForPay", waitingForPay);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		// Restored before onResume runs, so the flag and order are in place when onResume checks
		// them.
		order = (PayOrder) instanceState.getSerializable("PayOrder");
		waitingForPay = instanceState.getInt("WaitingForPay");
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the WeChat path sets the flag, and it is cleared before the query so a later resume
		// does not query again.
		if (waitingForPay == 1) {
			progressBox.show("检查支付结果...");
			waitingForPay = 0;

			Tasks.GetPayOrderStatusTask task = new Tasks.GetPayOrderStatusTask(new Tasks.OnGetPayOrderStatusListener() {

				@Override
				public void OnGetPayOrderStatusComplete(Map<String, Object> result) {
					progressBox.dismiss();

					// Result 0: the query worked; PayStatus 1: paid; TradeStatus "-1": the WeChat
					// payment failed.
					if (result != null && (int) result.get("Result") == 0) {
						// A paid order ends the screen with RESULT_OK, and an unpaid order that is
						// not a failed WeChat trade shows nothing, leaving the user free to try
						// again.
						if ((int) result.get("PayStatus") == 1) {
							setResult(RESULT_OK);
							finish();
						} else if (order.getPayMode() == 2 && "-1".equals((String) result.get("TradeStatus"))) {
							MessageBox.prompt(SellAssurePayActivity.this, "支付失败。");
						}
					} else {
						MessageBox.prompt(SellAssurePayActivity.this, "查询订单支付状态失败。");
					}
				}
			});
			// order is set here because the flag is only raised after doWechatPay has built the
			// order and stored its number.
			task.execute(order.getOrderNo());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// RESULT_OK from BalancePayActivity is passed on to this screen's caller, and a cancel
		// leaves this screen open.
		case REQUEST_BALANCE_PAY:
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rejects empty text, a lone "." and any value equal to zero, showing the same prompt each
	 * time; for example "0.00" parses to 0f and is rejected while "12.5" passes. The text must
	 * parse as a number.
	 */
	private boolean isParameterValid() {
		boolean result = false;
		if (StringUtil.isEmptyOrNull(amountEdit.getText().toString()) || ".".equals(amountEdit.getText().toString())) {
			MessageBox.prompt(this, "请输入转入金额。");
		} else if (Float.parseFloat(amountEdit.getText().toString()) == 0f) {
			MessageBox.prompt(this, "请输入转入金额。");
		} else {
			result = true;
		}

		return result;
	}

	private void doBalancePay() {
		if (isParameterValid()) {
			double amount = Double.parseDouble(amountEdit.getText().toString());

			// No order number is set on this path before the order is handed to
			// BalancePayActivity.
			order = new PayOrder();
			order.setBusiness("sell_assure");
			order.setBizData("" + sellInfo.getId());
			order.setSummary("担保交易, " + sellInfo.getVehicleName());
			order.setAmount(amount);
			// Pay modes: 1 balance, 2 WeChat, 3 Alipay.
			order.setPayMode(1);

			Intent intent = new Intent();
			intent.setClass(SellAssurePayActivity.this, BalancePayActivity.class);
			intent.putExtra("payorder", order);
			startActivityForResult(intent, REQUEST_BALANCE_PAY);
		}
	}

	private void doAlipay(final View view) {
		if (isParameterValid()) {
			double amount = Double.parseDouble(amountEdit.getText().toString());

			order = new PayOrder();
			order.setBusiness("sell_assure");
			order.setBizData("" + sellInfo.getId());
			order.setSummary("担保交易, " + sellInfo.getVehicleName());
			order.setAmount(amount);
			order.setPayMode(3);

			// Stays up until the submit listener runs.
			progressBox.show("提交订单...");

			Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
				@Override
				public void OnSubmitComplete(Map<String, Object> result) {
					progressBox.dismiss();

					// Result 0 means the order was accepted and the response carries its OrderNo.
					int ret = (int) result.get("Result");
					if (ret == 0) {
						order.setOrderNo((String) result.get("OrderNo"));

						// The clicked alipayLayout view must be an AliPayButton for this cast to
						// hold.
						AliPayButton apView = (AliPayButton) view;
						apView.setAliPayListener(new AliPayButton.AliPayListener() {
							@Override
							public void onPayComplete(AlipayResult payResult) {
								// Sends the Alipay result status for this order number, with an
								// empty second argument and no listener, before the result is
								// shown to the user.
								Tasks.UpdatePayOrderStatusTask task = new Tasks.UpdatePayOrderStatusTask(null);
								task.execute(order.getOrderNo(), "", payResult.getResultStatus());

								payResult.getResult();
								String resultStatus = payResult.getResultStatus();

								// 判断resultStatus 为9000则代表支付成功
								if (TextUtils.equals(resultStatus, "9000")) {
									MessageBox.prompt(SellAssurePayActivity.this, "支付成功", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											setResult(RESULT_OK);
											finish();
										}
									});
								} else {
									// "8000"代表支付结果还在等待确认
									if (TextUtils.equals(resultStatus, "8000")) {
										MessageBox.prompt(SellAssurePayActivity.this, "支付结果确认中");
									} else {
										// 其他值判断为支付失败
										MessageBox.prompt(SellAssurePayActivity.this, "支付失败");
									}
								}

							}
						});

						OrderInfo ordInfo = new OrderInfo();
						ordInfo.setOrderNo(order.getOrderNo());
						ordInfo.setBody("担保交易");
						ordInfo.setSummary(order.getSummary());
						// This OrderInfo takes the amount in yuan as a float, unlike the whole fen
						// on the WeChat path.
						ordInfo.setAmount((float) order.getAmount());
						apView.doPay(ordInfo, SellAssurePayActivity.this);
					} else {
						MessageBox.prompt(SellAssurePayActivity.this, "提交订单失败，请稍后重试。");
					}
				}
			});
			task.execute(order);
		}
	}

	private void doWechatPay(final View view) {
		if (isParameterValid()) {
			double amount = Double.parseDouble(amountEdit.getText().toString());

			order = new PayOrder();
			order.setBusiness("sell_assure");
			order.setBizData("" + sellInfo.getId());
			order.setSummary("担保交易, " + sellInfo.getVehicleName());
			order.setAmount(amount);
			order.setPayMode(2);

			progressBox.show("提交订单...");

			Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
				@Override
				public void OnSubmitComplete(Map<String, Object> result) {
					progressBox.dismiss();

					int ret = (int) result.get("Result");
					if (ret == 0) {
						order.setOrderNo((String) result.get("OrderNo"));
						// Set before doPay leaves the app, so the next onResume checks the order
						// status with the server.
						waitingForPay = 1;

						WechatPayButton wpView = (WechatPayButton) view;
						wpView.setWechatPayListener(new WechatPayButton.WechatPayListener() {
							@Override
							public void onGetPrepayIdComplete(String prepayId) {
								// The prepay id is stored as the order's trade number and sent
								// with updatePayOrder.
								order.setTradeNo(prepayId);
								DataClient.getInstance().updatePayOrder(order);
							}
						});

						// The fen amount is rounded rather than cut off: 99.99 times 100 gives
						// 9998.999..., which Math.round turns into 9999.
						bridelio.framework.tencent.wechat.OrderInfo ordInfo = new bridelio.framework.tencent.wechat.OrderInfo();
						ordInfo.setOrderNo(order.getOrderNo());
						ordInfo.setBody("担保交易");
						ordInfo.setSummary(order.getSummary());
						// WeChat takes the amount in fen.
						ordInfo.setAmount((int) Math.round(order.getAmount() * 100));
						wpView.doPay(ordInfo, SellAssurePayActivity.this);
					} else {
						MessageBox.prompt(SellAssurePayActivity.this, "提交订单失败，请稍后重试。");
					}
				}
			});
			task.execute(order);
		}
	}
}
