/*
 * Shows the user's stored authentication: name, ID card, merchant type and proof images.
 * LoadDataTask fetches an AuthInfo in the background and handleResult fills the views. The update
 * button opens UserAuthActivity. When that screen returns RESULT_OK, this one finishes as well.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Global;
import com.meltetec.R;
import com.meltetec.domain.AuthInfo;

import bridelio.framework.controls.CacheableImageView;
import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.UnitHelper;

public class UserAuthInfoActivity extends Activity{
	/**
	 * Must match the list in UserAuthActivity, because a stored type t is shown as typeItems[t -
	 * 1].
	 */
	private static final String[] typeItems = new String[]{"4S店","综合店"};
	private static final int REQUEST_USERAUTH = 1;
	
	private TextView realnameText;
	private TextView idcardText;
	private TextView typeText;
	private FlowLayout imagesLayout;
	private ProgressBox progressBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_auth_info);
		
		realnameText = (TextView)findViewById(R.id.realnameText);
		idcardText = (TextView)findViewById(R.id.idcardText);
		typeText = (TextView)findViewById(R.id.typeText);
		imagesLayout = (FlowLayout)findViewById(R.id.imagesLayout);
		
		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UserAuthInfoActivity.this.finish();
			}
		});
		
		View updateLayout = findViewById(R.id.updateLayout);
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
        		intent.setClass(UserAuthInfoActivity.this, UserAuthActivity.class);
        		startActivityForResult(intent, REQUEST_USERAUTH);
			}
		});
		
		progressBox = new ProgressBox(this);
		// Passes 0 as the argument to getUserAuthInfo.
		LoadDataTask task = new LoadDataTask();
		task.execute(0);
	}
	
	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Closing here after a successful resubmission keeps the screen from showing the old data.
		if(REQUEST_USERAUTH==requestCode){
			if(RESULT_OK==resultCode){
				finish();
			}
		}
	}
	
	private class LoadDataTask extends AsyncTask<Integer, Integer, AuthInfo>{
		@Override
		protected AuthInfo doInBackground(Integer... args) {
			return DataClient.getInstance().getUserAuthInfo(args[0]);
		}
		@Override
		protected void onPostExecute(AuthInfo result) {
			handleResult(result);
		}
	}
	
	private void handleResult(AuthInfo authInfo){
		// When the result is null, the views keep their layout defaults.
		if(authInfo!=null){
			realnameText.setText(authInfo.getRealname());
			idcardText.setText(authInfo.getIdcard());
			// For example, a stored type of 2 shows "综合店".
			typeText.setText(typeItems[authInfo.getAuthType()-1]);
			
			// The image names are comma-separated.
			String[] imageNames = authInfo.getImages().split(",");
			for(int i=0; i<imageNames.length; i++){
				// One image view is made for each comma-separated name, so two names give two
				// views. Each view loads a 200 by 200 URL built by Global and is laid out 200 dp
				// square.
				CacheableImageView imageView = (CacheableImageView)LayoutInflater.from(this).inflate(R.layout.view_image_item, null);
				String url = Global.getInstance().getImageUrl(imageNames[i], 200, 200);
				imageView.setImageUrl(url);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
						UnitHelper.dip2px(this, 200.0F), 
						UnitHelper.dip2px(this, 200.0F));
				// These margins are raw pixels, unlike the size, which is converted from dp.
				lp.setMargins(5, 5, 5, 5);
				imageView.setLayoutParams(lp);
				imagesLayout.addView(imageView);
			}
		}
	}
}
