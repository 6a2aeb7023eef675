/*
 * Lets the user change the login password by entering the current password and the new one twice.
 * Tapping the OK area runs changePasswd, which checks the fields in order, hashes both the current
 * and the new password with MD5 and passes them in a TaskData to ChangePasswdTask. The task calls
 * DataClient.changePasswd on a background thread and hands the integer result to handleResult on
 * the main thread, which shows the matching prompt.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.meltetec.DataClient;
import com.meltetec.R;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.utils.MD5Util;
import bridelio.framework.utils.StringUtil;

/**
 * 修改密码
 */
public class ChangePasswdActivity extends Activity {

    /**
     * The input views are looked up once in onCreate and read by changePasswd on each submit.
     */
    private EditText passwdEdit;
    private EditText newPasswdEdit;
    private EditText repeatPasswdEdit;

    /**
     * 重载方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passwd);

        //返回图标
        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        passwdEdit = (EditText) findViewById(R.id.passwdEdit);
        newPasswdEdit = (EditText) findViewById(R.id.newPasswdEdit);
        repeatPasswdEdit = (EditText) findViewById(R.id.repeatPasswdEdit);

        //调用该方法进行校验和提交
        View okLayout = findViewById(R.id.okLayout);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePasswd();
            }
        });
    }

    /**
     * 数据校验并提交修改
     */
    private void changePasswd() {
        // Checks run in order: current password, new password, repeat. The first empty one stops
        // with its own prompt.
        String passwd = passwdEdit.getText().toString();
        if (StringUtil.isEmptyOrNull(passwd)) {
            MessageBox.prompt(this, "请输入登录密码。");
            return;
        }

        String newPasswd = newPasswdEdit.getText().toString();
        if (StringUtil.isEmptyOrNull(newPasswd)) {
            MessageBox.prompt(this, "请输入新密码。");
            return;
        }

        String repeatPasswd = repeatPasswdEdit.getText().toString();
        if (StringUtil.isEmptyOrNull(repeatPasswd)) {
            MessageBox.prompt(this, "请输入重复密码。");
            return;
        }
        // The comparison is exact and case-sensitive on the raw text. A mismatch stops before any
        // hashing or network call.
        if (!newPasswd.equals(repeatPasswd)) {
            MessageBox.prompt(this, "重复密码不正确。");
            return;
        }

        TaskData tdata = new TaskData();
        // Both passwords are sent only as MD5 digests, so the repeat field is needed only for the
        // local match check above.
        tdata.passwd = MD5Util.getMD5String(passwd);
        tdata.newPasswd = MD5Util.getMD5String(newPasswd);
        ChangePasswdTask task = new ChangePasswdTask();
        task.execute(tdata);
    }

    /**
     * 根据返回值执行相应的处理，弹出处理结果提示框
     */
    private void handleResult(int result) {
        // 0 shows a success dialog whose button closes the screen. 1 or 2 asks the user to log in
        // again and 3 reports a wrong current password. Every other value, including the -1 set on
        // an exception, gets the generic error prompt.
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
        } else {
            MessageBox.prompt(this, "发生错误，请稍后重试。");
        }
    }

    /**
     * 创建异步任务
     */
    private class ChangePasswdTask extends AsyncTask<TaskData, Integer, Integer> {
        @Override
        protected Integer doInBackground(TaskData... args) {
            Integer result;
            // Exceptions are printed and mapped to -1 so that onPostExecute always receives a
            // value for handleResult.
            try {
                TaskData tdata = args[0];
                result = DataClient.getInstance().changePasswd(tdata.passwd, tdata.newPasswd);
            } catch (Exception ex) {
                ex.printStackTrace();
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Called on the main thread after doInBackground, so the dialog can be shown from
            // here.
            handleResult(result);
        }
    }

    /**
     * Holds both digests as the single argument the task accepts.
     */
    private class TaskData {
        private String passwd;
        private String newPasswd;
    }
}
