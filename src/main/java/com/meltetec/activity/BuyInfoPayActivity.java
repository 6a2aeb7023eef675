/*
 * Shows one purchase listing with its price and lets the user pay for it by account balance,
 * WeChat or Alipay. Each method builds a new PayOrder from buyInfo, subscription and amount that
 * differs only in pay mode (1 balance, 2 WeChat, 3 Alipay). Balance pay hands the order to
 * BalancePayActivity, and this screen closes with RESULT_OK when that screen returns OK. WeChat
 * and Alipay first submit the order through Tasks.SubmitPayOrderTask to get an order number.
 * Alipay reports its outcome through a listener, while WeChat sets waitingForPay so that onResume
 * asks the server for the order status by number. The fields order and waitingForPay carry state
 * between the submit callbacks, saved instance state and onResume.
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
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.PayOrder;

import java.util.Map;

import bridelio.framework.alipay.AliPayButton;
import bridelio.framework.alipay.AlipayResult;
import bridelio.framework.alipay.OrderInfo;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.tencent.wechat.WechatPayButton;

public class BuyInfoPayActivity extends Activity{
    /**
     * Identifies the BalancePayActivity result in onActivityResult.
     */
    private final static int REQUEST_BALANCE_PAY=1;

    private BuyInfo buyInfo;
    /**
     * Read from the "subscription" extra, with 0 when it is absent, and copied into every
     * PayOrder; 1 selects the deposit amount and the deposit body text.
     */
    private int subscription;
    /**
     * Amount in yuan, as shown in amountText and sent to Alipay; WeChat gets it multiplied by 100.
     */
    private float amount;
    private ProgressBox progressBox;
    /**
     * 1 while a WeChat order waits for its result, otherwise 0; kept as an int so it can go into
     * the saved Bundle.
     */
    private int waitingForPay;
    /**
     * The most recent payment attempt; each pay method replaces it, so the callbacks and onResume
     * always read the order that was started last.
     */
    private PayOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buyinfo_pay);
        ImageView backImage=(ImageView)findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The starting intent must carry a "buyinfo" extra; if the intent has no extras, this line
        // throws.
        buyInfo=(BuyInfo) getIntent().getExtras().get("buyinfo");

        TextView modelsText=(TextView)findViewById(R.id.modelsText);
        TextView vehicleText=(TextView)findViewById(R.id.vehicleText);
        TextView amountText=(TextView)findViewById(R.id.amountText);
        TextView summaryText=(TextView)findViewById(R.id.summaryText);

        modelsText.setText(buyInfo.getBrandName() + "  " + buyInfo.getModelsName());
        vehicleText.setText(buyInfo.getVehicleName());
        View balancePayLayout=(View)findViewById(R.id.balancePayLayout);
        balancePayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBalancePay();
            }
        });
        View wxpayLayout=(View)findViewById(R.id.wxpayLayout);
        wxpayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doWechatPay(v);
            }
        });
        View alipayLayout=(View)findViewById(R.id.alipayLayout);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAlipay(v);
            }
        });

        // Created before any pay button can be clicked and dismissed in onDestroy.
        progressBox=new ProgressBox(this);

        // A subscription of 1 charges the BuyInfo's own subscription amount, any other value the
        // "buy_offer_view_amount" setting.
        subscription=getIntent().getExtras().getInt("subscription",0);
        if (subscription ==1) {
            amount=buyInfo.getSubscription();
            summaryText.setText("订金寻车");
        }else
            amount=Float.parseFloat(Settings.getInstance().getValue("buy_offer_view_amount"));

        // For example, an amount of 5 is shown as "￥5.00元".
        amountText.setText(String.format("￥%.2f元", amount));
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the progress dialog does not outlive the activity window.
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful balance payment closes the screen; a cancelled one leaves the user
        // here to choose another method.
        if(requestCode==REQUEST_BALANCE_PAY&&RESULT_OK==resultCode){
            setResult(RESULT_OK);
            finish();
        }
    }

    private void doBalancePay(){
        order=new PayOrder();
        order.setBusiness("buy");
        // The listing id is sent as a string, so id 42 becomes "42"; the other two pay methods do
        // the same.
        order.setBizData(""+buyInfo.getId());
        order.setSummary(buyInfo.getModelsName());
        order.setSubscription(subscription );
        order.setAmount(amount);
        order.setPayMode(1);      //账户余额支付

        Intent intent=new Intent();
        intent.setClass(this, BalancePayActivity.class);
        intent.putExtra("payorder", order);
        // The outcome arrives in onActivityResult under REQUEST_BALANCE_PAY.
        startActivityForResult(intent, REQUEST_BALANCE_PAY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The order and the wait flag survive a process restart, so onResume can still query the
        // same order number after returning from WeChat.
        outState.putSerializable("PayOrder", order);
        outState.putInt("WaitingForPay",waitingForPay);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // order is null if no payment was started; onResume reads it only when waitingForPay is 1.
        order=(PayOrder)savedInstanceState.getSerializable("PayOrder");
        waitingForPay=savedInstanceState.getInt("WaitingForPay");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set once a WeChat order has its order number. It is cleared before querying,
        // so a later resume does not query again.
        if(waitingForPay==1){
            // Runs when the user comes back to this screen after the WeChat payment screen.
            progressBox.show("检查支付结果...");
            waitingForPay=0;
            Tasks.GetPayOrderStatusTask task=new Tasks.GetPayOrderStatusTask(new Tasks.OnGetPayOrderStatusListener() {
                @Override
                public void OnGetPayOrderStatusComplete(Map<String, Object> data) {
                    progressBox.dismiss();
                    // Result 0 means the query itself succeeded; null data or any other Result
                    // shows the query-failure prompt.
                    if (data!=null&& (Integer)data.get("Result")==0){
                        if((Integer) data.get("PayStatus")==1){  //已经支付
                            setResult(RESULT_OK);
                            finish();
                        }else if(order.getPayMode()==2 &&
                                "-1".equals((String) data.get("TradeStatus"))) {    //微信支付交易状态为-1表示失败
                            MessageBox.prompt(BuyInfoPayActivity.this, "支付失败。");

                        }

                    }else {
                        MessageBox.prompt(BuyInfoPayActivity.this, "查询订单支付状态失败。");
                    }
                }
            });
            // Uses the order number that the WeChat submit callback stored.
            task.execute(order.getOrderNo());  //用订单号查询

        }
    }

    private void doAlipay(final View view){
        order=new PayOrder();
        order.setBusiness("buy");
        order.setBizData("" + buyInfo.getId());
        order.setSummary(buyInfo.getModelsName());
        order.setSubscription(subscription);
        order.setAmount(amount);
        order.setPayMode(3);        //支付宝支付

        // Stays visible until the submit callback runs.
        progressBox.show("提交订单...");
        Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
            @Override
            public void OnSubmitComplete(Map<String, Object> data) {
                progressBox.dismiss();
                int ret = (Integer) data.get("Result");
                if (ret == 0) {
                    // The order number is needed below, both for the Alipay OrderInfo and for the
                    // status update.
                    order.setOrderNo((String) data.get("OrderNo"));    //下单成功，返回订单号
                    // alipayLayout is an AliPayButton in the layout.
                    final AliPayButton apView = (AliPayButton) view;
                    // The listener is attached before doPay so that the payment result reaches it.
                    apView.setAliPayListener(new AliPayButton.AliPayListener() {
                        @Override
                        public void onPayComplete(AlipayResult payResult) {
                            /*
                			支付完成后通知后台服务器更新订单状态
                			 */
                            Tasks.UpdatePayOrderStatusTask task=new Tasks.UpdatePayOrderStatusTask(null);
                            // Sends the raw result status to the server whatever its value; the
                            // listener is null, so the reply is ignored.
                            task.execute(order.getOrderNo(), "", payResult.getResultStatus());

                            payResult.getResult();
                            String resultStatus = payResult.getResultStatus();

                            // 判断resultStatus 为9000则代表支付成功
                            if (TextUtils.equals(resultStatus, "9000")) {
                                // The screen closes with RESULT_OK only after the user dismisses
                                // the success prompt.
                                MessageBox.prompt(BuyInfoPayActivity.this, "支付成功", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            } else {
                                // 判断resultStatus 为非“9000”则代表可能支付失败
                                // “8000”代表支付结果还在等待确认
                                if (TextUtils.equals(resultStatus, "8000")) {
                                    MessageBox.prompt(BuyInfoPayActivity.this, "支付结果确认中");

                                } else {
                                    MessageBox.prompt(BuyInfoPayActivity.this, "支付失败");
                                }
                            }

                        }
                    });

                    OrderInfo ordInfo = new OrderInfo();
                    ordInfo.setOrderNo(order.getOrderNo());
                    // The body text depends on the subscription flag: deposit search or viewing
                    // the offer contact.
                    ordInfo.setBody((order.getSubscription() == 1) ? "订金寻车" : "查看寻车报价联系方式");
                    ordInfo.setSummary(order.getSummary());
                    // Alipay receives the amount in yuan, unlike WeChat below.
                    ordInfo.setAmount((float) (order.getAmount()));

                    apView.doPay(ordInfo, BuyInfoPayActivity.this);
                } else {
                    MessageBox.prompt(BuyInfoPayActivity.this, "提交订单失败，请稍后重试。");
                }
            }
        });
        // The order is submitted in the background; OnSubmitComplete runs when the task finishes.
        task.execute(order);
    }

    private void doWechatPay(final View view){
        order=new PayOrder();
        order.setBusiness("buy");
        order.setBizData("" + buyInfo.getId());
        order.setSummary(buyInfo.getModelsName());
        order.setSubscription(subscription);
        order.setAmount(amount);
        order.setPayMode(2);      //微信支付

        progressBox.show("提交订单...");
        Tasks.SubmitPayOrderTask task= new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
            @Override
            public void OnSubmitComplete(Map<String, Object> data) {
                progressBox.dismiss();
                int ret=(Integer)data.get("Result");
                if (ret==0) {
                    order.setOrderNo((String) data.get("OrderNo"));    //下单成功，返回订单号
                    // Set before WeChat opens so that the next onResume checks this order.
                    waitingForPay=1;
                    // wxpayLayout is a WechatPayButton in the layout.
                    WechatPayButton wpView = (WechatPayButton) view;
                    wpView.setWechatPayListener(new WechatPayButton.WechatPayListener() {
                        @Override
                        public void onGetPrepayIdComplete(String prepayId) {
                            // The prepay id is stored as the trade number and pushed to the server
                            // together with the order.
                            order.setTradeNo(prepayId);
                            DataClient.getInstance().updatePayOrder(order);
                        }
                    });
                    bridelio.framework.tencent.wechat.OrderInfo ordInfo = new bridelio.framework.tencent.wechat.OrderInfo();
                    ordInfo.setOrderNo(order.getOrderNo());
                    ordInfo.setBody((order.getSubscription()==1)?"订金寻车":"查看寻车报价联系方式");
                    ordInfo.setSummary(order.getSummary());
                    // WeChat takes the amount in fen.
                    ordInfo.setAmount((int)Math.round(order.getAmount()*100));
                    wpView.doPay(ordInfo, BuyInfoPayActivity.this);
                }else{
                    MessageBox.prompt(BuyInfoPayActivity.this,"提交订单失败，请稍后重试。");
                }
            }
        });
        task.execute(order);
    }
}
