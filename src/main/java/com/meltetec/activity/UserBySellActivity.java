/*
 * Shows the contact details of the user behind a sell record and offers a call action and an
 * assure-pay action for that record. onCreate reads the SellInfo from the "sellinfo" extra, shows
 * a progress box and starts LoadUserInfoTask. The task looks up the user by the sell's id off the
 * main thread and passes the result to handleResult on the UI thread. handleResult closes the
 * progress box, then either fills the name, company and mobile fields and wires both actions, or
 * prompts and finishes when the lookup returned null.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.User;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

public class UserBySellActivity extends Activity {

    /**
     * Request code sent when opening the assure-pay screen for the current sell record.
     */
    private static final int REQUEST_SELL_ASSURE_PAY = 1;

    /**
     * Created in onCreate and dismissed both when the result arrives and in onDestroy.
     */
    private ProgressBox progressBox;
    private User user;
    private SellInfo sellInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_by_sell);

        ImageView backImage = (ImageView)findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                finish();
            }
        });

        // The caller must put a SellInfo under "sellinfo"; an intent with no extras makes
        // getExtras() return null and this line throws.
        sellInfo = (SellInfo)getIntent().getExtras().get("sellinfo");

        progressBox = new ProgressBox(this);
        progressBox.show("读取数据...");

        // The task holds this activity and reports back through handleResult.
        LoadUserInfoTask task = new LoadUserInfoTask(this);
        task.execute(sellInfo);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    private void handleResult(final User user) {
        progressBox.dismiss();

        // A null user means the lookup failed; the prompt's button closes this screen.
        if(user != null) {
            this.user = user;

            TextView realnameText = (TextView)findViewById(R.id.realnameText);
            realnameText.setText(user.getRealname());

            TextView companyText = (TextView)findViewById(R.id.companyText);
            companyText.setText(user.getCompany());

            TextView mobileText = (TextView)findViewById(R.id.mobileText);
            mobileText.setText(user.getMobile());

            View callLayout = findViewById(R.id.callLayout);
            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_CALL dials the number directly instead of opening the dialer, which
                    // Android allows only with the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.getMobile()));
                    startActivity(intent);
                }
            });

            View assureLayout = findViewById(R.id.assureLayout);
            assureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(UserBySellActivity.this, SellAssurePayActivity.class);
                    // Forwards the same sell record, so the pay screen acts on the sell shown
                    // here.
                    intent.putExtra("sellinfo", sellInfo);
                    startActivityForResult(intent, REQUEST_SELL_ASSURE_PAY);
                }
            });

        } else {
            MessageBox.prompt(this, "数据读取失败，请稍后重试。", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
    }

    private class LoadUserInfoTask extends AsyncTask<SellInfo, Integer, User> {

        private UserBySellActivity activity;

        public LoadUserInfoTask(UserBySellActivity activity) {
            this.activity = activity;
        }

        @Override
        protected User doInBackground(SellInfo... p) {
            // Runs on a worker thread and uses only the first argument, querying by the sell's id.
            return DataClient.getInstance().getUserBySell(p[0].getId());
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(User u) {
            activity.handleResult(u);
        }
    }
}
