/*
 * Sets the user's payment password: the form takes the login password and the new pay password
 * twice, checks them locally, then sends MD5 hashes of the login and pay passwords through
 * SetPayPasswdTask. handleResult maps the task's integer result to a prompt, and only success
 * closes the screen.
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

public class SetPayPasswdActivity extends Activity {
	private EditText passwdEdit;
	private EditText payPasswdEdit;
	private EditText repeatPasswdEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_paypasswd);

		ImageView backImage = findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		passwdEdit = findViewById(R.id.passwdEdit);
		payPasswdEdit = findViewById(R.id.payPasswdEdit);
		repeatPasswdEdit = findViewById(R.id.repeatPasswdEdit);

		View okLayout = findViewById(R.id.okLayout);
		okLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPayPasswd();
			}
		});
	}

	private void setPayPasswd() {
		String str = passwdEdit.getText().toString();
		if (StringUtil.isEmptyOrNull(str)) {
			MessageBox.prompt(this, "请输入登录密码。");
			return;
		}

		// str is reused: from here on it holds the pay password that is compared and hashed below.
		str = payPasswdEdit.getText().toString();
		if (StringUtil.isEmptyOrNull(str)) {
			MessageBox.prompt(this, "请输入支付密码。");
			return;
		}

		String repeatPasswdStr = repeatPasswdEdit.getText().toString();
		if (StringUtil.isEmptyOrNull(repeatPasswdStr)) {
			MessageBox.prompt(this, "请输入重复密码。");
			return;
		}

		// Compared as exact strings, so any difference in spaces or letter case counts as a
		// mismatch.
		if (!str.equals(repeatPasswdStr)) {
			MessageBox.prompt(this, "重复密码不正确。");
			return;
		}

		TaskData tdata = new TaskData();
		tdata.passwd = MD5Util.getMD5String(passwdEdit.getText().toString());
		tdata.payPasswd = MD5Util.getMD5String(str);

		SetPayPasswdTask task = new SetPayPasswdTask(this);
		task.execute(tdata);
	}

	/**
	 * Runs on the UI thread; 0 finishes once the prompt is acknowledged, 3 reports a wrong login
	 * password, and any other code, including the task's -1, gets the generic error.
	 */
	private void handleResult(int result) {
		if (result == 0) {
			MessageBox.prompt(this, "设置成功。", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			return;
		}

		// 1 and 2: the login session data is no longer valid
		if (result == 1 || result == 2) {
			MessageBox.prompt(this, "数据错误，请重新登录后设置。");
			return;
		}

		if (result == 3) {
			MessageBox.prompt(this, "登录密码不正确。");
			return;
		}

		MessageBox.prompt(this, "发生错误，请稍后重试。");
	}

	/**
	 * Carries the two hashed passwords into the background task.
	 */
	private class TaskData {
		private String passwd;
		private String payPasswd;
	}

	private class SetPayPasswdTask extends AsyncTask<TaskData, Integer, Integer> {
		private SetPayPasswdActivity activity;

		public SetPayPasswdTask(SetPayPasswdActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(TaskData... args) {
			// Any exception from the request becomes -1, which handleResult reports as a generic
			// error.
			try {
				TaskData tdata = args[0];
				return DataClient.getInstance().setPayPasswd(tdata.passwd, tdata.payPasswd);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			activity.handleResult(result);
		}
	}
}
