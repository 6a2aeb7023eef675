/*
 * Shows the current user's balance and offers a charge screen, a refresh and a pay-password setup.
 * The balance is fetched by a background task on create, on refresh from the popup menu, and again
 * after a successful charge. A balance of 0.01 or less sets a flag, and the prompt it triggers is
 * shown after the next successful charge. Leaving through the back icon returns the latest balance
 * to the caller once it has loaded.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.User;

import bridelio.framework.controls.MessageBox;

public class MyAccountActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the charge screen's result.
     */
    private static final int REQUEST_CHARGE = 1;

    private TextView balanceText;
    private ProgressBar progressBar;
    /**
     * Null until a fetch succeeds; a failed refresh keeps the previous value.
     */
    private User user;
    /**
     * Set by a fetch whose balance is 0.01 or less, and cleared only after the prompt has been
     * shown.
     */
    private boolean promptSetPayPasswd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no user loaded, no result is set and the caller receives the default
                // cancelled result.
                if (user != null) {
                    Intent intent = new Intent();
                    // Hands the caller the balance so it can update its display without fetching
                    // again.
                    intent.putExtra("balance", user.getBalance());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        final ImageView actionImage = (ImageView) findViewById(R.id.actionImage);
        actionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(MyAccountActivity.this, actionImage);
                menu.getMenuInflater().inflate(R.menu.activity_myaccount_action, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()) {
                            case R.id.action_refresh:
                                doRefresh();
                                break;
                            case R.id.action_set_paypasswd:
                                Intent intent = new Intent();
                                intent.setClass(MyAccountActivity.this, SetPayPasswdActivity.class);
                                startActivity(intent);
                                break;
                        }
                        return false;
                    }
                });
                menu.show();
            }
        });

        balanceText = (TextView) findViewById(R.id.balanceText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        View chargeLayout = findViewById(R.id.chargeLayout);
        chargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MyAccountActivity.this, ChargePayActivity.class);
                startActivityForResult(intent, REQUEST_CHARGE);
            }
        });

        getBalance();
    }

    private void getBalance() {
        Tasks.GetUserInfoTask task = new Tasks.GetUserInfoTask(new Tasks.OnGetUserInfoListener() {
            @Override
            public void onGetUserInfoComplete(User result) {
                // Hidden on success and on failure alike; a refresh does not show it again.
                progressBar.setVisibility(View.GONE);
                if (result != null) {
                    user = result;
                    // For example, a balance of 0.0 or 0.01 marks the prompt, while 0.02 does not.
                    if (user.getBalance() <= 0.01) {
                        promptSetPayPasswd = true;
                    }
                    // A balance of 12.5, for instance, is shown as "￥12.50元".
                    balanceText.setText(String.format("￥%.2f元", user.getBalance()));
                } else {
                    MessageBox.prompt(MyAccountActivity.this, "读取数据失败，请刷新。");
                }
            }
        });
        task.execute(0);
    }

    private void doRefresh() {
        getBalance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHARGE && Activity.RESULT_OK == resultCode) {
            // The reload runs asynchronously, so the flag checked next still reflects the balance
            // from before the charge, and the prompt appears only after the first charge made from
            // a near-zero balance.
            getBalance();
            if (promptSetPayPasswd) {
                MessageBox.prompt(this, "请设置余额支付密码。");
                promptSetPayPasswd = false;
            }
        }
    }
}
