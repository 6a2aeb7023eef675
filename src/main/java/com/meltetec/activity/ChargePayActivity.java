/*
 * Tops up the account with an amount the user types, paid through WeChat Pay or Alipay. Each pay
 * path checks the amount, builds a PayOrder, submits it with Tasks.SubmitPayOrderTask and, once
 * the server returns an order number, hands an order description to the clicked view's doPay, cast
 * to the matching pay button. Alipay reports its outcome to a callback here. The WeChat path
 * instead sets waitingForPay, so the next onResume queries the order status with
 * Tasks.GetPayOrderStatusTask. order and waitingForPay are saved with the instance state so that
 * check survives the activity being recreated while another app is in front. Every successful path
 * ends in handlePaySuccess, which returns RESULT_OK to the caller.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.PayOrder;

import java.util.Map;

import bridelio.framework.alipay.AliPayButton;
import bridelio.framework.alipay.AlipayResult;
import bridelio.framework.alipay.OrderInfo;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.tencent.wechat.WechatPayButton;
import bridelio.framework.utils.StringUtil;

public class ChargePayActivity extends Activity {

    /**
     * The order of the latest pay attempt, replaced by each tap. Submit callbacks, pay callbacks
     * and onResume read it.
     */
    private PayOrder order;
    /**
     * 1 means a WeChat payment was started and its status has not been checked yet; 0 otherwise.
     * Only doWechatPay sets it to 1, and onResume clears it.
     */
    private int waitingForPay;  //支付完成后是否检查支付结果

    private EditText amountEdit;
    private ProgressBox progressBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_pay);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        amountEdit = (EditText) findViewById(R.id.amountEdit);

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
        // One progress box is reused by every step and dismissed in onDestroy.
        progressBox = new ProgressBox(this);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // These keys must match the ones read in onRestoreInstanceState.
        instanceState.putSerializable("PayOrder", order);
        instanceState.putInt("WaitingForPay", waitingForPay);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        // The platform calls this before onResume, so a recreated activity still has the order
        // number and flag the status check needs.
        order = (PayOrder) instanceState.getSerializable("PayOrder");
        waitingForPay = instanceState.getInt("WaitingForPay");
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForPay == 1) {
            progressBox.show("检查支付结果...");
            // The flag is cleared before the query starts, so a later resume does not query the
            // same order again.
            waitingForPay = 0;
            Tasks.GetPayOrderStatusTask task = new Tasks.GetPayOrderStatusTask(new Tasks.OnGetPayOrderStatusListener() {
                @Override
                public void OnGetPayOrderStatusComplete(Map<String, Object> result) {
                    progressBox.dismiss();
                    // A null map or a nonzero Result shows the query-failed prompt. PayStatus 1
                    // counts as success. Otherwise a failure prompt appears only for a WeChat
                    // order, pay mode 2, whose TradeStatus is "-1"; any other status shows
                    // nothing.
                    if (result != null && (Integer) result.get("Result") == 0) {
                        if ((Integer) result.get("PayStatus") == 1) {
                            handlePaySuccess();
                        } else if (order.getPayMode() == 2 && "-1".equals(result.get("TradeStatus"))) {
                            MessageBox.prompt(ChargePayActivity.this, "支付失败。");
                        }
                    } else {
                        MessageBox.prompt(ChargePayActivity.this, "查询订单支付状态失败。");
                    }
                }
            });
            task.execute(order.getOrderNo());
        }
    }

    private boolean isParameterValid() {
        boolean isValid = false;
        // The do-while(false) lets each failed check break out early, leaving isValid false.
        do {
            // An empty entry or a lone "." is rejected before parsing, because Float.parseFloat
            // throws on both.
            if (StringUtil.isEmptyOrNull(amountEdit.getText().toString()) || ".".equals(amountEdit.getText().toString())) {
                MessageBox.prompt(this, "请输入转入金额。");
                break;
            }
            // Entries that parse to zero, such as "0.00", are rejected as if empty.
            if (Float.parseFloat(amountEdit.getText().toString()) == 0) {
                MessageBox.prompt(this, "请输入转入金额。");
                break;
            }
            isValid = true;
        } while (false);
        return isValid;
    }

    private void doAlipay(View view) {
        if (isParameterValid()) {
            double amount = Double.parseDouble(amountEdit.getText().toString());
            order = new PayOrder();
            order.setBusiness("charge");
            order.setBizData("");
            order.setSummary("转入");
            order.setAmount(amount);
            // Pay mode 3 marks this as the Alipay path; onResume only compares the mode against 2.
            order.setPayMode(3);

            progressBox.show("提交订单...");
            Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
                @Override
                public void OnSubmitComplete(Map<String, Object> result) {
                    progressBox.dismiss();
                    int ret = (Integer) result.get("Result");
                    if (ret == 0) {
                        order.setOrderNo((String) result.get("OrderNo"));
                        AliPayButton apView = (AliPayButton) view;
                        apView.setAliPayListener(new AliPayButton.AliPayListener() {
                            @Override
                            public void onPayComplete(AlipayResult payResult) {
                                // The raw result status is reported to the server with an empty
                                // trade number before the UI decides anything. The listener is
                                // null, so that call's outcome is ignored.
                                Tasks.UpdatePayOrderStatusTask task = new Tasks.UpdatePayOrderStatusTask(null);
                                task.execute(order.getOrderNo(), "", payResult.getResultStatus());
                                payResult.getResult();
                                String resultStatus = payResult.getResultStatus();
                                // 判断resultStatus 为“9000”则代表支付成功
                                if (TextUtils.equals(resultStatus, "9000")) {
                                    handlePaySuccess();
                                } else if (TextUtils.equals(resultStatus, "8000")) {
                                    MessageBox.prompt(ChargePayActivity.this, "支付结果确认中。");
                                } else {
                                    MessageBox.prompt(ChargePayActivity.this, "支付未完成。");
                                }
                            }
                        });
                        OrderInfo ordInfo = new OrderInfo();
                        ordInfo.setOrderNo(order.getOrderNo());
                        ordInfo.setBody("转入易买车账户");
                        ordInfo.setSummary(order.getSummary());
                        // The order amount is a double, but the Alipay order description takes a
                        // float.
                        ordInfo.setAmount((float) order.getAmount());
                        apView.doPay(ordInfo, ChargePayActivity.this);

                    } else {
                        MessageBox.prompt(ChargePayActivity.this, "提交订单失败，请稍后重试。");
                    }
                }
            });
            task.execute(order);
        }
    }

    private void doWechatPay(View view) {
        if (isParameterValid()) {
            double amount = Double.parseDouble(amountEdit.getText().toString());
            order = new PayOrder();
            order.setBusiness("charge");
            order.setBizData("");
            order.setSummary("转入");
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
                        // The flag is set before doPay, so returning from the WeChat app triggers
                        // the status check in onResume.
                        waitingForPay = 1;
                        WechatPayButton wpView = (WechatPayButton) view;
                        wpView.setWechatPayListener(new WechatPayButton.WechatPayListener() {
                            @Override
                            public void onGetPrepayIdComplete(String prepayId) {
                                // The prepay id is stored as the order's trade number and the
                                // order is pushed back to the server through DataClient.
                                order.setTradeNo(prepayId);
                                DataClient.getInstance().updatePayOrder(order);
                            }
                        });
                        bridelio.framework.tencent.wechat.OrderInfo ordInfo = new bridelio.framework.tencent.wechat.OrderInfo();
                        ordInfo.setOrderNo(order.getOrderNo());
                        ordInfo.setBody("转入易买车账户");
                        ordInfo.setSummary(order.getSummary());
                        // The amount is sent as an integer scaled by 100, rounded to absorb
                        // floating-point error; for example, 12.34 becomes 1234, and 0.1 * 100 =
                        // 10.000000000000002 rounds to 10.
                        ordInfo.setAmount((int) Math.round(order.getAmount() * 100));
                        wpView.doPay(ordInfo, ChargePayActivity.this);
                    } else {
                        MessageBox.prompt(ChargePayActivity.this, "提交订单失败，请稍后重试。");
                    }
                }
            });
            task.execute(order);
        }
    }

    /**
     * 测试状态，利用模拟支付测试流程
     */
    private void doMockupPay() {
        // Submits an order with pay mode 0 and treats a successful submission as a completed
        // payment, without opening any pay app.
        if (isParameterValid()) {
            double amount = Double.parseDouble(amountEdit.getText().toString());
            order = new PayOrder();
            order.setBusiness("charge");
            order.setBizData("");
            order.setSummary("转入");
            order.setAmount(amount);
            order.setPayMode(0);

            Tasks.SubmitPayOrderTask task = new Tasks.SubmitPayOrderTask(new Tasks.OnSubmitPayOrderListener() {
                @Override
                public void OnSubmitComplete(Map<String, Object> ret) {
                    progressBox.dismiss();
                    if ((Integer) ret.get("Result") == 0) {
                        handlePaySuccess();
                    } else {
                        MessageBox.prompt(ChargePayActivity.this, "提交订单失败，请稍后重试。");
                    }
                }
            });
            task.execute(order);
        }
    }

    private void handlePaySuccess() {
        // RESULT_OK is set only when the user dismisses the success dialog, just before the screen
        // closes.
        MessageBox.prompt(this, "转入成功。", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
