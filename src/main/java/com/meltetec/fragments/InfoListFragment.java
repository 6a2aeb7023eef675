/*
 * Shows one category of info items as a paged list with pull-to-refresh and opens the detail
 * screen for a tapped item. Paging state lives in a Condition holding the category and page.
 * loadData sends it to a background task that fetches that page and passes the rows to
 * handleResult on the UI thread. A header pull resets to page 1 and empties the list, and a footer
 * pull advances the page. handleResult appends the rows to infoList, which is also the adapter's
 * backing list, or rolls the page back when nothing arrives. The footer pull is only enabled once
 * the list holds or receives rows.
 */
package com.meltetec.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.Global;
import com.meltetec.R;
import com.meltetec.activity.InfoDetailActivity;
import com.meltetec.activity.NoDataAdapter;
import com.meltetec.domain.Info;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.CacheableImageView;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

public class InfoListFragment extends Fragment {

	private PullToRefreshListView pullListView;
	private View view;
	private ListView actualListView;
	private InfoAdapter adapter;
	/**
	 * The current query, rebuilt on each fresh attach and changed by refresh pulls and by
	 * handleResult.
	 */
	private Condition condition;
	/**
	 * Every row loaded so far, in page order. It is also the adapter's backing list and is indexed
	 * by click position minus the header row.
	 */
	private List<Info> infoList;
	private ProgressBar progressBar;
	private int category;
	
	public InfoListFragment(){
	}

	/**
	 * With the no-argument constructor the category keeps its default of 0.
	 */
	public InfoListFragment(int category){
		this.category=category;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
							 Bundle bundler) {
		if (view == null) {
			initView(inflater, viewGroup);
		}
		// A view with no parent is being attached fresh, so the list, adapter and Condition are
		// rebuilt at page 1 and loading starts. A view still held by an old parent is detached so
		// it can be returned again, and its loaded rows are kept.
		if (view.getParent() == null) {
			// Clearing the old adapter also empties the previous infoList it wraps, before a new
			// list replaces it.
			if (adapter != null)
				adapter.clear();
			infoList = new ArrayList<Info>();
			adapter = null;
			condition=new Condition();
			condition.category=category;
			condition.page=1;
			loadData();
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
	
	private void loadData(){
		LoadDataTask task=new LoadDataTask(this);
		task.execute(condition);
	}
	
	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_info_list, container, false);

		pullListView = (PullToRefreshListView) view
				.findViewById(R.id.listView);
		// Only pull-down refresh is allowed at first, and handleResult enables pulling from the
		// end once rows exist.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// A header pull restarts from page 1. The rows are cleared and the old
						// adapter notified so the list empties at once, and the adapter is dropped
						// so handleResult builds a new one.
						if (refreshView.isHeaderShown()) {
							infoList.clear();
							if (adapter != null)
								adapter.notifyDataSetChanged();
							adapter =null;
							condition.page=1;
						} else if (refreshView.isFooterShown()) {
							// A footer pull asks for the next page, and handleResult undoes this
							// increment if that page comes back empty or fails.
							condition.page++;
						}
						loadData();
					}
				});

		pullListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

					}
				});

		actualListView = pullListView.getRefreshableView();

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View item,
					int position, long id) {
				// the pull-to-refresh header occupies the first row
				Info info = infoList.get(position-1);
				Intent intent=new Intent();
				intent.setClass(getActivity(), InfoDetailActivity.class);
				intent.putExtra("info", info);
				startActivity(intent);
			}
		});

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

	}

	private class LoadDataTask extends
			AsyncTask<Condition, Integer, List<Info>> {
		private InfoListFragment fragment;

		public LoadDataTask(InfoListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected List<Info> doInBackground(Condition... params) {
			List<Info> result;

			try {
				Condition cond=params[0];
				result = DataClient.getInstance().getInfos(cond.category, cond.page);
			} catch (Exception e) {
				// Null marks a failed fetch, which handleResult tells apart from an empty page to
				// choose the failure message.
				result = null;
			}

			return result;
		}

		protected void onPostExecute(List<Info> result) {
			// Results that arrive after the fragment has left its activity are skipped, since
			// handleResult needs getActivity for adapters and toasts.
			if (fragment.getActivity() == null)
				return;
			fragment.handleResult(result);
		}

	}

	private void handleResult(List<Info> result) {
		progressBar.setVisibility(View.GONE);

		// Nothing is shown and nothing was received, so the list is replaced by one message row:
		// the failure text when result is null, the no-data text otherwise.
		if (infoList.size()==0 && (result == null || result.size()==0)) {
			actualListView.setAdapter(new NoDataAdapter(getActivity(),
					android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
		} else {
			// From here on the list has rows, so footer pulls may load more pages.
			pullListView.setMode(PullToRefreshBase.Mode.BOTH);

			if (result == null || result.size()==0) {
				Toast.makeText(getActivity(), result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
				// For example, on page 2 a footer pull sets page 3, and an empty or failed reply
				// brings it back to 2, so the next pull asks for page 3 again.
				condition.page--;
			} else {
				infoList.addAll(result);
				// The adapter wraps infoList itself, so after addAll an existing adapter only
				// needs notifying. A new one is built after a reset or on the first load.
				if(adapter==null){
					adapter = new InfoAdapter(getActivity(),android.R.layout.simple_list_item_1, infoList);
					actualListView.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
			}
		}

		pullListView.onRefreshComplete();
	}
	
	private class InfoAdapter extends ArrayAdapter<Info> {

		public InfoAdapter(Context context, int textViewResourceId,
				List<Info> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Info info = this.getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_info_item, null);

				ItemHolder holder = new ItemHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.titleText);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.timeText);
				holder.imageView = (CacheableImageView) convertView
						.findViewById(R.id.imageView);

				convertView.setTag(holder);
			}

			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.titleText.setText(info.getTitle());
			// pubTime "yyyy-MM-dd HH:mm:ss" shows as "MM-dd HH:mm".
			holder.timeText.setText(info.getPubTime().substring(5, 16));
			// Appending "" turns the image id into the String the URL builder takes.
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(
					info.getImageId() + "", 240, 160));

			return convertView;
		}

		private class ItemHolder {
			private TextView titleText;
			private TextView timeText;
			private CacheableImageView imageView;
		}

	}
	
	/**
	 * Query state: category is fixed per fragment, and page starts at 1 and grows with each footer
	 * pull that brings rows.
	 */
	private class Condition{
		private int category;
		private int page;
	}
}
