/*
 * Pays an order from the logged-in user's account balance. On creation it reads the PayOrder
 * passed as extra "payorder", shows its summary and amount, and fetches the user's details in the
 * background; until they arrive, taps on the pay area are ignored. A tap then checks the balance
 * and password locally, hashes the password with MD5 and submits the order on a background task,
 * whose result map handleResult turns into a prompt. On success the activity finishes with
 * RESULT_OK so the caller can treat the order as paid.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.User;

import java.util.HashMap;
import java.util.Map;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.utils.MD5Util;
import bridelio.framework.utils.StringUtil;

public class BalancePayActivity extends Activity {
    private PayOrder payOrder;
    /**
     * Null until the user-info task succeeds; doPay uses it as the signal that the balance is
     * known.
     */
    private User user;
    private TextView balanceText;
    private EditText passwdEdit;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_pay);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();  //返回
            }
        });

        payOrder = (PayOrder) this.getIntent().getExtras().get("payorder");

        TextView summaryText = (TextView) findViewById(R.id.summaryText);
        summaryText.setText(payOrder.getSummary());
        TextView amountText = (TextView) findViewById(R.id.amountText);
        // Amounts are shown with two decimals, e.g. 12.5 becomes ￥12.50元.
        amountText.setText(String.format("￥%.2f元",payOrder.getAmount()));
        balanceText = (TextView) findViewById(R.id.balanceText);
        passwdEdit = (EditText) findViewById(R.id.passwdEdit);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        View payLayout = findViewById(R.id.payLayout);
        payLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                doPay();
            }
        });
        Tasks.GetUserInfoTask task = new Tasks.GetUserInfoTask(new Tasks.OnGetUserInfoListener() {
            @Override
            public void onGetUserInfoComplete(User result) {
                if(result != null) {
                    user = result;
                    progressBar.setVisibility(View.GONE);
                    balanceText.setText(String.format("￥%.2f元",user.getBalance()));
                } else {
                    // Without a user the page cannot check the balance, so closing the prompt
                    // finishes the activity.
                    MessageBox.prompt(BalancePayActivity.this, "读取数据失败，请重试。", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
            }
        });
        task.execute(0);
    }

    private void doPay() {
        if(user == null)
            return;  // 余额尚未读取
        // Local pre-check: a balance of 10.00 against an amount of 12.50 stops here without
        // contacting the server; the server may still answer with code 3.
        if(user.getBalance() < payOrder.getAmount()) {
            MessageBox.prompt(this,"余额不足，请充值后支付或选择其它支付方式。");
        } else {
            String payPasswd = passwdEdit.getText().toString();
            if(StringUtil.isEmptyOrNull(payPasswd)) {
                MessageBox.prompt(this,"请输入支付密码。");
            } else {
                TaskData tdata = new TaskData();
                tdata.payOrder = payOrder;
                // Only the MD5 digest of the password is passed to the submit task, not the typed
                // text.
                tdata.passwd = MD5Util.getMD5String(payPasswd);
                SubmitPayOrderTask task = new SubmitPayOrderTask(this);
                task.execute(tdata);
            }
        }
    }

    private void handleResult(Map<String,Object> result) {
        // Result codes: 0 paid, 2 wrong password, 3 insufficient balance; anything else, including
        // the -1 produced when the request throws, gets the generic failure prompt.
        int ret = (Integer)result.get("Result");
        if(ret == 0) {
            String s = (String) result.get("OrderNo");
            MessageBox.prompt(this, "支付成功。", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // RESULT_OK is set only after the user dismisses the success prompt.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else if(ret == 2) {
            MessageBox.prompt(this,"支付密码错误。");
        } else if(ret == 3) {
            MessageBox.prompt(this,"余额不足。");
        } else {
            MessageBox.prompt(this,"提交订单失败，请稍后重试。");
        }
    }

    /**
     * Holds the order and hashed password together because the task takes a single parameter type.
     */
    private class TaskData {
        private PayOrder payOrder;
        private String passwd;
    }

    private class SubmitPayOrderTask extends AsyncTask<TaskData, Integer, Map<String,Object>> {
        private BalancePayActivity activity;

        public SubmitPayOrderTask(BalancePayActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Map<String, Object> doInBackground(TaskData... params) {
            Map<String,Object> map;
            try {
                TaskData tdata = params[0];
                map = DataClient.getInstance().submitPayOrder(tdata.payOrder, tdata.passwd);
            } catch(Exception ex) {
                ex.printStackTrace();
                map = new HashMap<>();
                map.put("Result", -1);
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map<String,Object> result) {
            activity.handleResult(result);
        }
    }
}
