/*
 * Shows the price for viewing a sell listing's contact details and lets the user pay it from their
 * balance, by WeChat or by Alipay. Each pay option builds a new PayOrder from the SellInfo passed
 * in the intent and the amount read from Settings. Balance pay hands the order to
 * BalancePayActivity and reads the outcome in onActivityResult. Alipay submits the order, pays
 * through the tapped AliPayButton and reports the outcome from its callback. WeChat submits the
 * order, sets waitingForPay and leaves the outcome to onResume, which queries the order status by
 * number; order and waitingForPay go into the saved instance state so that check survives
 * recreation.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.Settings;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellInfo;

import java.util.Map;

import bridelio.framework.alipay.AliPayButton;
import bridelio.framework.alipay.AlipayResult;
import bridelio.framework.alipay.OrderInfo;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.tencent.wechat.WechatPayButton;

public class SellInfoPayActivity extends Activity {

	/**
	 * Pairs the startActivityForResult call in doBalancePay with the check in onActivityResult.
	 */
	private static final int REQUEST_BALANCE_PAY = 1;
	
	private SellInfo sellInfo;
	/**
	 * Price in yuan, read once in onCreate and copied into every order built here.
	 */
	private float amount;
	private ProgressBox progressBox;
	/**
	 * 1 while a submitted WeChat payment still needs its status checked; onResume resets it to 0.
	 */
	private int waitingForPay;
	/**
	 * Most recent order from any pay option, replaced on each tap; the WeChat status check reads
	 * its order number and pay mode.
	 */
	private PayOrder order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sellinfo_pay);
		
		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The starting intent must carry a SellInfo under "sellinfo", or this line throws.
		sellInfo = (SellInfo)getIntent().getExtras().get("sellinfo");
		TextView modelsText = (TextView)findViewById(R.id.modelsText);
		TextView vehicleText = (TextView)findViewById(R.id.vehicleText);
		TextView amountText = (TextView)findViewById(R.id.amountText);
		modelsText.setText(sellInfo.getBrandName() + "  " + sellInfo.getModelsName());
		vehicleText.setText(sellInfo.getVehicleName());
		
		View balancePayLayout = findViewById(R.id.balancePayLayout);
		balancePayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doBalancePay();
			}
		});
		View wxpayLayout = findViewById(R.id.wxpayLayout);
		wxpayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doWechatPay(v);
			}
		});
		View alipayLayout = findViewById(R.id.alipayLayout);
		alipayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doAlipay(v);
			}
		});
		
		progressBox = new ProgressBox(this);
		// The setting must parse as a float, e.g. "5" gives 5.0, shown as ￥5.00元; a non-numeric
		// value throws NumberFormatException.
		amount = Float.parseFloat(Settings.getInstance().getValue("sell_contact_view_amount"));
		amountText.setText(String.format("￥%.2f元", amount));
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from staying attached to a destroyed activity.
		progressBox.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		// Kept so that if the system recreates the activity while the user is in WeChat, the
		// resumed screen still knows which order to query.
		instanceState.putSerializable("PayOrder", order);
		instanceState.putInt("WaitingForPay", waitingForPay);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		// Restored before super so the fields are set before onResume runs.
		order = (PayOrder)instanceState.getSerializable("PayOrder");
		waitingForPay = instanceState.getInt("WaitingForPay");
		
		super.onRestoreInstanceState(instanceState);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();

		if(waitingForPay == 1){
			progressBox.show("检查支付结果...");
			// Cleared before the query starts, so each WeChat payment triggers a single status
			// query however often the activity resumes afterwards.
			waitingForPay = 0;
			Tasks.GetPayOrderStatusTask task = new Tasks.GetPayOrderStatusTask(new Tasks.OnGetPayOrderStatusListener(){
				@Override
				public void OnGetPayOrderStatusComplete(Map<String,Object> result){
					progressBox.dismiss();
					// Result 0: the query worked; PayStatus 1: paid; TradeStatus "-1": the WeChat
					// payment failed.
					if(result != null && (int)result.get("Result") == 0){
						if((int)result.get("PayStatus") == 1){
							setResult(RESULT_OK);
							finish();
						}
						else if(order.getPayMode() == 2 && "-1".equals(result.get("TradeStatus"))){
							MessageBox.prompt(SellInfoPayActivity.this, "支付失败。");
						}
					}
					else{
						MessageBox.prompt(SellInfoPayActivity.this, "查询订单支付状态失败。");
					}
				}
			});
			// Queried by the order number the server assigned when the order was submitted.
			task.execute(order.getOrderNo());
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only a RESULT_OK from balance pay closes this screen; a cancelled balance payment leaves
		// it open for another choice.
		if(requestCode == REQUEST_BALANCE_PAY){
			if(RESULT_OK == resultCode){
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	private void doBalancePay(){
		order = new PayOrder();
		order.setBusiness("sell");
		// The models id travels as text, e.g. 42 becomes "42".
		order.setBizData(""+sellInfo.getModelsId());
		order.setSummary(sellInfo.getModelsName());
		order.setAmount(amount);
		// Pay modes: 1 balance, 2 WeChat, 3 Alipay.
		order.setPayMode(1);
		
		Intent intent = new Intent();
		intent.setClass(this, BalancePayActivity.class);
		intent.putExtra("payorder", order);
		// No order is submitted here; BalancePayActivity receives the order without an order
		// number.
		startActivityForResult(intent, REQUEST_BALANCE_PAY);
	}
	
	private void doAlipay(final View view){

		order = new PayOrder();
		order.setBusiness("sell");
		order.setBizData(""+sellInfo.getModelsId());
		order.setSummary(sellInfo.getModelsName());
		order.setAmount(amount);
		order.setPayMode(3);
		
		// The order is first submitted to obtain an order number; Result 0 means it was accepted.
		progressBox.show("提交订单...");
		Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener(){
			@Override
			public void OnSubmitComplete(Map<String,Object> result){
				progressBox.dismiss();
				int ret = (int)result.get("Result");
				
				if(ret == 0){
					order.setOrderNo((String)result.get("OrderNo"));
					// The click listener passes alipayLayout, so that view itself must be an
					// AliPayButton for this cast.
					AliPayButton apView = ((AliPayButton)view);
					// The listener is set before doPay so it is in place when the payment returns.
					apView.setAliPayListener(new AliPayButton.AliPayListener(){
						
						@Override
						public void onPayComplete(AlipayResult payResult){
							//更新订单状态
							Tasks.UpdatePayOrderStatusTask task = new Tasks.UpdatePayOrderStatusTask(null);
							// Reports Alipay's status against the order number with an empty trade
							// number; no listener is given, so the reply is ignored.
							task.execute(order.getOrderNo(),"",payResult.getResultStatus());
							
							String resultInfo = payResult.getResult();
							String resultStatus = payResult.getResultStatus();
							
							// 判断resultStatus 为9000则代表支付成功
							if (TextUtils.equals(resultStatus, "9000")) {
								MessageBox.prompt(SellInfoPayActivity.this, "支付成功", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK);
										finish();
									}
								});
							} else {
								// 判断resultStatus 为非"9000"则代表可能支付失败
								// "8000"代表支付结果还在等待确认
								if (TextUtils.equals(resultStatus, "8000")) {
									MessageBox.prompt(SellInfoPayActivity.this, "支付结果确认中");
								} else {
									// 其他值判断为支付失败
									MessageBox.prompt(SellInfoPayActivity.this, "支付失败");
								}
							}
						}
					});
					
					OrderInfo ordInfo = new OrderInfo();
					ordInfo.setOrderNo(order.getOrderNo());
					ordInfo.setBody("查看车源联系方式");
					ordInfo.setSummary(order.getSummary());
					// Alipay takes the amount in yuan, unlike the WeChat path.
					ordInfo.setAmount((float)order.getAmount());
					apView.doPay(ordInfo, SellInfoPayActivity.this);
				}
				else{
					MessageBox.prompt(SellInfoPayActivity.this, "提交订单失败，请稍后重试。");
				}
			}
		});
		task.execute(order);
	}
	
	private void doWechatPay(final View view){
		order = new PayOrder();
		order.setBusiness("sell");
		order.setBizData(""+sellInfo.getModelsId());
		order.setSummary(sellInfo.getModelsName());
		order.setAmount(amount);
		order.setPayMode(2);
		
		progressBox.show("提交订单...");
		Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener(){
			@Override
			public void OnSubmitComplete(Map<String,Object> result){
				progressBox.dismiss();
				int ret = (int)result.get("Result");
				
				if(ret == 0){
					order.setOrderNo((String)result.get("OrderNo"));
					// Set before doPay so the onResume that follows the return from WeChat picks
					// up the result.
					waitingForPay = 1;

					//返回结果在onResume里处理。
					WechatPayButton wpView = ((WechatPayButton)view);
					wpView.setWechatPayListener(new WechatPayButton.WechatPayListener(){
						
						@Override
						public void onGetPrepayIdComplete(String prepayId){
							// The prepay id is stored as the trade number and sent to the server
							// with the order.
							order.setTradeNo(prepayId);
							DataClient.getInstance().updatePayOrder(order);
						}
					});

					bridelio.framework.tencent.wechat.OrderInfo ordInfo = new bridelio.framework.tencent.wechat.OrderInfo();
					ordInfo.setOrderNo(order.getOrderNo());
					ordInfo.setBody("查看车源联系方式");
					ordInfo.setSummary(order.getSummary());
					// WeChat takes the amount in fen.
					ordInfo.setAmount((int)Math.round(order.getAmount()*100.0));
					wpView.doPay(ordInfo, SellInfoPayActivity.this);
				}
				else{
					MessageBox.prompt(SellInfoPayActivity.this, "提交订单失败，请稍后重试。");
				}
			}
		});
		task.execute(order);
	}
}
