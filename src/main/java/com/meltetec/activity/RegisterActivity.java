/*
 * Collects a new user's registration details, validates them on the device and submits them
 * through DataClient on a background task. Two child screens return a chosen city and a set of
 * brands through onActivityResult, which updates the city and brands fields and redraws the brand
 * tags. A separate background task requests an SMS verification code for the mobile number, and
 * handleGetValidCode reports its result. On submit the form is checked field by field, the
 * password is MD5-hashed, and RegisterTask hands the server's integer result code to
 * handleRegister. That method shows a message for the code and, on success, finishes with
 * RESULT_OK.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.Brand;
import com.meltetec.domain.City;

import java.util.HashMap;
import java.util.Map;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.MD5Util;
import bridelio.framework.utils.StringUtil;

public class RegisterActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell which child screen is returning.
	 */
	private final static int REQUEST_CHOOSE_CITY = 1;
	private final static int REQUEST_CHOOSE_BRAND = 2;
	
	private EditText realnameEdit;
	private EditText companyEdit;
	private TextView distinctEdit;
	private EditText addressEdit;
	private FlowLayout brandsLayout;
	private EditText mobileEdit;
	private EditText validCodeEdit;
	private EditText passwdEdit;
	private EditText confirmPwdEdit;
	private CheckBox licenseCheck;
	
	/**
	 * Selected brands keyed by brand id, so a brand returned twice by the chooser is kept only
	 * once; null until the chooser first returns OK.
	 */
	private Map<Integer, Brand> brands;
	/**
	 * Stays null until the city chooser returns OK, and submission is refused while it is null.
	 */
	private City city;
	/**
	 * Created at the end of onCreate, which always runs before any click handler, so the register
	 * handler can rely on it being set.
	 */
	private ProgressBox progressBox;

	private TextView getValidCodeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView licenseText = (TextView) findViewById(R.id.licenseText);
		licenseText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, BrowserActivity.class);
				intent.putExtra("title", "用户注册协议");
				intent.putExtra("url", "app_user_reg_license.html");
				startActivityForResult(intent, REQUEST_CHOOSE_CITY);
			}
		});
		
		realnameEdit = (EditText) findViewById(R.id.realnameEdit);
		companyEdit = (EditText) findViewById(R.id.companyEdit);		
		distinctEdit = (TextView) findViewById(R.id.distinctEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);		
		brandsLayout = (FlowLayout) findViewById(R.id.brandsLayout);
		mobileEdit = (EditText) findViewById(R.id.mobileEdit);
		validCodeEdit = (EditText) findViewById(R.id.validCodeEdit);
		passwdEdit = (EditText) findViewById(R.id.passwdEdit);
		confirmPwdEdit = (EditText) findViewById(R.id.confirmPwdEdit);
		licenseCheck = (CheckBox) findViewById(R.id.licenseCheck);
		
		View chooseCityLayout = findViewById(R.id.chooseCityLayout);
		chooseCityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, ChooseCityActivity.class);
				// Passes the current selection, which may still be null, to the city chooser.
				intent.putExtra("city", city);
				startActivityForResult(intent, REQUEST_CHOOSE_CITY);
			}
		});
		
		TextView chooseBrandText = (TextView) findViewById(R.id.chooseBrandText);
		chooseBrandText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, ChooseBrandActivity.class);
				// The current brands go along as an array only when at least one is selected;
				// otherwise the extra is left out entirely.
				if (brands!=null&&brands.size()>0) {
					Brand[] arr = new Brand[brands.size()];
					brands.values().toArray(arr);
					intent.putExtra("brands", arr);
				}
				startActivityForResult(intent, REQUEST_CHOOSE_BRAND);
			}
		});
		
		// 获取手机验证码。
		getValidCodeText = (TextView) findViewById(R.id.getValidCodeText);
		getValidCodeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = mobileEdit.getText().toString();	
				if ("".equals(mobile)) {
					Toast.makeText(RegisterActivity.this, "请输入手机号。", Toast.LENGTH_LONG).show();
					mobileEdit.requestFocus();
				} else if (mobile.length()!=11) {
					Toast.makeText(RegisterActivity.this, "不是有效的手机号。", Toast.LENGTH_LONG).show();
					mobileEdit.requestFocus();
				} else {
					Tasks.GetValidCodeTask task = new Tasks.GetValidCodeTask(new Tasks.OnGetValidCodeListener() {
						@Override
						public void onGetValidCodeComplete(Map<String, Object> result) {
							handleGetValidCode(result);
						}
					});
					// The mobile number and the "register" purpose are passed as the task's two
					// string arguments.
					task.execute(mobile, "register");
					
					// Disabled until handleGetValidCode runs, so repeated taps cannot send
					// overlapping code requests.
					getValidCodeText.setEnabled(false);
				}
			}
		});

		LinearLayout registerLayout = (LinearLayout) findViewById(R.id.registerLayout);
		registerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in form order, and the first failure shows a toast, focuses
				// that field where one exists, and returns, so only one problem is reported per
				// tap.
				String realname = realnameEdit.getText().toString();
				if ("".equals(realname)) {
					Toast.makeText(RegisterActivity.this, "请输入真实姓名。", Toast.LENGTH_LONG).show();
					realnameEdit.requestFocus();
					return;
				}
				String company = companyEdit.getText().toString();
				if ("".equals(company)) {
					Toast.makeText(RegisterActivity.this, "请输入公司。", Toast.LENGTH_LONG).show();
					companyEdit.requestFocus();
					return;
				}
				if (city==null) {
					Toast.makeText(RegisterActivity.this, "请选择地区。", Toast.LENGTH_LONG).show();
					return;
				}
				String address = addressEdit.getText().toString();
				if ("".equals(address)) {
					Toast.makeText(RegisterActivity.this, "请输入地址。", Toast.LENGTH_LONG).show();
					addressEdit.requestFocus();
					return;
				}
				if (brands==null||brands.size()==0) {
					Toast.makeText(RegisterActivity.this, "请选择至少一个主营品牌。", Toast.LENGTH_LONG).show();
					return;
				}
				String mobile = mobileEdit.getText().toString();
				if ("".equals(mobile)) {
					Toast.makeText(RegisterActivity.this, "请输入手机号。", Toast.LENGTH_LONG).show();
					mobileEdit.requestFocus();
					return;
				}
				String validCode = validCodeEdit.getText().toString();
				if ("".equals(validCode)) {
					Toast.makeText(RegisterActivity.this, "请输入手机验证码。", Toast.LENGTH_LONG).show();
					validCodeEdit.requestFocus();
					return;
				}
				
				String passwd = passwdEdit.getText().toString();
				String confirmPwd = confirmPwdEdit.getText().toString();
				if ("".equals(passwd)) {
					Toast.makeText(RegisterActivity.this, "请输入密码。", Toast.LENGTH_LONG).show();
					passwdEdit.requestFocus();
					return;
				} else {
					// A password shorter than 6 characters is rejected before the confirmation is
					// looked at; only then must the confirmation be non-empty and equal to it.
					if (passwd.length()<6) {
						Toast.makeText(RegisterActivity.this, "密码至少6位字母或数字。", Toast.LENGTH_LONG).show();
						passwdEdit.requestFocus();
						return;				
					} else {
						if ("".equals(confirmPwd)) {
							Toast.makeText(RegisterActivity.this, "请输入重复密码。", Toast.LENGTH_LONG).show();
							confirmPwdEdit.requestFocus();
							return;
						}
						else {
							if (!passwd.equals(confirmPwd)) {
								Toast.makeText(RegisterActivity.this, "重复密码不正确。", Toast.LENGTH_LONG).show();
								confirmPwdEdit.requestFocus();
								return;
							}
						}
					}
				}
				
				if (!licenseCheck.isChecked()) {
					Toast.makeText(RegisterActivity.this, "请同意易买车用户服务使用协议。", Toast.LENGTH_LONG).show();
					return;
				}
				
				// The mobile number is not put in this map; it travels separately in RegData and
				// is passed as its own argument to DataClient.register.
				Map<String, String> map = new HashMap<String, String>();
				map.put("realname", realname);
				map.put("company", company);
				map.put("cityid", ""+city.getId());
				map.put("address", address);
				// Only the MD5 hash of the password goes into the request, never the plain text.
				map.put("passwd", MD5Util.getMD5String(passwd));
				// Brand ids are sent as one comma-separated string, for example keys 3 and 7
				// become "3,7" in the map's iteration order.
				map.put("brands", StringUtil.join(brands.keySet(), ","));
				map.put("validcode", validCode);
				
				// The progress box stays up until handleRegister dismisses it when the task
				// finishes.
				progressBox.show("提交数据...");
				RegData rd = new RegData();
				rd.mobile = mobile;
				rd.data = map;
				RegisterTask task = new RegisterTask(RegisterActivity.this);
				task.execute(rd);
			}
		});
		
		progressBox = new ProgressBox(this);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress box so it is not left attached to a destroyed activity if
		// registration is still running.
		progressBox.dismiss();
		super.onDestroy();
	}

	/**
	 * Called on the UI thread when the code request finishes; it re-enables the button first, so
	 * the user can retry whatever the outcome.
	 */
	private void handleGetValidCode(Map<String, Object> result) {
		getValidCodeText.setEnabled(true);
		
		// Results 0, 1 and 2 each get a prompt; any other value shows nothing, though the button
		// is still re-enabled.
		int ret = (Integer)result.get("Result");
		if (ret==0) {
			MessageBox.prompt(this, "验证码已发送。");
		} else if (ret==1) {
			MessageBox.prompt(this, "手机号已注册。");
		} else if (ret==2) {
			MessageBox.prompt(this, "发送失败，请稍后重试或联系客服。");
		}
	}
	
	/**
	 * Maps the server's result code to a dialog. 0 means success, 1 means the mobile number is
	 * already registered, and 3 means a wrong verification code. Any other value, including -1
	 * from a failed request, gets the generic error dialog.
	 */
	private void handleRegister(Integer result) {
		progressBox.dismiss();
		
		if (result==0) {
			MessageBox.prompt(this, "注册成功。", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// RESULT_OK is set only after the user acknowledges the success prompt, and
					// the screen then closes.
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		} else if (result==1) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage("手机号已存在。")
			.setCancelable(false)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create();
			dialog.show();
		} else if (result==3) {
			MessageBox.prompt(this, "手机验证码不正确。");
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage("出现错误，请稍后重试。")
			.setCancelable(false)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create();
			dialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==REQUEST_CHOOSE_CITY) {
			if (Activity.RESULT_OK==resultCode) {
				// Replaces the stored city and shows it as "province,city" in the district field.
				city = (City)data.getExtras().get("city");
				distinctEdit.setText(city.getProvince()+","+city.getCity());
			}
		} else if (requestCode==REQUEST_CHOOSE_BRAND) {
			if (Activity.RESULT_OK==resultCode) {
				// A fresh map replaces the old selection, so brands deselected in the chooser
				// disappear rather than being merged.
				brands = new HashMap<Integer, Brand>();
				Object[] arr = (Object[])data.getExtras().get("brands");
				for (int i=0; i<arr.length; i++) {
					Brand brand = (Brand)arr[i];
					brands.put(brand.getId(), brand);
				}
				// Removes every child except the last, which stays as a fixed trailing element.
				// For example, with two old tags plus the trailing child, index 0 is removed
				// twice, leaving one child.
				while (brandsLayout.getChildCount()>1) {
					brandsLayout.removeViewAt(0);
				}
				for (Integer key : brands.keySet()) {
					TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
					view.setText(brands.get(key).getName());
					ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 5, 5, 5);
					view.setLayoutParams(params);
					// Each tag is inserted just before the trailing child, so new tags keep their
					// iteration order and the trailing child stays last.
					brandsLayout.addView(view, brandsLayout.getChildCount()-1);
				}
			}
		}
	}
	
	/**
	 * Holds the task's input, the mobile number plus the other form fields, because AsyncTask
	 * takes a single parameter type.
	 */
	private class RegData {
		private String mobile;
		private Map<String, String> data;
	}

	/**
	 * Runs the blocking register call off the UI thread and passes its Integer result back to the
	 * activity on the UI thread.
	 */
	private class RegisterTask extends AsyncTask<RegData, Integer, Integer> {
		private RegisterActivity activity;
		
		public RegisterTask(RegisterActivity ra) {
			activity = ra;
		}

		@Override
		protected Integer doInBackground(RegData... args) {
			try {
				RegData rd = args[0];
				return DataClient.getInstance().register(rd.mobile, rd.data);
			} catch (Exception e) {
				// Any exception from the network call becomes -1, which handleRegister shows as
				// the generic error dialog.
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			activity.handleRegister(result);
		}
	}
}
