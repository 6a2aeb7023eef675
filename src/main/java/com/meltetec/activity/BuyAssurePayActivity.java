/*
 * Collects an amount for an escrow payment against a buy offer and pays it by balance, WeChat or
 * Alipay. Each option validates the amount, builds a fresh PayOrder with business "buy_assure",
 * the offer id as biz data and a pay mode of 1 (balance), 2 (WeChat) or 3 (Alipay). It then either
 * hands the order to BalancePayActivity or submits it to the server for an order number before
 * launching the payment SDK through the clicked view. Success in any mode finishes this activity
 * with RESULT_OK. WeChat payments are confirmed by querying the order status in onResume, driven
 * by the waitingForPay flag, which is saved together with the order across instance-state
 * restores.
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
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;
import com.meltetec.domain.PayOrder;

import java.util.Map;

import bridelio.framework.alipay.AliPayButton;
import bridelio.framework.alipay.AlipayResult;
import bridelio.framework.alipay.OrderInfo;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.tencent.wechat.WechatPayButton;
import bridelio.framework.utils.StringUtil;

public class BuyAssurePayActivity extends Activity {
    private final static int REQUEST_BALANCE_PAY = 1;
    private BuyInfo buyInfo;
    private BuyOffer buyOffer;
    private EditText amountEdit;
    /**
     * The order built by the most recent pay attempt; each attempt replaces it, and the callbacks
     * and onResume read this field, so they act on the latest one.
     */
    private PayOrder order;
    private ProgressBox progressBox;
    /**
     * 1 after a WeChat order has been created and the payment SDK launched, 0 otherwise; onResume
     * checks the order status while it is 1.
     */
    private int waitingForPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_assure_pay);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();  //返回
            }
        });

        buyInfo = (BuyInfo) this.getIntent().getExtras().get("buyinfo");
        buyOffer = (BuyOffer) this.getIntent().getExtras().get("buyoffer");
        TextView modelsText = (TextView) findViewById(R.id.modelsText);
        TextView vehicleText = (TextView) findViewById(R.id.vehicleText);
        amountEdit = (EditText) findViewById(R.id.amountEdit);
        modelsText.setText(buyInfo.getBrandName() + "  " + buyInfo.getModelsName());
        vehicleText.setText(buyInfo.getVehicleName());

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
        progressBox.dismiss(); //确保异常情况下也会取消ProgressBox
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // Keeping the order and flag means a recreated activity, for example after the process is
        // killed while the payment app is in front, can still query the right order when the user
        // returns.
        instanceState.putSerializable("PayOrder", order);
        instanceState.putInt("WaitingForPay", waitingForPay);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        // Runs after onStart and before onResume, so the restored flag is in place when onResume
        // decides whether to query.
        order = (PayOrder)instanceState.getSerializable("PayOrder");
        waitingForPay = instanceState.getInt("WaitingForPay");
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(waitingForPay == 1) {
            progressBox.show("检查支付结果...");
            // Cleared before the query starts so later resumes do not query the same order again.
            waitingForPay = 0;
            Tasks.GetPayOrderStatusTask task = new Tasks.GetPayOrderStatusTask(new Tasks.OnGetPayOrderStatusListener() {
                @Override
                public void OnGetPayOrderStatusComplete(Map<String, Object> result) {
                    progressBox.dismiss();
                    if (result != null && ((Integer) result.get("Result")) == 0) {
                        // PayStatus 1 means paid; any other status leaves the user on this page,
                        // and only a WeChat order whose TradeStatus is "-1" gets a failure prompt,
                        // while others stay silent as still pending.
                        if (((Integer) result.get("PayStatus")) == 1) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            if (order.getPayMode() == 2 && "-1".equals((String) result.get("TradeStatus"))) {
                                MessageBox.prompt(BuyAssurePayActivity.this, "支付失败。");
                            }
                        }
                    } else {
                        MessageBox.prompt(BuyAssurePayActivity.this, "查询订单支付状态失败。");
                    }
                }
            });
            // The order number was stored when the submit completed, so the query targets the
            // order just paid.
            task.execute(order.getOrderNo());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful balance payment is passed on; a cancelled or failed BalancePayActivity
        // leaves the user here to retry or choose another method.
        if(requestCode == REQUEST_BALANCE_PAY && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean isParameterValid() {
        boolean valid = false;
        // Rejects empty text, a lone "." and anything that parses to zero, e.g. "0.00"; "0.5"
        // passes. All rejected cases show the same prompt.
        if(StringUtil.isEmptyOrNull(amountEdit.getText().toString()) || ".".equals(amountEdit.getText().toString()))
            MessageBox.prompt(this,"请输入转入金额。");
        else if(Float.parseFloat(amountEdit.getText().toString()) == 0)
            MessageBox.prompt(this,"请输入转入金额。");
        else
            valid = true;
        return valid;
    }

    private void doBalancePay() {
        if(isParameterValid()) {
            double amount = Double.parseDouble(amountEdit.getText().toString());
            order = new PayOrder();
            order.setBusiness("buy_assure");
            order.setBizData(buyOffer.getId()+"");
            order.setSummary("担保交易, " + buyInfo.getVehicleName());
            order.setAmount(amount);
            order.setPayMode(1);

            // No order number is requested here; BalancePayActivity submits the order itself and
            // reports back through onActivityResult with REQUEST_BALANCE_PAY.
            Intent intent = new Intent();
            intent.setClass(this, BalancePayActivity.class);
            intent.putExtra("payorder", order);
            startActivityForResult(intent, REQUEST_BALANCE_PAY);
        }
    }

    private void doAlipay(final View view) {
        if(isParameterValid()) {
            double amount = Double.parseDouble(amountEdit.getText().toString());
            order = new PayOrder();
            order.setBusiness("buy_assure");
            order.setBizData(buyOffer.getId()+"");
            order.setSummary("担保交易, " + buyInfo.getVehicleName());
            order.setAmount(amount);
            order.setPayMode(3);
            progressBox.show("提交订单...");
            // The order is submitted first so the server assigns the order number that Alipay is
            // then given.
            Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
                @Override
                public void OnSubmitComplete(Map<String, Object> result) {
                    progressBox.dismiss();
                    int ret = (Integer) result.get("Result");
                    if (ret == 0) {
                        order.setOrderNo((String) result.get("OrderNo"));

                        // The clicked view itself is the Alipay button, so the payment listener
                        // and doPay go through it.
                        AliPayButton apView = (AliPayButton) view;
                        apView.setAliPayListener(new AliPayButton.AliPayListener() {
                            @Override
                            public void onPayComplete(AlipayResult result) {
                                Tasks.UpdatePayOrderStatusTask task = new Tasks.UpdatePayOrderStatusTask(null);
                                // The SDK result status is reported to the server with an empty
                                // trade number; a null listener means its outcome is not awaited.
                                task.execute(order.getOrderNo(), "", result.getResultStatus());

                                String resultInfo = result.getResult();
                                String resultStatus = result.getResultStatus();
                                // "9000" is shown as success and "8000" as still being confirmed;
                                // every other status is treated as failure.
                                if (TextUtils.equals(resultStatus, "9000")) {
                                    MessageBox.prompt(BuyAssurePayActivity.this, "支付成功",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            });
                                } else if (TextUtils.equals(resultStatus, "8000")) {
                                    MessageBox.prompt(BuyAssurePayActivity.this, "支付结果确认中");
                                } else {
                                    MessageBox.prompt(BuyAssurePayActivity.this, "支付失败");
                                }
                            }
                        });

                        OrderInfo ordInfo = new OrderInfo();
                        ordInfo.setOrderNo(order.getOrderNo());
                        ordInfo.setBody("担保交易");
                        ordInfo.setSummary(order.getSummary());
                        // Alipay takes the amount in yuan as a float, e.g. 12.5.
                        ordInfo.setAmount((float) order.getAmount());
                        apView.doPay(ordInfo, BuyAssurePayActivity.this);
                    } else {
                        // Any non-zero Result leaves the user on the page with no SDK launched.
                        MessageBox.prompt(BuyAssurePayActivity.this, "提交订单失败，请稍后重试。");
                    }
                }
            });
            task.execute(order);
        }
    }

    private void doWechatPay(final View view) {
        if(isParameterValid()) {
            double amount = Double.parseDouble(amountEdit.getText().toString());
            order = new PayOrder();
            order.setBusiness("buy_assure");
            order.setBizData(buyOffer.getId()+"");
            order.setSummary("担保交易, " + buyInfo.getVehicleName());
            order.setAmount(amount);
            order.setPayMode(2);
            progressBox.show("提交订单...");
            Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
                @Override
                public void OnSubmitComplete(Map<String, Object> result) {
                    progressBox.dismiss();
                    int ret = (Integer) result.get("Result");
                    if (ret == 0) {
                        order.setOrderNo((String) result.get("OrderNo"));
                        // Set before the SDK call so that returning to this activity from the
                        // WeChat app triggers the status check in onResume.
                        waitingForPay = 1;

                        WechatPayButton wpView = (WechatPayButton) view;
                        wpView.setWechatPayListener(new WechatPayButton.WechatPayListener() {
                            @Override
                            public void onGetPrepayIdComplete(String prepayId) {
                                // The prepay id from WeChat is stored as the order's trade number
                                // and sent to the server straight from the callback.
                                order.setTradeNo(prepayId);
                                DataClient.getInstance().updatePayOrder(order);
                            }
                        });
                        bridelio.framework.tencent.wechat.OrderInfo ordInfo = new bridelio.framework.tencent.wechat.OrderInfo();
                        ordInfo.setOrderNo(order.getOrderNo());
                        ordInfo.setBody("担保交易");
                        ordInfo.setSummary(order.getSummary());
                        // WeChat takes the amount in whole cents: 12.5 yuan becomes
                        // Math.round(1250.0) = 1250.
                        ordInfo.setAmount((int) Math.round(order.getAmount() * 100));
                        wpView.doPay(ordInfo, BuyAssurePayActivity.this);
                    } else {
                        MessageBox.prompt(BuyAssurePayActivity.this, "提交订单失败，请稍后重试。");
                    }
                }
            });
            task.execute(order);
        }
    }
}
