/*
 * Lists the current user's buy requests one page at a time. A BuyCondition holds the user id and
 * the page number; loadData hands it to a background task whose result goes to handleResult.
 * handleResult either shows a placeholder, rolls the page back with a toast, or appends to buyList
 * and refreshes the adapter. Pulling down reloads from page 1. Pulling up, enabled only after the
 * first data arrives, fetches the next page. Coming back from a detail screen with RESULT_OK
 * reloads everything with the progress box shown.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.controls.BuyInfoItem2View;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

public class MyBuysActivity extends Activity {

    /**
     * Request code for the detail screen; an OK result from it triggers a full refresh.
     */
    private static final int REQUEST_DETAIL = 1;
    private ListView actualListView;
    /**
     * Null means no data adapter is attached yet; handleResult creates one on the first non-empty
     * page after a refresh.
     */
    private CustomAdapter adapter;
    /**
     * Holds every page loaded since the last refresh and backs the adapter directly, so appending
     * and then notifying shows the new rows.
     */
    private ArrayList<BuyInfo> buyList;
    private PullToRefreshListView mPullRefreshListView;
    private ProgressBox progressBox;
    /**
     * Its page number is changed by doRefresh, doLoadMore and handleResult, and it is passed as is
     * to each fetch.
     */
    private BuyCondition condition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_buys);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // 设置刷新模式
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Pulling down refreshes without the progress box; pulling up loads the next page.
                if (refreshView.isHeaderShown()) {
                    doRefresh(false);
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

        actualListView = mPullRefreshListView.getRefreshableView();

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list's header view.
                BuyInfo buyInfo = buyList.get(position - 1);

                Intent intent = new Intent();
                intent.setClass(MyBuysActivity.this, BuyDetail2Activity.class);
                intent.putExtra("buyinfo", buyInfo);
                // Started for a result so that a RESULT_OK return reloads the list.
                startActivityForResult(intent, REQUEST_DETAIL);
            }
        });

        progressBox = new ProgressBox(this);
        buyList = new ArrayList<BuyInfo>();
        condition = new BuyCondition();
        condition.setPage(1);
        // The list is limited to the user that the application reports as current.
        condition.setUserId(MyApplication.getCurrent().getUserId());

        loadData(true);
    }

    private void doRefresh(boolean showProgress) {
        // Clears the rows and notifies the old adapter so they vanish at once; dropping the
        // adapter makes handleResult attach a new one, which also replaces a placeholder.
        buyList.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        adapter = null;
        // The pull mode is not reset here, so pull-up stays enabled after the first refresh that
        // found data.
        condition.setPage(1);
        loadData(showProgress);
    }

    private void doLoadMore() {
        // The page is advanced before loading. handleResult rolls it back on an empty or failed
        // result, so the next load-more asks for the same page again.
        condition.setPage(condition.getPage() + 1);
        loadData(false);
    }

    /**
     * The progress box is shown only for the first load and for a reload after the detail screen.
     */
    private void loadData(boolean showProgress) {
        if (showProgress) {
            progressBox.show("读取数据...");
        }

        Tasks.GetBuyListTask getBuyListTask = new Tasks.GetBuyListTask(new Tasks.OnGetBuyInfoListener() {
            @Override
            public void OnGetBuyInfoComplete(List<BuyInfo> result) {
                handleResult(result);
            }
        });
        getBuyListTask.execute(condition);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_DETAIL == requestCode && Activity.RESULT_OK == resultCode) {
            doRefresh(true);
        }
    }

    private void handleResult(List<BuyInfo> result) {
        // The placeholder (or the failure, null) is shown only when nothing has been loaded at all.
        // In that case the mode is not switched to BOTH.
        if (buyList.size() == 0 && (result == null || result.size() == 0)) {
            actualListView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
        } else {
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

            // A failed load (null) reports the failure and an empty page no more data; either way
            // the page is rolled back for the next load-more.
            if (result == null || result.size() == 0) {
                condition.setPage(condition.getPage() - 1);
                Toast.makeText(this, result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
            } else {
                // Appends to the existing list, so page 2's rows follow page 1's; the adapter is
                // created and attached only on the first non-empty page after a refresh.
                buyList.addAll(result);
                if (adapter == null) {
                    adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, buyList);
                    actualListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Both run on every branch, so the pull animation stops and the box closes even after a
        // failure or a placeholder.
        mPullRefreshListView.onRefreshComplete();
        progressBox.dismiss();
    }

    /**
     * Builds every row as a BuyInfoItem2View; the layout id given to the superclass goes unused
     * because getView is overridden.
     */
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
            if (convertView == null) {
                // Only creates a new row view when there is none to recycle; a recycled view is
                // rebound through init for its new position.
                convertView = new BuyInfoItem2View(getContext());
            }

            BuyInfo buyInfo = getItem(position);

            BuyInfoItem2View view = (BuyInfoItem2View) convertView;
            view.init(buyInfo);

            return convertView;
        }
    }
}
