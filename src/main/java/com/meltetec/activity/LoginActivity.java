/*
 * Login screen that checks both fields are non-empty, then sends mobile and password through
 * DataClient on a background task while a progress box is shown. handleLogin maps the integer
 * result code to a success dialog or an error toast. On success it sets RESULT_OK so the caller
 * can react. It also links to the registration and password-reset screens, and pre-fills the
 * mobile field with the last login stored in MyApplication.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.MyApplication;
import com.meltetec.R;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

public class LoginActivity extends Activity {
	/**
	 * Carries the two field values into the background task, so doInBackground never reads the
	 * EditText views.
	 */
	private class LoginInfo{
		private String mobile;
		private String passwd;
	}
	
	private EditText mobileEdit;
	private EditText passwdEdit;
	private ProgressBox progressBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_login);
		
		ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginActivity.this.finish();
			}
		});
		
		mobileEdit = (EditText)this.findViewById(R.id.mobileEdit);
		passwdEdit = (EditText)this.findViewById(R.id.passwdEdit);
		
		LinearLayout loginLayout = (LinearLayout)this.findViewById(R.id.loginLayout);
		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mobile field is checked first, so with both fields empty only the mobile
				// prompt appears and the mobile field gets focus.
				if("".equals(mobileEdit.getText().toString())){
					Toast.makeText(LoginActivity.this, "请输入手机号。", Toast.LENGTH_LONG).show();
					mobileEdit.requestFocus();
				}
				else if("".equals(passwdEdit.getText().toString())){
					Toast.makeText(LoginActivity.this, "请输入密码。", Toast.LENGTH_LONG).show();
					passwdEdit.requestFocus();
				}
				else{
					// progressBox is assigned at the end of onCreate, before any click can be
					// delivered, so it is not null here.
					progressBox.show("用户登录...");
					
					LoginTask task = new LoginTask(LoginActivity.this);
					
					LoginInfo ri = new LoginInfo();
					ri.mobile = mobileEdit.getText().toString();
					ri.passwd = passwdEdit.getText().toString();
					task.execute(ri);	
				}
			}
		});
		
		LinearLayout registerLayout = (LinearLayout)this.findViewById(R.id.registerLayout);
		registerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
	            intent.setClass(LoginActivity.this, RegisterActivity.class);  
	            startActivity(intent);
			}
		});
		
		TextView forgetPasswd = (TextView)this.findViewById(R.id.forgetPasswdText);
		forgetPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
	            intent.setClass(LoginActivity.this, ForgetPasswdActivity.class);  
	            startActivity(intent);
			}
		});
		
		// Must be created before onDestroy can run, because onDestroy dismisses it
		// unconditionally.
		this.progressBox = new ProgressBox(this);
		
		MyApplication app = MyApplication.getCurrent();
		mobileEdit.setText(app.getLastLogin());
	}
	
	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}
	
	private class LoginTask extends AsyncTask<LoginInfo, Integer, Integer>{
		private LoginActivity activity;
		
		public LoginTask(LoginActivity activity){
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(LoginInfo... params) {
			try{
				LoginInfo ri = params[0];
				// Returns the server's code directly; handleLogin treats 0 as success and 1 to 3
				// as specific failures.
				return DataClient.getInstance().login(ri.mobile, ri.passwd);
			}
			catch(Exception ex){
			}
			
			// Reached only when the call throws, and -1 is shown as a generic error.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			activity.handleLogin(result);
		}		
	}
	
	private void handleLogin(int result){
		// The progress box is dismissed before the outcome is shown, for success and failure
		// alike.
		progressBox.dismiss();
		
		if(result == 0){
			MessageBox.prompt(this, "登录成功。", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity closes only after the user confirms the success dialog, so the
					// caller sees RESULT_OK at that point.
					LoginActivity.this.setResult(RESULT_OK);
					LoginActivity.this.finish();
				} 
			});
		}
		else{
			// Any code other than -1, 0, 1, 2 or 3 keeps this default message, for example a
			// server returning 4.
			String msg = "未知的返回值。";
			switch(result){
				case -1:
					msg = "出现错误，请稍后重试。";
					break;
				case 1:
					msg = "用户不存在。";
					break;
				case 2:
					msg = "密码不正确。";
					break;
				case 3:
					msg = "用户已禁用。";
					break;
				default:				
			}
			
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
}
