/*
 * Resets a password in two steps: requesting a verification code for a mobile number, then
 * submitting that code with a new password. Each button validates its fields first, and on the
 * first problem shows a toast and focuses the field at fault. The code request runs in
 * Tasks.GetValidCodeTask and reports to handleGetValidCode. The reset runs in ResetTask and
 * reports to handleReset on the UI thread. On success the activity finishes with RESULT_OK.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.R;

import java.util.Map;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.MD5Util;

public class ForgetPasswdActivity extends Activity {

    private EditText mobileEdit;
    private EditText validCodeEdit;
    private EditText passwdEdit;
    private EditText confirmPwdEdit;
    private TextView getValidCodeText;
    private ProgressBox progressBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passwd);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mobileEdit = (EditText)findViewById(R.id.mobileEdit);
        validCodeEdit = (EditText)findViewById(R.id.validCodeEdit);
        passwdEdit = (EditText)findViewById(R.id.passwdEdit);
        confirmPwdEdit = (EditText)findViewById(R.id.confirmPwdEdit);

        getValidCodeText = (TextView)findViewById(R.id.getValidCodeText);
        getValidCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString();
                // Only emptiness and an exact length of 11 characters are checked; the characters
                // themselves are not, so any 11 characters reach the task.
                if("".equals(mobile)){
                    Toast.makeText(ForgetPasswdActivity.this,"请输入手机号。",Toast.LENGTH_LONG).show();
                    mobileEdit.requestFocus();
                } else if(mobile.length() != 11){
                    Toast.makeText(ForgetPasswdActivity.this,"不是有效的手机号。",Toast.LENGTH_LONG).show();
                    mobileEdit.requestFocus();
                } else {
                    Tasks.GetValidCodeTask task = new Tasks.GetValidCodeTask(new Tasks.OnGetValidCodeListener() {
                        @Override
                        public void onGetValidCodeComplete(Map<String, Object> map) {
                            handleGetValidCode(map);
                        }
                    });
                    task.execute(mobile,"resetpwd");
                    // The link is disabled while the request runs, so repeated taps do not start
                    // several requests. handleGetValidCode enables it again whatever the outcome.
                    getValidCodeText.setEnabled(false);
                }
            }
        });

        LinearLayout resetLayout = (LinearLayout)findViewById(R.id.resetLayout);
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in field order and stop at the first failure: mobile, code, password,
                // password length, confirmation, then whether the two passwords match.
                String mobile = mobileEdit.getText().toString();
                if("".equals(mobile)){
                    Toast.makeText(ForgetPasswdActivity.this,"请输入手机号。",Toast.LENGTH_LONG).show();
                    mobileEdit.requestFocus();
                    return;
                }
                String validCode = validCodeEdit.getText().toString();
                if("".equals(validCode)){
                    Toast.makeText(ForgetPasswdActivity.this,"请输入手机验证码。",Toast.LENGTH_LONG).show();
                    validCodeEdit.requestFocus();
                    return;
                }

                String passwd = passwdEdit.getText().toString();
                String confirmPwd = confirmPwdEdit.getText().toString();
                if("".equals(passwd) ){
                    Toast.makeText(ForgetPasswdActivity.this,"请输入密码。",Toast.LENGTH_LONG).show();
                    passwdEdit.requestFocus();
                } else if(passwd.length() < 6){
                    Toast.makeText(ForgetPasswdActivity.this,"密码至少6位字母或数字。",Toast.LENGTH_LONG).show();
                    passwdEdit.requestFocus();
                } else if("".equals(confirmPwd)){
                    Toast.makeText(ForgetPasswdActivity.this,"请输入重复密码。",Toast.LENGTH_LONG).show();
                    confirmPwdEdit.requestFocus();
                } else if(!passwd.equals(confirmPwd)){
                    Toast.makeText(ForgetPasswdActivity.this,"重复密码不正确。",Toast.LENGTH_LONG).show();
                    confirmPwdEdit.requestFocus();
                } else {
                    // Stays visible until handleReset dismisses it.
                    progressBox.show("提交数据...");
                    SubmitData submitData = new SubmitData();
                    submitData.mobile = mobile;
                    // The password is sent through MD5Util.getMD5String rather than as typed; the
                    // confirmation copy is only compared locally.
                    submitData.passwd = MD5Util.getMD5String(passwd);
                    submitData.validCode = validCode;
                    ResetTask task = new ResetTask(ForgetPasswdActivity.this);
                    task.execute(submitData);

                }
            }
        });

        // Created after the listeners are attached, which works because neither listener can run
        // until onCreate has returned.
        progressBox = new ProgressBox(this);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    private void handleGetValidCode(Map<String,Object> result){
        // Re-enabled first, so the user can ask again after any outcome, including status values
        // not handled below.
        getValidCodeText.setEnabled(true);
        // "Result" carries the status: 0 means the code was sent, 1 means the number does not
        // exist, 2 means sending failed. Any other value shows nothing.
        int ret = (Integer)result.get("Result");
        if( ret == 0){
            MessageBox.prompt(this,"验证码已发送。");
        } else if( ret == 1){
            MessageBox.prompt(this,"手机号不存在。");
        } else if( ret == 2){
            MessageBox.prompt(this,"发送失败，请稍后重试或联系客服。");
        }
    }

    private void handleReset(Integer result){
        progressBox.dismiss();
        // The screen closes only on success, and only after the user dismisses the prompt.
        if(result == 0){
            MessageBox.prompt(this, "重置密码成功。", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        } else if(result == 1){
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("手机号不存在。")
                    .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();
        } else if(result == 3){
            MessageBox.prompt(this, "手机验证码不正确。");
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("出现错误，请稍后重试。")
                    .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();
        }
    }

    /**
     * Carries the three values from the click handler into ResetTask as a single parameter.
     */
    private class SubmitData {
        private String mobile;
        private String passwd;
        private String validCode;
    }

    private class ResetTask extends AsyncTask<SubmitData, Integer, Integer> {

        private ForgetPasswdActivity activity;

        public ResetTask(ForgetPasswdActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(SubmitData... params) {
            Integer result;
            try {
                SubmitData submitData = params[0];
                result = DataClient.getInstance().resetPasswd(submitData.mobile, submitData.passwd, submitData.validCode);
            } catch (Exception ex) {
                // -1 stands for any exception, which handleReset shows as the generic error.
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            activity.handleReset(result);
        }
    }
}
