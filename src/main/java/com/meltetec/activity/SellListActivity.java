package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetec.R;
import com.meltetec.controls.SellInfoItemView;
import com.meltetec.domain.Brand;
import com.meltetec.domain.City;
import com.meltetec.domain.Models;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;
import com.meltetec.fragments.SellFilterFragment;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;
import bridelio.framework.utils.StringUtil;

/**
 * Lists sell offers for one brand. It has a right-side filter drawer, pull-down refresh and
 * page-by-page loading.
 */
public class SellListActivity extends Activity {
	
	private Brand brand;
	private DrawerLayout drawerLayout;
	private SellFilterFragment filterFragment;
	private SellFilterFragment.SellFilter filter;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private ProgressBox progressBox;
	private ArrayList<SellInfo> sellList;
	private CustomAdapter adapter;
	private SellCondition condition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell_list);
		
		brand = (Brand)getIntent().getExtras().get("brand");

		drawerLayout = (DrawerLayout)findViewById(R.id.drawerlayout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
		
      drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int arg0) {			}
			
			@Override
			public void onDrawerSlide(View arg0, float arg1) {			}
			
			@Override
			public void onDrawerOpened(View arg0) {
				// The filter panel is given the current brand and filter each time it opens, so it
				// shows the last applied choice.
				filterFragment.opened(brand, filter);
			}
			
			@Override
			public void onDrawerClosed(View arg0) {
				filterFragment.closed();
			}
		});
		
		filterFragment = new SellFilterFragment();
		filterFragment.setOnFilterListener(new SellFilterFragment.OnFilterListener(){

			@Override
			public void onFilter(View v, SellFilterFragment.SellFilter filter){
				drawerLayout.closeDrawer(Gravity.RIGHT);
				SellListActivity.this.filter = filter;
				// The selected ids are joined with commas, for example models 3 and 7 give "3,7".
				// A null or empty selection clears the condition to "".
				if(filter.getModels() != null && filter.getModels().size() > 0){
					ArrayList<Integer> list = new ArrayList<Integer>();
					for(Models m : filter.getModels()){
						list.add(m.getId());
					}
					condition.setModels(StringUtil.join(list, ","));
				}
				else{
					condition.setModels("");
				}
				
				if(filter.getCities() != null && filter.getCities().size() > 0){
					ArrayList<Integer> list = new ArrayList<Integer>();
					for(City c : filter.getCities()){
						list.add(c.getId());
					}
					condition.setCities(StringUtil.join(list, ","));
				}
				else{
					condition.setCities("");
				}
				
				// A new filter restarts at page 1 with an empty list. Dropping the adapter makes
				// handleResult attach a fresh one.
				sellList.clear();
				if(adapter != null) adapter.notifyDataSetChanged();
				adapter = null;
				condition.setPage(1);
				loadData(true);
			}
			
			@Override
			public void onCancel(){
				drawerLayout.closeDrawer(Gravity.RIGHT);
			}
			
		});
		getFragmentManager().beginTransaction().replace(R.id.filterLayout, this.filterFragment, "main")
								.commit();

		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button filterButton = (Button)findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.listView);
		// Only pull-down is allowed until some data has loaded. handleResult then switches to BOTH
		// so pulling up can load more.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Pulling from the top reloads page 1, and pulling from the bottom asks for the next page.
		if(refreshView.isHeaderShown()){
			doRefresh();
		}
		else if(refreshView.isFooterShown()){
			doLoadMore();
		}
	}
	
        });
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// 滑动到ListView的最后一个Item时被触发
			}
		});
		
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of sellList, with the first row taken by the list's
				// header, so position 1 maps to index 0.
				SellInfo si = sellList.get(position-1);
				Intent intent = new Intent();
				intent.setClass(SellListActivity.this, SellDetailActivity.class);
				intent.putExtra("sellinfo", si);
				startActivity(intent);
			}
			
		});

		progressBox = new ProgressBox(this);
		sellList = new ArrayList<SellInfo>();
		filter = new SellFilterFragment.SellFilter();
		condition = new SellCondition();
		condition.setBrandId(brand.getId());
		condition.setPage(1);
		loadData(true);
	}
	
	private void doRefresh(){
		sellList.clear();
		if(adapter != null) adapter.notifyDataSetChanged();
		adapter = null;
		condition.setPage(1);
		// No progress dialog here, because the pull indicator already shows that loading is under
		// way.
		loadData(false);
	}
	
	private void doLoadMore(){
		// handleResult steps the page number back when that page comes back empty or fails.
		condition.setPage(condition.getPage()+1);
		loadData(false);
	}
	
	private void loadData(boolean showProgress){
		if(showProgress){
			progressBox.show("读取数据...");
		}
		Tasks.GetSellListTask task = new Tasks.GetSellListTask(new Tasks.OnGetSellInfoListener(){

			@Override
			public void OnGetSellInfoComplete(List<SellInfo> result){
				handleResult(result);
			}
		});
		task.execute(new SellCondition[]{condition});
	}
	
	@Override
	protected void onDestroy() {
		progressBox.dismiss();
		super.onDestroy();
	}
	
	private  void handleResult(List<SellInfo> result){
		// The placeholder appears only when nothing has been loaded at all. The mode then stays
		// pull-down only. A null result is a failed request.
		if(sellList.size() == 0 && (result == null || result.size() == 0)){
			actualListView.setAdapter(new NoDataAdapter(this,android.R.layout.simple_list_item_1,result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
		}
		else{
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			if(result == null || result.size() == 0){
				condition.setPage(condition.getPage()-1);
				Toast.makeText(this, result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
			}
			else{
				sellList.addAll(result);
				if(adapter == null){
					adapter = new CustomAdapter(this,android.R.layout.simple_list_item_1,sellList);
					actualListView.setAdapter(adapter);
				}
				else{
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Always called, even on an empty result, so the pull indicator stops spinning.
		mPullRefreshListView.onRefreshComplete();

		progressBox.dismiss();
	}
	
	private class CustomAdapter extends ArrayAdapter<SellInfo>{

		public CustomAdapter(Context context, int textViewResourceId,
				List<SellInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled(){
			// Every row is clickable and opens the detail screen.
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Recycled rows are reused, and init rebinds them to the item at this position.
				convertView = new SellInfoItemView(getContext());
			}
			SellInfo si = getItem(position);
			((SellInfoItemView)convertView).init(si);
			
			return convertView;
		}
	}
}
