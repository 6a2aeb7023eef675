/*
 * Lets the user replace the account's phone number by first asking for a verification code for the
 * typed number and then submitting the login password, new number and code together. Tapping the
 * code link checks the number locally and starts Tasks.GetValidCodeTask, whose listener calls
 * handleGetValidCode when it finishes. Tapping the OK area runs changeMobile, which checks the
 * three fields, hashes the password with MD5 and passes a TaskData to ChangeMobileTask. That task
 * calls DataClient.changeMobile on a background thread and hands the integer result to
 * handleResult, which chooses the prompt to show.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.R;

import java.util.Map;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.utils.MD5Util;
import bridelio.framework.utils.StringUtil;

/**
 * 更换手机号
 */
public class ChangeMobileActivity extends Activity {

    /**
     * The input views are looked up once in onCreate and later read by the click handlers and
     * changeMobile.
     */
    private EditText passwdEdit;
    private EditText mobileEdit;
    private EditText validCodeEdit;
    private TextView getValidCodeText;


    /***
     * 重载方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);

        //返回图标
        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        // The back icon closes the screen without submitting anything.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        passwdEdit = (EditText) findViewById(R.id.passwdEdit);
        mobileEdit = (EditText) findViewById(R.id.mobileEdit);
        validCodeEdit = (EditText) findViewById(R.id.validCodeEdit);

        //获取验证码
        getValidCodeText = (TextView) findViewById(R.id.getValidCodeText);
        getValidCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString();
                // Only emptiness and a length of exactly 11 characters are checked here, not
                // whether the characters are digits; for example, a 10-character entry shows the
                // invalid-number toast and keeps focus on the field.
                if ("".equals(mobile)) {
                    Toast.makeText(ChangeMobileActivity.this, "请输入手机号。", Toast.LENGTH_LONG).show();
                    mobileEdit.requestFocus();
                } else if (mobile.length() != 11) {
                    Toast.makeText(ChangeMobileActivity.this, "不是有效的手机号。", Toast.LENGTH_LONG).show();
                    mobileEdit.requestFocus();
                } else {
                    Tasks.GetValidCodeTask task = new Tasks.GetValidCodeTask(new Tasks.OnGetValidCodeListener() {
                        @Override
                        public void onGetValidCodeComplete(Map<String, Object> result) {
                            handleGetValidCode(result);
                        }
                    });
                    // The second argument tags the request as being for a number change. The link
                    // is disabled right after the task starts, so repeated taps cannot start more
                    // requests until handleGetValidCode enables it again.
                    task.execute(mobile, "changemobile");
                    getValidCodeText.setEnabled(false);
                }
            }
        });

        View okLayout = findViewById(R.id.okLayout);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMobile();
            }
        });
    }

    /**
     * 数据校验并提交修改
     */
    private void changeMobile() {
        // Fields are checked in order: password, number, then code. The first empty one stops
        // submission with a prompt. Unlike the code link, no length check is applied to the number
        // here.
        String passwd = passwdEdit.getText().toString();
        if (StringUtil.isEmptyOrNull(passwd)) {
            MessageBox.prompt(this, "请输入登录密码。");
            return;
        }

        String mobile = mobileEdit.getText().toString();
        if (StringUtil.isEmptyOrNull(mobile)) {
            MessageBox.prompt(this, "请输入手机号。");
            return;
        }

        String validCode = validCodeEdit.getText().toString();
        if (StringUtil.isEmptyOrNull(validCode)) {
            MessageBox.prompt(this, "请输入验证码。");
            return;
        }

        TaskData tdata = new TaskData();
        // The typed password is not put into TaskData; only its MD5 digest is.
        tdata.passwd = MD5Util.getMD5String(passwd);
        tdata.mobile = mobile;
        tdata.validCode = validCode;
        ChangeMobileTask task = new ChangeMobileTask();
        task.execute(tdata);
    }


    /**
     * 请求验证码返回的页面控制
     */
    private void handleGetValidCode(Map<String, Object> result) {
        // The link is enabled again before the result is read, so it works again whatever the
        // outcome. Result values other than 0, 1 or 2 show no prompt.
        getValidCodeText.setEnabled(true);
        int ret = (Integer) result.get("Result");
        if (ret == 0) {
            MessageBox.prompt(this, "验证码已发送。");
        } else if (ret == 1) {
            MessageBox.prompt(this, "手机号已注册。");
        } else if (ret == 2) {
            MessageBox.prompt(this, "发送失败，请稍后重试或联系客服。");
        }
    }

    /**
     * 提交修改处理结果
     */
    private void handleResult(int result) {
        // 0 opens a success dialog whose button closes the screen. 1 or 2 asks the user to log in
        // again, 3 reports a wrong password and 5 a wrong code. Any other value, including the -1
        // set on an exception, gets the generic error prompt.
        if (result == 0) {
            MessageBox.prompt(this, "设置成功。", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (result == 1 || result == 2) {
            MessageBox.prompt(this, "数据错误，请重新登录后设置。");
        } else if (result == 3) {
            MessageBox.prompt(this, "登录密码不正确。");
        } else if (result == 5) {
            MessageBox.prompt(this, "验证码不正确。");
        } else {
            MessageBox.prompt(this, "发生错误，请稍后重试。");
        }
    }

    /**
     * 异步任务修改手机号码
     */
    private class ChangeMobileTask extends AsyncTask<TaskData, Integer, Integer> {
        @Override
        protected Integer doInBackground(TaskData... args) {
            Integer result;
            // Any exception from the call is printed and turned into -1, which handleResult treats
            // as a generic error.
            try {
                TaskData tdata = args[0];
                result = DataClient.getInstance().changeMobile(tdata.passwd, tdata.mobile, tdata.validCode);
            } catch (Exception ex) {
                ex.printStackTrace();
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so it can show dialogs directly.
            handleResult(result);
        }
    }

    /**
     * Bundles the three values into one argument, because the task takes a single parameter type.
     */
    private class TaskData {
        private String passwd;
        private String mobile;
        private String validCode;
    }
}
