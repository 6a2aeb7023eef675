/*
 * Lists sell listings for one brand in a pull-to-refresh list, with a right-hand drawer for
 * filtering by models and cities. One SellCondition holds the brand, the filter ids and the page
 * number. Every load passes it to Tasks.GetSellListTask and hands the result to handleResult,
 * which appends to sellList. Filtering and pull-down refresh clear the list and restart at page 1,
 * while pull-up requests the next page and handleResult steps back when that page brings nothing.
 * Tapping a row opens SellDetailActivity for that listing.
 */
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

public class SellListActivity extends Activity {
	
	/**
	 * Read from the intent extra "brand"; its id seeds the condition and it is passed to the
	 * filter fragment whenever the drawer opens.
	 */
	private Brand brand;
	private DrawerLayout drawerLayout;
	private SellFilterFragment filterFragment;
	/**
	 * Last applied filter, handed back to the fragment on opening so it can show the current
	 * selection.
	 */
	private SellFilterFragment.SellFilter filter;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private ProgressBox progressBox;
	private ArrayList<SellInfo> sellList;
	private CustomAdapter adapter;
	/**
	 * Shared query state for every load; pages count from 1.
	 */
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
				// The listener only fires after onCreate, by which time filterFragment has been
				// assigned.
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
				// Selected models become comma-separated ids, e.g. 3 and 7 give "3,7"; none gives
				// an empty string that clears this part of the condition.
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
				
				// Clearing the list and dropping the adapter makes handleResult bind a new adapter
				// for the filtered results.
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
		// Pull-up stays off until handleResult has data and switches to both directions.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// A pull from the header reloads from page 1; a pull from the footer fetches the next
		// page.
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
				// row 0 is the list's header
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
		// The brand extra must be present, or this line throws.
		condition.setBrandId(brand.getId());
		condition.setPage(1);
		loadData(true);
	}
	
	private void doRefresh(){
		sellList.clear();
		if(adapter != null) adapter.notifyDataSetChanged();
		adapter = null;
		condition.setPage(1);
		// No progress box here, since the pull header already shows loading.
		loadData(false);
	}
	
	private void doLoadMore(){
		// handleResult steps the page number back when that page comes back empty or fails.
		condition.setPage(condition.getPage()+1);
		// E.g. after page 2, page 3 is requested; if it is empty the page goes back to 2, so the
		// next pull-up asks for 3 again.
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
		// Nothing shown and nothing returned: a single-message adapter replaces the list, with
		// null meaning failure and an empty list meaning no data.
		if(sellList.size() == 0 && (result == null || result.size() == 0)){
			actualListView.setAdapter(new NoDataAdapter(this,android.R.layout.simple_list_item_1,result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
		}
		else{
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			if(result == null || result.size() == 0){
				// Undoes the increment from doLoadMore so the failed or empty page is requested
				// again next time.
				condition.setPage(condition.getPage()-1);
				Toast.makeText(this, result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
			}
			else{
				sellList.addAll(result);
				// The adapter is null on the first load and after a refresh or filter; it wraps
				// sellList itself, so later pages need only a notify.
				if(adapter == null){
					adapter = new CustomAdapter(this,android.R.layout.simple_list_item_1,sellList);
					actualListView.setAdapter(adapter);
				}
				else{
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Runs on every outcome so the pull indicator always stops.
		mPullRefreshListView.onRefreshComplete();

		progressBox.dismiss();
	}
	
	/**
	 * Shows each SellInfo as a SellInfoItemView over the shared sellList.
	 */
	private class CustomAdapter extends ArrayAdapter<SellInfo>{

		public CustomAdapter(Context context, int textViewResourceId,
				List<SellInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled(){
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// A new row view is made only when there is none to recycle; init rebinds
				// whichever view is used to this position's listing.
				convertView = new SellInfoItemView(getContext());
			}
			SellInfo si = getItem(position);
			((SellInfoItemView)convertView).init(si);
			
			return convertView;
		}
	}
}
