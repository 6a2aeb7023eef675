/*
 * Shows one buy request with the offers made on it, and sends the user on to edit the request, pay
 * to see offer contacts, or pay a deposit on an offer. The request comes from the "buyinfo" extra,
 * or is fetched by id with Tasks.GetBuyInfoTask; either way bindData fills the header, then
 * loadOffers runs GetBuyOfferTask, and handleResult puts the result into a CustomAdapter of
 * BuyOfferItemView rows. The paid flag of buyInfo is shared state: it decides whether tapping a
 * row toggles it or opens the pay dialog, whether the contact bar is shown, and how each row is
 * set up.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.Settings;
import com.meltetec.controls.BuyOfferItemView;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;

import java.util.List;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.StringUtil;

/**
 * 买车详情页面2
 */
public class BuyDetail2Activity extends Activity {

	/**
	 * Request codes given to startActivityForResult, which onActivityResult matches to tell the
	 * returning screens apart.
	 */
	private static final int REQUEST_BUY_PAY=1;  //支付
	private static final int REQUEST_EDIT=2;   //编辑重发
	private static final int REQUEST_BUY_ASSURE_PAY=3;  //支付保证金
	
	private BuyInfo buyInfo; //买车信息
	private TextView brandText; //车品牌
	private TextView modelsText; //车系
	private TextView colorsText; //颜色
	private ImageView authImage; //认证
	private TextView vehicleText; //车型，即配置
	private TextView timeText; //发布时间
	private TextView districtText; //上牌所在区
	private ImageView verifiedImage; //真实
	private TextView subscriptionText; //定金
	private ListView listView;  //报价列表
	private ProgressBox progressBox;
	private int buyId;
	private List<BuyOffer> offerList;
	private BuyOfferItemView lastItemView;
	/**
	 * Price of viewing an offer's contact details, parsed in bindData and passed to each row's
	 * init, so rows must be built after bindData has run.
	 */
	private double viewAmount;
	private View contactLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_detail2);

		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		Button updateButton  =(Button)findViewById(R.id.updateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BuyDetail2Activity.this, BuyEditActivity.class);
				intent.putExtra("buyinfo", buyInfo);
				startActivityForResult(intent,REQUEST_EDIT);
			}
		});
		
		progressBox = new ProgressBox(this);
		brandText = (TextView)findViewById(R.id.brandText);
		modelsText = (TextView)findViewById(R.id.modelsText);
		colorsText = (TextView)findViewById(R.id.colorsText);
		authImage = (ImageView)findViewById(R.id.authImage);
		vehicleText = (TextView)findViewById(R.id.vehicleText);
		timeText = (TextView)findViewById(R.id.timeText);
		districtText = (TextView)findViewById(R.id.districtText);
		verifiedImage = (ImageView)findViewById(R.id.verifiedImage);
		subscriptionText = (TextView)findViewById(R.id.subscriptionText); 
		listView = (ListView)findViewById(R.id.listView);
		contactLayout=findViewById(R.id.contactLayout);
		
		// A passed BuyInfo lets the page bind straight away; without one, the "id" extra drives a
		// fetch instead.
		buyInfo = (BuyInfo)getIntent().getExtras().get("buyinfo");
		if(buyInfo!=null)
		{
			buyId = buyInfo.getId();
			bindData();
		}
		else
		{
			progressBox.show("读取数据...");
			// buyId comes from the extra here. The offers load once this fetch has bound buyInfo,
			// which their rows read.
			buyId = getIntent().getExtras().getInt("id");
			Tasks.GetBuyInfoTask task = new Tasks.GetBuyInfoTask(new Tasks.OnGetInfoListener(){
				@Override
				public void OnGetBuyInfoComplete(BuyInfo bi) {
					progressBox.dismiss();
					if(bi!=null)
					{
						buyInfo = bi;
						bindData();
						loadOffers();
					}
					else
					{
						MessageBox.prompt(BuyDetail2Activity.this, "读取数据失败，请稍后重试。", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
					}
				}
			});
			task.execute(buyId);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{
				//列表项点击事件
				lastItemView = (BuyOfferItemView) arg1;
				// The paid flag is read at tap time, so after a successful payment a tap toggles
				// the row instead of asking for payment again.
				if(buyInfo.getPaid()==1) //已支付
				{
					//显示或隐藏保证金支付按钮
					((BuyOfferItemView) arg1).toggle();
				}
				else 
				{
					//打开支付
					doPay();
				}
			}
		});
		
		// Placeholder shown until handleResult replaces the adapter with offers or a no-data
		// message.
		listView.setAdapter(new LoadingAdapter(this, android.R.layout.simple_list_item_1,"读取报价..."));
		// In the fetch path buyInfo is still null here, and loadOffers runs from the fetch
		// callback instead.
		if(buyInfo!=null)
			loadOffers();
	}

	private void loadOffers()  
	{
		//加载报价列表
		GetBuyOfferTask task = new GetBuyOfferTask();
		task.execute(buyId);
	}
	
	private void bindData() 
	{
		//绑定信息
		brandText.setText(buyInfo.getBrandName());
		modelsText.setText(buyInfo.getModelsName());
		// The two colour fields are joined with a bar, e.g. "white" and "black" give
		// "white|black".
		colorsText.setText(buyInfo.getColors()+ "|" + buyInfo.getColors2());
		// Only user types 1 and 2 set a badge; any other type leaves authImage as the layout
		// defines it.
		if(buyInfo.getUserType()==1) 
		{
			//4S店商
			authImage.setImageResource(R.drawable.auth_4s);
			authImage.setVisibility(View.VISIBLE);
		}
		else if(buyInfo.getUserType()==2) 
		{
			//个人车商
			authImage.setImageResource(R.drawable.auth_zh);
			authImage.setVisibility(View.VISIBLE);
		}
		
		vehicleText.setText(buyInfo.getVehicleName());
		timeText.setText(StringUtil.getTimeText2(buyInfo.getPubTime()));
		districtText.setText(buyInfo.getShangPaiDistrict());
		
		verifiedImage.setVisibility(buyInfo.getVerified()==1? View.VISIBLE:View.GONE);
		
		if(buyInfo.getSubscription() > 0) //有订金
		{
			subscriptionText.setVisibility(View.VISIBLE);
			// Formatted with %d, so a subscription of 500 shows as "订金500元".
			subscriptionText.setText(String.format("订金%d元", buyInfo.getSubscription()));
		}
		else
		{
			subscriptionText.setVisibility(View.GONE);
		}
		
		//设置查看报价人联系方式的支付金额
		viewAmount = Double.parseDouble(Settings.getInstance().getValue("buy_offer_view_amount"));
		// The contact bar appears only for an unpaid request with a positive price, e.g. a setting
		// of "0" keeps it off. It is hidden again only after a successful payment in
		// onActivityResult.
		if(buyInfo.getPaid()==0 && viewAmount>0.0) //未支付查看联系方式
		{
			contactLayout.setVisibility(View.VISIBLE);
			contactLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					doPay();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQUEST_BUY_PAY)  //支付
		{
			if(resultCode==Activity.RESULT_OK){
				// Sets the paid flag locally, hides the pay bar, then reloads so each item is
				// re-initialised with paid = 1.
				buyInfo.setPaid(1);
				contactLayout.setVisibility(View.GONE);
				loadOffers();
			}
		}
		else if(requestCode==REQUEST_EDIT)  //编辑重发
		{
			if(resultCode==Activity.RESULT_OK){
				// The edited request has been resent, so the caller is told RESULT_OK and this
				// page closes rather than showing the old data.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	private void doPay() 
	{
		// The message shows the raw setting string, not the parsed viewAmount. Because the dialog
		// cannot be cancelled, the user must pick one of the two buttons; "取消" only closes it.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(String.format("查看报价人的联系信息需要支付%s元。", Settings.getInstance().getValue("buy_offer_view_amount")))
		.setCancelable(false)
		.setPositiveButton("现在支付", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				//打开支付页面
				Intent intent = new Intent();
				intent.setClass(BuyDetail2Activity.this, BuyInfoPayActivity.class);
				intent.putExtra("buyinfo", buyInfo);
				startActivityForResult(intent, REQUEST_BUY_PAY);
			}
		})
		.setNegativeButton("取消", null)
		.create();
		dialog.show();
	}

	/**
	 * A null result (fetch failed) shows the failure and an empty list "暂无报价.".
	 */
	private void handleResult(List<BuyOffer> result) {
		//加载完成
		offerList=result;
		// A null result (the fetch failed) and an empty list get different messages, so the user
		// can tell a failure from no offers.
		if(result==null || result.size()==0)
		{
			listView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1,result==null?"读取数据失败，请稍后重试。":"暂无报价."));
			return;
		}
		
		CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, result);
		listView.setAdapter(adapter);
	}
	
	private class CustomAdapter extends ArrayAdapter<BuyOffer>{

		public CustomAdapter(Context context, int textViewResourceId,List<BuyOffer> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; init below then resets them to the current
			// offer and paid flag, and the deposit listener is replaced each time.
			if(convertView==null)
			{
				convertView = new BuyOfferItemView(getContext());
			}
			BuyOffer bo = (BuyOffer)getItem(position);
			BuyOfferItemView itemView = (BuyOfferItemView)convertView;
			// The paid flag is copied into the row when it is bound, which is why a payment
			// reloads the offers instead of just changing buyInfo.
			itemView.init(bo, buyInfo.getPaid(),viewAmount);
			itemView.setOnAssureClickListener(new BuyOfferItemView.OnAssureClickListener() {
				@Override
				public void onClick(View view,BuyOffer bo) {
					//打开支付保证金
					Intent intent = new Intent();
					intent.setClass(BuyDetail2Activity.this, BuyAssurePayActivity.class);
					intent.putExtra("buyinfo", buyInfo);
					intent.putExtra("buyoffer", bo);
					// The row's own offer, not the last tapped one, goes to the deposit payment
					// screen together with the request.
					startActivityForResult(intent,REQUEST_BUY_ASSURE_PAY);
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Any exception is printed and returned as null, which handleResult shows as a failure.
	 */
	private class GetBuyOfferTask extends AsyncTask<Integer,Integer, List<BuyOffer>>{
		
		@Override
		protected List<BuyOffer> doInBackground(Integer... args) {
			List<BuyOffer> buyOffers = null;
			try
			{
				// args[0] is the buyId passed by loadOffers.
				buyOffers = DataClient.getInstance().getBuyOffers(args[0]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return buyOffers;
		}
		
		@Override
		protected void onPostExecute(List<BuyOffer> result){
			// onPostExecute runs on the UI thread, so handleResult may change the list view.
			handleResult(result);
		}
	}
}
