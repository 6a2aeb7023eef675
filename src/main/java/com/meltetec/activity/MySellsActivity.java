/*
 * Shows a paged list of sell listings for the user id held by MyApplication in a pull-to-refresh
 * list, and opens a detail screen for a tapped listing. onCreate builds a SellCondition with page
 * 1 and that user id, then loads. Pulling down calls doRefresh and pulling up calls doLoadMore;
 * both go through loadData, which starts a Tasks.GetSellListTask whose listener passes the result
 * to handleResult. handleResult appends to sellList and binds or notifies CustomAdapter, or shows
 * a placeholder row or a toast. When the detail screen returns RESULT_OK, the list reloads from
 * page 1 with the progress box shown.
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
import com.meltetec.controls.SellInfoItem2View;
import com.meltetec.domain.Brand;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

public class MySellsActivity extends Activity {

    /**
     * Request code for the detail screen; onActivityResult reloads only for this code together
     * with RESULT_OK.
     */
    private static final int REQUEST_DETAIL = 1;

    private ProgressBox progressBox;
    private PullToRefreshListView mPullRefreshListView;
    private CustomAdapter adapter;
    /**
     * Backing list of CustomAdapter, so adapter row i is sellList.get(i); handleResult appends to
     * it and doRefresh clears it.
     */
    private ArrayList<SellInfo> sellList;
    private ListView actualListView;
    /**
     * Holds the page and the user id; the same instance goes with every request.
     */
    private SellCondition condition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_sells);

        ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-up starts disabled; handleResult switches the mode to BOTH once listings are shown.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A shown header means a pull-down, which reloads from page 1 without the progress
                // box. A shown footer means a pull-up, which fetches the next page.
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
                // row 0 is the list's header
                SellInfo info = sellList.get(position - 1);

                Intent intent = new Intent();
                intent.setClass(MySellsActivity.this, SellDetail2Activity.class);
                // The whole SellInfo goes into the extras, so it must be Parcelable or
                // Serializable. The detail screen's outcome comes back in onActivityResult.
                intent.putExtra("sellinfo", info);
                startActivityForResult(intent, REQUEST_DETAIL);
            }
        });

        progressBox = new ProgressBox(this);

        sellList = new ArrayList<SellInfo>();
        condition = new SellCondition();
        condition.setPage(1);
        // The user id is read once here; a refresh keeps it and only resets the page.
        condition.setUserId(MyApplication.getCurrent().getUserId());
        // 加载数据
        loadData(true);
    }

    /**
     * Clears sellList and notifies the old adapter so the rows vanish at once, then drops it so
     * handleResult binds a new one. showProgress is false for a pull-down, which has its own
     * indicator, and true after the detail screen returns.
     */
    private void doRefresh(boolean showProgress) {
        sellList.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        adapter = null;
        condition.setPage(1);
        loadData(showProgress);
    }

    private void doLoadMore() {
        // The page is advanced before the request; handleResult steps it back when that page comes
        // back empty or fails.
        condition.setPage(condition.getPage() + 1);
        loadData(false);
    }

    private void loadData(boolean showProgress) {
        if (showProgress)
            progressBox.show("读取数据...");

        // The listener routes the task's list straight to handleResult, which treats null as a
        // failed load and an empty list as no more data.
        Tasks.GetSellListTask task = new Tasks.GetSellListTask(new Tasks.OnGetSellInfoListener() {
            @Override
            public void OnGetSellInfoComplete(List<SellInfo> result) {
                handleResult(result);
            }
        });
        task.execute(condition);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a detail screen closed without RESULT_OK, leaves the list as
        // it is.
        if (REQUEST_DETAIL == requestCode && RESULT_OK == resultCode) {
            doRefresh(true);
        }
    }

    /**
     * If nothing is held and nothing came back, a single placeholder row says whether the load
     * failed or found nothing. Otherwise an empty or failed page undoes doLoadMore's increment and
     * shows a toast, e.g. page 3 asked and empty goes back to 2, and a non-empty page is appended.
     */
    private void handleResult(List<SellInfo> result) {
        if (sellList.size() == 0
                && (result == null || result.size() == 0)) {

            // 首次加载没有任何数据时，直接显示数据为空
            actualListView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));

        } else {

            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

            if (result == null || result.size() == 0) {
                condition.setPage(condition.getPage() - 1);
                Toast.makeText(MySellsActivity.this, result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
            } else {
                sellList.addAll(result);

                // adapter is null on the first data and after doRefresh, so a CustomAdapter is
                // bound then. Later pages only notify it, since it wraps sellList itself.
                if (adapter == null) {
                    adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, sellList);
                    actualListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Ends the pull indicator and the progress box in every outcome.
        mPullRefreshListView.onRefreshComplete();
        progressBox.dismiss();
    }

    private class Condition {
        private int page;
        private Brand brand;
    }

    private class CustomAdapter extends ArrayAdapter<SellInfo> {

        public CustomAdapter(Context context, int textViewResourceId, List<SellInfo> objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a SellInfoItem2View is built only when there is none to reuse,
            // and init rebinds it to this position's listing.
            if (null == convertView) {
                convertView = new SellInfoItem2View(this.getContext());
            }

            SellInfo si = this.getItem(position);
            ((SellInfoItem2View) convertView).init(si);

            return convertView;
        }
    }
}
