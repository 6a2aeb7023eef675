/*
 * Shows a paged list of buy records matching a BuyCondition, fetched by Tasks.GetBuyListTask and
 * accumulated into buyList. A fresh view, doFilter and doRefresh all reset to page 1 and reload. A
 * pull from the end asks for the next page. handleResult merges each reply, shows a placeholder or
 * toast when nothing arrives, and turns on pull-up paging once rows exist. Tapping a row opens
 * BuyDetailActivity with that record.
 */
package com.meltetec.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetec.R;
import com.meltetec.activity.BuyDetailActivity;
import com.meltetec.activity.NoDataAdapter;
import com.meltetec.activity.Tasks;
import com.meltetec.controls.BuyInfoItemView;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

/**
 * 收购单列表。
 */
@SuppressWarnings("unused")
public class BuyListFragment extends Fragment {

	private View view;

	private PullToRefreshListView mPullRefreshListView;

	private ListView actualListView;

	private CustomAdapter adapter;

	private ArrayList<BuyInfo> buyList;

	/**
	 * The single request object handed to every task. Its page and filter fields are changed in
	 * place between requests.
	 */
	private BuyCondition condition = new BuyCondition();

	private ProgressBox progressBox;

	public BuyListFragment() {
	}

	/**
	 * Copies the brand, models and cities from cond into this fragment's own condition instead of
	 * keeping cond itself.
	 */
	public BuyListFragment(int subscription, BuyCondition cond) {
		condition.setBrandId(cond.getBrandId());
		condition.setModels(cond.getModels());
		condition.setCities(cond.getCities());
		condition.setSubscription(subscription);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundler) {
		if (view == null)
			initView(inflater, viewGroup);

		// A parentless view is new or detached, so state resets (userId 0, page 1) and a first
		// load runs with the progress box. A view still attached elsewhere is only detached so it
		// can be added again, keeping its loaded rows without a reload.
		if (view.getParent() == null) {
			progressBox = new ProgressBox(getActivity());
			buyList = new ArrayList<BuyInfo>();
			adapter = null;
			condition.setUserId(0);
			condition.setPage(1);
			loadData(true);
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return view;
	}

	public void initView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_buy_list, container, false);

		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// The header means a pull from the start and triggers a refresh. The footer means
				// a pull from the end and loads the next page; it only appears after handleResult
				// sets mode BOTH.
				if (refreshView.isHeaderShown()) {
					doRefresh();
				} else if (refreshView.isFooterShown()) {
					doLoadMore();
				}
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		// 显示。
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the list's header view.
				BuyInfo buyInfo = buyList.get(position - 1);

				Intent intent = new Intent();
				intent.setClass(getActivity(), BuyDetailActivity.class);
				// The record itself travels as the "buyinfo" extra, so BuyInfo must match a
				// putExtra overload such as Serializable or Parcelable.
				intent.putExtra("buyinfo", buyInfo);
				BuyListFragment.this.startActivity(intent);
			}
		});
	}

	public void doFilter(BuyCondition cond) {
		// The adapter is notified before being dropped so the current list redraws empty, and the
		// next result then builds a fresh adapter.
		buyList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		adapter = null;
		condition.setBrandId(cond.getBrandId());
		condition.setModels(cond.getModels());
		condition.setCities(cond.getCities());

		condition.setPage(1);
		loadData(true);
	}

	/**
	 * Keeps the current filters and shows no progress box, since the pull header already signals
	 * loading.
	 */
	public void doRefresh() {
		buyList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		adapter = null;
		condition.setPage(1);
		loadData(false);
	}

	private void doLoadMore() {
		// The page counter advances before the request. handleResult rolls it back on an empty or
		// failed reply.
		condition.setPage(condition.getPage() + 1);
		loadData(false);
	}

	private void loadData(boolean showProgress) {
		if (showProgress)
			progressBox.show("读取数据...");

		Tasks.GetBuyListTask task = new Tasks.GetBuyListTask(new Tasks.OnGetBuyInfoListener() {
			@Override
			public void OnGetBuyInfoComplete(List<BuyInfo> result) {
				// A reply that arrives after the fragment has left its activity is dropped before
				// it can touch views or show a toast.
				if (getActivity() == null)
					return;
				handleResult(result);
			}
		});

		task.execute(condition);
	}

	@Override
	public void onDestroyView() {
		// Dismisses the progress box so it does not outlive the view that opened it.
		progressBox.dismiss();
		super.onDestroyView();
	}

	private void handleResult(List<BuyInfo> result) {
		// Nothing loaded at all shows the placeholder row, or the failure (null). The mode stays
		// PULL_FROM_START, so paging stays off.
		if (buyList.size() == 0 && (result == null || result.size() == 0)) {
			actualListView.setAdapter(new NoDataAdapter(getActivity(), android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
		} else {
			// Rows already exist here, so paging by pulling up is enabled.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			if (result == null || result.size() == 0) {
				// For example, a load-more moves page 2 to 3. An empty reply sets it back to 2, so
				// the next pull asks for page 3 again.
				condition.setPage(condition.getPage() - 1);
				Toast.makeText(getActivity(), result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
			} else {
				// The adapter wraps buyList itself, so after the first page a notify is enough to
				// show appended rows.
				buyList.addAll(result);
				if (adapter == null) {
					adapter = new CustomAdapter(getActivity(), android.R.layout.simple_list_item_1, buyList);
					actualListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Runs in every branch, so the pull animation and progress box always end.
		mPullRefreshListView.onRefreshComplete();
		progressBox.dismiss();
	}

	private class CustomAdapter extends ArrayAdapter<BuyInfo> {
		public CustomAdapter(Context context, int textViewResourceId, List<BuyInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each BuyInfoItemView is created once per recycled slot, and init rebinds it to the
			// record at this position.
			if (convertView == null) {
				convertView = new BuyInfoItemView(this.getContext());
			}

			BuyInfo buyInfo = this.getItem(position);
			((BuyInfoItemView) convertView).init(buyInfo);
			return convertView;
		}
	}
}
