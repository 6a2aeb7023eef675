/*
 * Shows a paged list of messages fetched through DataClient in a pull-to-refresh list, and opens a
 * screen chosen by a message's kind when its row is tapped. onCreate wires the list and loads page
 * 1. Pulling down calls doRefresh and pulling up calls doLoadMore; both go through loadData, which
 * starts a LoadDataTask off the UI thread. The task hands its list to handleResult, which appends
 * to msgList and binds or notifies the adapter, or shows a placeholder row or a toast. One
 * Condition instance carries the page number across these calls. A tap also starts a
 * MarkMessageAsReadTask with the message's id.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.meltetec.controls.MessageItemView;
import com.meltetec.domain.Message;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.pulltorefresh.PullToRefreshBase;
import bridelio.framework.controls.pulltorefresh.PullToRefreshListView;

public class MyMessagesActivity extends Activity {

    private ProgressBox progressBox;
    private PullToRefreshListView mPullRefreshListView;
    private CustomAdapter adapter;
    /**
     * Backing list of CustomAdapter: handleResult appends to it and doRefresh clears it, so
     * adapter row i is msgList.get(i).
     */
    private ArrayList<Message> msgList;
    private ListView actualListView;
    /**
     * Page to request, counted from 1. It is set to 1 on create and on refresh, raised by
     * doLoadMore, and lowered again by handleResult.
     */
    private MyMessagesActivity.Condition condition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_messages);

        ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-up starts disabled; handleResult switches the mode to BOTH once messages are
        // listed, which enables paging.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);


        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A shown header means a pull-down from the top, which reloads from page 1. A
                // shown footer means a pull-up at the bottom, which fetches the next page.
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
        // A tap restyles the row, marks the message read in the background and opens a screen by
        // msgKind; any kind other than the four checked below opens nothing.
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MessageItemView)view).makeStyle(1);

                // the pull-to-refresh header occupies the first row
                Message msg = msgList.get(position - 1);

                //把消息标记为已读,不用管结果，该任务只跑一次，执行完毕后就不存在了
                MarkMessageAsReadTask task = new MarkMessageAsReadTask();
                task.execute(msg.getId());

                //下面根据消息的类型来决定进入哪个页面
                if(msg.getMsgKind().equals("url")){
                    Intent intent = new Intent();
                    intent.setClass(MyMessagesActivity.this,BrowserActivity.class);
                    // For url messages the biz data is passed on unchanged as the page to load.
                    intent.putExtra("url", msg.getBizData());
                    startActivity(intent);
                }
                else if(msg.getMsgKind().equals("content")){
                    Intent intent = new Intent();
                    intent.setClass(MyMessagesActivity.this,ContentActivity.class);
                    // For content, buy1 and buy2 the biz data must be a decimal integer id, e.g.
                    // "42" gives 42; Integer.parseInt throws NumberFormatException on any other
                    // text.
                    intent.putExtra("id", Integer.parseInt(msg.getBizData()));
                    intent.putExtra("title",msg.getTitle());
                    startActivity(intent);
                }
                else if(msg.getMsgKind().equals("buy1")){
                    Intent intent = new Intent();
                    intent.setClass(MyMessagesActivity.this,BuyDetailActivity.class);
                    intent.putExtra("id", Integer.parseInt(msg.getBizData()));
                    startActivity(intent);
                }
                else if(msg.getMsgKind().equals("buy2")){
                    Intent intent = new Intent();
                    intent.setClass(MyMessagesActivity.this,BuyDetail2Activity.class);
                    intent.putExtra("id", Integer.parseInt(msg.getBizData()));
                    startActivity(intent);
                }
            }
        });

        progressBox = new ProgressBox(this);

        // The list and the page are set before the first load, so handleResult always has state to
        // update.
        msgList = new ArrayList<Message>();
        condition = new MyMessagesActivity.Condition();
        condition.page = 1;
        // 加载数据
        loadData(true);
    }

    /**
     * Clears the list and notifies the old adapter so the rows vanish at once, then drops the
     * adapter so handleResult binds a fresh one. If page 1 then comes back empty, the placeholder
     * row is shown because msgList is empty.
     */
    private void doRefresh() {
        msgList.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        adapter = null;
        condition.page = 1;
        loadData(false);
    }

    /**
     * The page is advanced before the request; handleResult steps it back when that page is empty
     * or fails. E.g. page 3 becomes 4, comes back empty and returns to 3, so the next pull-up asks
     * for 4 again.
     */
    private void doLoadMore() {
        condition.page++;
        loadData(false);
    }

    /**
     * The progress box is shown only when asked, i.e. for the first load; pull gestures show the
     * list's own indicator. A new task is made on each call because an AsyncTask can be executed
     * only once.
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

    /**
     * Receives null for a failed load or a page of messages. If nothing is held and nothing came
     * back, a single placeholder row shows the failure or empty text. Otherwise an empty or failed
     * page undoes the page increment and shows a toast, and a non-empty page is appended.
     */
    private void handleResult(List<Message> result) {
        if (msgList.size() == 0
                && (result == null || result.size() == 0)) {

            // 首次加载没有任何数据时，直接显示数据为空
            actualListView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));

        } else {

            // From here on pull-up paging stays enabled, across refreshes too, since only onCreate
            // sets the mode back.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

            if (result == null || result.size() == 0) {
                Toast.makeText(MyMessagesActivity.this, result == null ? "读取数据失败，请稍后重试。" : "没有数据啦。", Toast.LENGTH_LONG).show();
                // This branch is reached only when messages are already held, so it only undoes a
                // doLoadMore increment. An empty first load or refresh takes the placeholder
                // branch instead.
                condition.page--;
            } else {
                msgList.addAll(result);

                // adapter is null on the first data and after doRefresh, so a CustomAdapter is
                // bound then. Later pages only notify it, because it wraps msgList itself.
                if (adapter == null) {
                    adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, msgList);
                    actualListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Ends the header or footer refreshing state in every outcome; without this the pull
        // indicator stays visible.
        mPullRefreshListView.onRefreshComplete();
        progressBox.dismiss();
    }

    /**
     * Mutable page holder passed to LoadDataTask; the same instance is reused for every request.
     */
    private class Condition {
        private int page;
    }

    private class CustomAdapter extends ArrayAdapter<Message> {

        public CustomAdapter(Context context, int textViewResourceId, List<Message> objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a MessageItemView is built only when there is none to reuse, and
            // init rebinds it to the item at this position.
            if (null == convertView) {
                convertView = new MessageItemView(this.getContext());
            }

            Message msg = this.getItem(position);
            ((MessageItemView) convertView).init(msg);

            return convertView;
        }
    }


    /**
     * Loads one page in the background. Any exception is printed and turned into null, which
     * handleResult reports as a failed load; an empty list means there is no more data.
     */
    public class LoadDataTask extends AsyncTask<MyMessagesActivity.Condition, Integer, List<Message>> {

        private MyMessagesActivity activity;

        public LoadDataTask(MyMessagesActivity targetActivity) {
            this.activity = targetActivity;
        }

        @Override
        protected List<Message> doInBackground(MyMessagesActivity.Condition... params) {
            List<Message> data = null;
            try {

                // Only the first argument is read; loadData always passes exactly one Condition.
                MyMessagesActivity.Condition cond = params[0];

                DataClient client = DataClient.getInstance();
                data = client.getMessages(cond.page);
            } catch (Exception ex) {
                ex.printStackTrace();
                data = null;
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<Message> result) {
            // onPostExecute runs on the UI thread, so handleResult may update views.
            activity.handleResult(result);
        }
    }

    //这里是另一个子线程，执行将消息标记为已读的操作
    public class MarkMessageAsReadTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            DataClient client = DataClient.getInstance();
            // params[0] is the message id that the row click passes in.
            client.markMessageAsRead(params[0]);

            return null;
        }

    }
}
