/*
 * Shows a paged list of payment orders fetched through DataClient in a pull-to-refresh list.
 * onCreate loads page 1. Pulling down goes through doRefresh and pulling up through doLoadMore;
 * both reach loadData, which starts a LoadDataTask off the UI thread. The task's result reaches
 * handleResult, which appends to orderList and binds or notifies CustomAdapter, or shows a
 * placeholder row or a toast. One Condition instance carries the page number across these calls,
 * and tapping a row has no action.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.controls.PayOrderItemView;
import com.meltetec.domain.PayOrder;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

public class MyOrdersActivity extends Activity {

    private ProgressBox progressBox;
    private PullToRefreshListView mPullRefreshListView;
    private CustomAdapter adapter;
    /**
     * Backing list of CustomAdapter: handleResult appends to it and doRefresh clears it, so
     * adapter row i is orderList.get(i).
     */
    private ArrayList<PayOrder> orderList;
    private ListView actualListView;
    /**
     * Page to request, counted from 1; the same instance is sent with every load.
     */
    private MyOrdersActivity.Condition condition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_orders);

        ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-up starts disabled; handleResult switches the mode to BOTH once orders are listed.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);


        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A shown header means a pull-down, which reloads from page 1. A shown footer
                // means a pull-up, which fetches the next page.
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

        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        progressBox = new ProgressBox(this);

        // The list and the page are set before the first load, so handleResult has state to
        // update.
        orderList = new ArrayList<PayOrder>();
        condition = new MyOrdersActivity.Condition();
        condition.page = 1;
        // 加载数据
        loadData(true);
    }

    /**
     * Clears the held orders and drops the adapter, so the next non-empty result binds a fresh
     * CustomAdapter. If page 1 comes back empty, the placeholder row is shown because orderList is
     * empty.
     */
    private void doRefresh() {
        orderList.clear();
        adapter = null;
        condition.page = 1;
        loadData(false);
    }

    private void doLoadMore() {
        // The page is advanced before the request; handleResult steps it back when it comes back
        // empty or fails.
        condition.page++;
        loadData(false);
    }

    /**
     * The progress box is shown only for the first load; pull gestures use the list's own
     * indicator. A new task is made on each call because an AsyncTask runs only once.
     */
    private void loadData(boolean showProgress) {
        if (showProgress)
            progressBox.show("读取数据...");

        //这里会调用子线程来读取数据
        LoadDataTask task = new LoadDataTask(this);
        task.execute(condition);


    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress box in case a load is still open when the screen closes.
        progressBox.dismiss();
        super.onDestroy();
    }

    private void handleResult(List<PayOrder> result) {
        // With no orders held and none returned, which includes right after a refresh, a
        // placeholder row is shown instead (null means the load failed).
        if (orderList.size() == 0
                && (result == null || result.size() == 0)) {

            // 首次加载没有任何数据时，直接显示数据为空
            actualListView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));

        } else {

            // From here on pull-up paging stays enabled, even across refreshes; only onCreate sets
            // the mode back.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

            if (result == null || result.size() == 0) {
                // The same page is asked for again on the next pull-up.
                condition.page--;
                // The toast tells a failed load (null) apart from the end of the data (empty
                // list). E.g. page 4 asked, empty: the page goes back to 3 and the toast says
                // there is no more.
                Toast.makeText(MyOrdersActivity.this, result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
            } else {
                orderList.addAll(result);

                // adapter is null on the first data and after doRefresh, so a CustomAdapter is
                // bound then. Later pages only notify it, since it wraps orderList itself.
                if (adapter == null) {
                    adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, orderList);
                    actualListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Ends the header or footer refreshing state in every outcome, so the pull indicator does
        // not stay visible.
        mPullRefreshListView.onRefreshComplete();
        progressBox.dismiss();
    }

    /**
     * Page holder shared by every LoadDataTask.
     */
    private class Condition {
        private int page;
    }

    private class CustomAdapter extends ArrayAdapter<PayOrder> {

        public CustomAdapter(Context context, int textViewResourceId, List<PayOrder> objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a PayOrderItemView is built only when there is none to reuse, and
            // init rebinds it to this position's order.
            if (null == convertView) {
                convertView = new PayOrderItemView(this.getContext());
            }

            PayOrder order = this.getItem(position);
            ((PayOrderItemView) convertView).init(order);

            return convertView;
        }
    }


    /**
     * Fetches the page named by Condition.page in the background and passes the orders, or null,
     * to handleResult.
     */
    public class LoadDataTask extends AsyncTask<MyOrdersActivity.Condition, Integer, List<PayOrder>> {

        private MyOrdersActivity activity;

        public LoadDataTask(MyOrdersActivity targetActivity) {
            this.activity = targetActivity;
        }

        @Override
        protected List<PayOrder> doInBackground(MyOrdersActivity.Condition... params) {
            List<PayOrder> data = null;
            try {

                // Only the first argument is read; loadData always passes exactly one Condition.
                MyOrdersActivity.Condition cond = params[0];

                data = DataClient.getInstance().getPayOrders(cond.page);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure hands null, which handleResult shows as a failed load.
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<PayOrder> result) {
            // onPostExecute runs on the UI thread, so handleResult may update views.
            activity.handleResult(result);
        }
    }
}
