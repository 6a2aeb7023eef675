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

    private static final int REQUEST_CHARGE = 1;

    private TextView balanceText;
    private ProgressBar progressBar;
    private User user;
    private boolean promptSetPayPasswd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The balance is returned only after a successful load. Otherwise the screen
                // closes with the default result.
                if (user != null) {
                    Intent intent = new Intent();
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
                        // Returning false reports the click as not consumed.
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
                // The progress bar is hidden after both success and failure, and nothing here
                // shows it again on refresh.
                progressBar.setVisibility(View.GONE);
                if (result != null) {
                    user = result;
                    // The flag is set for any balance of 0.01 or less, for example 0.00 or 0.01
                    // but not 0.02. It is cleared once the prompt has been shown.
                    if (user.getBalance() <= 0.01) {
                        promptSetPayPasswd = true;
                    }
                    // For example, a balance of 12.5 is shown as "￥12.50元".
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
        // getBalance runs asynchronously. The prompt check therefore uses the flag from the
        // previous load, not from the balance after this charge, and the prompt shows once.
        if (requestCode == REQUEST_CHARGE && Activity.RESULT_OK == resultCode) {
            getBalance();
            if (promptSetPayPasswd) {
                MessageBox.prompt(this, "请设置余额支付密码。");
                promptSetPayPasswd = false;
            }
        }
    }
}
