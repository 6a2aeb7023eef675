/*
 * Shows a buy request to sellers and lets a logged-in, identity-verified user make an offer on it.
 * The request comes from the "buyinfo" extra, or is fetched by the "id" extra with
 * Tasks.GetBuyInfoTask, and then bindData fills the views and adds one label for each city name.
 * Tapping the offer area checks login first and identity verification second, and only then does
 * doOffer open BuyOfferActivity. After a successful offer, Tasks.GetLotteryTask checks for a
 * lottery prize, and if one is returned the user is sent to LotteryActivity.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.Lottery;

import bridelio.framework.controls.FlowLayout;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

/**
 * 采购信息详情页面
 */
public class BuyDetailActivity extends Activity {

	/**
	 * Request codes for the login and offer screens; onActivityResult acts only on a successful
	 * REQUEST_OFFER.
	 */
	private static final int REQUEST_LOGIN=1;
	private static final int REQUEST_OFFER=2;  //报价
	
	private BuyInfo buyInfo;
	private TextView modelsText; //品牌、车系
	private TextView vehicleText; //车型
	private TextView colorsText; //颜色
	private TextView tiCheDateText; //提车日期
	private FlowLayout cityLayout; //城市
	private TextView pubTimeText; //发布日期
	private TextView userCreditText; //用户信用分
	private TextView priceText; //报价上限
	private TextView dianBaoText; //是否店保
	private View offerLayout; //报价布局
	private ProgressBox progressBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_detail);
		
		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		progressBox = new ProgressBox(this);
		offerLayout =  findViewById(R.id.offerLayout);
		offerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The checks run in order and each one returns early. An anonymous user gets the
				// login dialog, and coming back from login does not restart the offer, so the user
				// has to tap again. An auth type of 0 then blocks unverified users.
				if(MyApplication.getCurrent().isLogged()==false)
				{
					AlertDialog dialog = new AlertDialog.Builder(BuyDetailActivity.this)
					.setMessage("报价需先登录。")
					.setCancelable(false)
					.setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							//打开登录页
							Intent intent = new Intent();
							intent.setClass(BuyDetailActivity.this, LoginActivity.class);
							startActivityForResult(intent,REQUEST_LOGIN);
						}
					})
					.setNegativeButton("取消", null)
					.create();
					dialog.show();
					return;
				}
				if(MyApplication.getCurrent().getAuthType()==0)
				{
					MessageBox.prompt(BuyDetailActivity.this,"实名认证后才能报价，请到用户中心进行实名认证。");
					return;
				}
				
				doOffer();
			}
		});
		
		pubTimeText =(TextView) findViewById(R.id.pubTimeText);
		userCreditText =(TextView) findViewById(R.id.userCreditText);
		tiCheDateText =(TextView)findViewById(R.id.tiCheDateText);
		colorsText = (TextView)findViewById(R.id.colorsText);
		priceText =(TextView)findViewById(R.id.priceText);
		vehicleText = (TextView)findViewById(R.id.vehicleText);
		modelsText = (TextView)findViewById(R.id.modelsText);
		dianBaoText =(TextView)findViewById(R.id.dianBaoText);
		cityLayout = (FlowLayout)findViewById(R.id.cityLayout);
		
		buyInfo = (BuyInfo)getIntent().getExtras().get("buyinfo");
		if(buyInfo!=null)
		{
			bindData();
		}
		else
		{
			progressBox.show("读取数据...");
			int id = getIntent().getExtras().getInt("id");
			Tasks.GetBuyInfoTask task = new Tasks.GetBuyInfoTask(new Tasks.OnGetInfoListener(){
				@Override
				public void OnGetBuyInfoComplete(BuyInfo bi) {
					progressBox.dismiss();
					if(bi!=null)
					{
						buyInfo = bi;
						bindData();
					}
					else
					{
						MessageBox.prompt(BuyDetailActivity.this, "读取数据失败，请稍后重试。", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
					}
				}
			});
			task.execute(id);
		}
	}
	
	private void bindData() 
	{
		// When the request belongs to the current user, the offer area is hidden, so users cannot
		// make offers on their own requests.
		if(buyInfo.getUserId()==MyApplication.getCurrent().getUserId())
		{
			offerLayout.setVisibility(View.GONE);
		}
		
		modelsText.setText(buyInfo.getBrandName() +  "  " + buyInfo.getModelsName());
		vehicleText.setText(buyInfo.getVehicleName());
		colorsText.setText(buyInfo.getColors() + "\n" + buyInfo.getColors2());
		tiCheDateText.setText(buyInfo.getTiCheDate());
		// Credit is shown with one decimal place, e.g. 4.56 gives "4.6".
		userCreditText.setText(String.format("%.1f", buyInfo.getUserCredit()));
		// Shows "MM-dd HH:mm" of a "yyyy-MM-dd HH:mm:ss" time.
		pubTimeText.setText(buyInfo.getPubTime().substring(5, 16));
		// The price is in yuan, shown in 万元.
		priceText.setText(String.format("%.2f 万元", buyInfo.getPrice() / 10000.0f));
		// Only a type of 0 reads as no store warranty needed; any other value reads as needed.
		dianBaoText.setText(buyInfo.getDianBaoType()==0? "无需店保":"需要店保");
		// Comma-separated names give one label each, e.g. "A,B" gives two labels; an empty string
		// still gives one empty label.
		String[] names = buyInfo.getCityNames().split(",");
		for(String city : names)
		{
			// Inflated without a parent, so the layout params are set by hand below, with 5 px
			// margins on every side.
			TextView view = (TextView)LayoutInflater.from(this).inflate(R.layout.view_text_item, null);
			view.setText(city);
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
	    			ViewGroup.LayoutParams.WRAP_CONTENT,
	    			ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			view.setLayoutParams(params);
			// bindData runs once per activity in either path, so the labels are added only once.
			cityLayout.addView(view);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so a progress dialog still showing from the fetch does not outlive the
		// activity.
		progressBox.dismiss();
		super.onDestroy();
	}

	private void doOffer() {
		Intent intent = new Intent();
		intent.setClass(this, BuyOfferActivity.class);
		intent.putExtra("buyinfo", buyInfo);
		startActivityForResult(intent,REQUEST_OFFER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(REQUEST_OFFER==requestCode && Activity.RESULT_OK==resultCode)
		{
			Tasks.GetLotteryTask task = new Tasks.GetLotteryTask(new Tasks.OnGetLotteryListener(){
				@Override
				public void onGetLotteryComplete(final Lottery lottery) {
					if(lottery!=null) //获得一次抽奖机会
					{
						//打开抽奖页面
						MessageBox.prompt(BuyDetailActivity.this, "您获得了一次抽奖机会，试试手气吧。", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent();
								intent.setClass(BuyDetailActivity.this, LotteryActivity.class);
								intent.putExtra("lottery", lottery);
								startActivity(intent);
							}
						});
					}
				}
			});
			// The lottery is looked up for the "offer" event with the request id as a string, e.g.
			// id 42 gives "42"; a null lottery shows nothing.
			task.execute("offer",""+ buyInfo.getId());
		}
	}
}
