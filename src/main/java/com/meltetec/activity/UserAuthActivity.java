/*
 * Collects a real name, ID card number, merchant type and one or two proof images, then uploads
 * them. The images come from the camera or the gallery through an action sheet. The submit handler
 * checks each field first. It then packs the fields and bitmaps into one AuthData and runs
 * SubmitTask, which calls DataClient in the background and passes the Integer back to
 * handleSubmitResult. photoFile carries the camera's target path from the moment the capture
 * starts until onActivityResult. It is saved to and restored from the instance bundle so that it
 * survives recreation. On success the screen finishes with RESULT_OK.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.ActionSheet;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.PickImagesView;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.StringUtil;

/**
 * 用户认证。
 *
 */
public class UserAuthActivity extends FragmentActivity implements ActionSheet.ActionSheetListener{
	/**
	 * The type is submitted as index+1, and UserAuthInfoActivity maps it back with the same list.
	 */
	private static final String[] typeItems = new String[]{"4S店","综合店"};
	
	private EditText realnameEdit;
	private EditText idcardEdit;
	private TextView typeText;
	/** -1 while nothing is chosen. */
	private int typeSelected = -1;
	private PickImagesView pickImagesView;
	
	private ProgressBox progressBox;
	/**
	 * Set just before the camera intent is started and read when its result arrives. It is null
	 * until a photo is requested.
	 */
	private File photoFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_auth);
		setTheme(R.style.ActionSheetStyleIOS6);
		
		// Restores the camera's target file after the activity was recreated.
		if(savedInstanceState!=null){
			String photoFileName = savedInstanceState.getString("photoFileName");
			if(!StringUtil.isEmptyOrNull(photoFileName)){
				photoFile = new File(photoFileName);
			}
		}
		
		realnameEdit = (EditText)this.findViewById(R.id.realnameEdit);
		idcardEdit = (EditText)this.findViewById(R.id.idcardEdit);
		typeText = (TextView)this.findViewById(R.id.typeText);
		
		View changeTypeLayout = this.findViewById(R.id.chooseTypeLayout);
		changeTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passing typeSelected preselects the current choice. When it is -1, no item is
				// checked.
				final AlertDialog dialog = new AlertDialog.Builder(UserAuthActivity.this)
						.setTitle("商家类型")
						.setSingleChoiceItems(typeItems, typeSelected, null)
						.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.show();
				
				// Set after show(), so that OK with nothing chosen keeps the dialog open.
				Button okButton=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// getCheckedItemPosition gives -1 when no item is checked, so only a real
						// choice updates typeSelected and closes the dialog.
						int checked = dialog.getListView().getCheckedItemPosition();
						if(checked>=0){
							typeSelected = checked;
							typeText.setText(typeItems[typeSelected]);
							dialog.dismiss();
						}
						else{
							MessageBox.prompt(UserAuthActivity.this, "请选择一项。");
						}
					}
				});
			}
		});
		
		pickImagesView = (PickImagesView)this.findViewById(R.id.pickImagesView);
		pickImagesView.setOnPickListener(new PickImagesView.OnPickListener() {
			@Override
			public void onPick() {
				// The two extra buttons reach onOtherButtonClick as index 0 for the camera and
				// index 1 for the gallery. Cancel goes to onDismiss, which does nothing.
				ActionSheet.createBuilder(UserAuthActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从相册选择")
                .setCancelableOnTouchOutside(true)
                .setListener(UserAuthActivity.this).show();
			}
		});
		// At most two proof images can be picked.
		pickImagesView.setMaxNum(2);
		
		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UserAuthActivity.this.finish();
			}
		});
		
		View submitLayout = this.findViewById(R.id.submitLayout);
		submitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in the order name, ID card, type, images. The first one that fails
				// shows a prompt and returns without submitting.
				String realname = realnameEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(realname)){
					MessageBox.prompt(UserAuthActivity.this, "请输入真实姓名。");
					return;
				}
				String idcard = idcardEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(idcard)){
					MessageBox.prompt(UserAuthActivity.this, "请输入身份证号码。");
					return;
				}
				if(typeSelected==-1){
					MessageBox.prompt(UserAuthActivity.this, "请选择商家类型。");
					return;
				}
				if(pickImagesView.getImageCount()==0){
					MessageBox.prompt(UserAuthActivity.this, "请上传至少一张相关证明照片。");
					return;
				}
				Map<String,String> map = new HashMap<String,String>();
        		map.put("realname", realname);
        		map.put("idcard", idcard); 
        		// For example, choosing the first item (index 0) sends "1".
        		map.put("type", ""+(typeSelected+1));
        		AuthData data = new AuthData();
        		data.params = map;
        		data.bmpList = pickImagesView.getImages();
        		// The box stays up until handleSubmitResult dismisses it.
        		progressBox.show("正在提交数据...");
        		SubmitTask task = new SubmitTask(UserAuthActivity.this);
        		task.execute(data);
			}
		});
		
		// Created last, but the click handlers that use it can only run after onCreate returns, so
		// it is set by then.
		progressBox = new ProgressBox(this);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress box from outliving the activity.
		progressBox.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    if(photoFile!=null){
	    	savedInstanceState.putString("photoFileName", photoFile.getPath());
	    }
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    String photoFileName = savedInstanceState != null ? savedInstanceState.getString("photoFileName") : null;
	    if(!StringUtil.isEmptyOrNull(photoFileName)){
	    	photoFile = new File(photoFileName);
		}
	}
	
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		switch(index){
		case 0:
			try{
				// The file goes in the external storage root, named IMG_ plus a yyyyMMdd_HHmmss
				// timestamp and .jpg.
				File sdDir = Environment.getExternalStorageDirectory();
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				photoFile = new File(sdDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT asks the camera app to write the full image to photoFile.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				// Request codes: 1 camera, 2 gallery.
				this.startActivityForResult(intent, 1);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			break;
		case 1:
		{
			try {
				Intent intent =new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				this.startActivityForResult(intent, 2);
			} catch (ActivityNotFoundException e) {
			}
		}
		break;
		default:break;
		}
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed picks are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 1)
			{
				// With EXTRA_OUTPUT the photo is in photoFile, not in the result.
				if(photoFile!=null){
					pickImagesView.addImage(Uri.fromFile(photoFile));
				}
			}
			else if(requestCode == 2){
				// The picker returns the chosen image as a Uri in the result intent, and that Uri
				// is added as is.
				Uri uri = data.getData();
		    	if(uri!=null){
		    		pickImagesView.addImage(uri);
		    	}
			}
		}
	}
	
	/**
	 * Keeps a reference to the activity so onPostExecute can check its state before calling back
	 * into it.
	 */
	private class SubmitTask extends AsyncTask<AuthData, Integer, Integer>{
		private UserAuthActivity activity;
		public SubmitTask(UserAuthActivity activity){
			this.activity = activity;
		}
		@Override
		protected Integer doInBackground(AuthData... args) {
			AuthData data = args[0];
			// Sends the form fields and the bitmap list together. handleSubmitResult treats 0 as
			// success.
			return DataClient.getInstance().submitUserAuth(data.params, data.bmpList);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Skip the result once the screen is finishing or being recreated.
			if(activity.isFinishing() || activity.isChangingConfigurations()) return;
			activity.handleSubmitResult(result);
		}
	}
	
	/**
	 * Any value other than 0 shows a retry prompt and leaves the form as it is. On success,
	 * pressing OK sets RESULT_OK before finishing, and UserAuthInfoActivity closes itself in
	 * response.
	 */
	private void handleSubmitResult(int result){
		progressBox.dismiss();
		if(result==0){
			MessageBox.prompt(UserAuthActivity.this, "提交成功，请等待审核。", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					setResult(RESULT_OK);
					UserAuthActivity.this.finish();
				}
			});
		}
		else{
			MessageBox.prompt(UserAuthActivity.this, "提交失败，请重试。");
		}
	}
	
	/**
	 * Bundles the fields and bitmaps so they fit AsyncTask's single argument type.
	 */
	private class AuthData{
		public Map<String,String> params;
		public List<Bitmap> bmpList;
	}
}
