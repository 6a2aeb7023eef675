package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.Global;
import com.meltetec.R;
import com.meltetec.controls.SellInfoItemView;
import com.meltetec.domain.Content;
import com.meltetec.domain.SellInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bridelio.framework.baidu.push.BaiduPush;
import bridelio.framework.controls.CustomListView;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.banner.BannerView;

/**
 * 主页面
 *
 */
public class MainActivity extends Activity {

    private CustomListView listView;
    private BannerView bannerView;

    private int backPressed = 0;
    private ProgressBox progressBox;
    private List<SellInfo> sellList;
    private List<Shortcut> scList;
    private ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions match scList indices because grid_data is built from scList in
                // the same order.
                Shortcut sc = scList.get(position);
                // For "activity" the data is a fully qualified class name. If the class cannot be
                // found, the stack trace is printed and nothing opens.
                if (sc.type.equals("activity")) {
                    Intent intent = new Intent();
                    try {
                        intent.setClass(MainActivity.this, Class.forName(sc.data));
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (sc.type.equals("content")) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, ContentActivity.class);
                    // For "content" the data must be a numeric id. Integer.parseInt throws on
                    // anything else, and that exception is not caught here.
                    intent.putExtra("id", Integer.parseInt(sc.data));
                    intent.putExtra("title", sc.text);
                    startActivity(intent);
                }
            }
        });

        // scList is filled after the click listener is attached. This works because the listener
        // only reads it when an item is clicked.
        scList = new ArrayList<Shortcut>();
        scList.add(new Shortcut(R.drawable.main_ico01, "我要买车", "activity", "com.meltetec.activity.BuyMainActivity"));
        scList.add(new Shortcut(R.drawable.main_ico02, "我要卖车", "activity", "com.meltetec.activity.SellMainActivity"));
        scList.add(new Shortcut(R.drawable.main_ico03, "易买车讯", "activity", "com.meltetec.activity.InfoMainActivity"));
        scList.add(new Shortcut(R.drawable.main_ico04, "定金寻车", "activity", "com.meltetec.activity.BuyPublish2Activity"));
        scList.add(new Shortcut(R.drawable.main_ico05, "验车服务", "content", "101"));
        scList.add(new Shortcut(R.drawable.main_ico06, "易达物流", "content", "102"));
        scList.add(new Shortcut(R.drawable.main_ico07, "易买车险", "content", "103"));
        scList.add(new Shortcut(R.drawable.main_ico08, "电动汽车", "content", "104"));

        ArrayList<HashMap<String, Object>> grid_data = new ArrayList<HashMap<String, Object>>();
        for (Shortcut sc : scList) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("image", sc.imgId);
            data.put("text", sc.text);
            grid_data.add(data);
        }

        gridView.setAdapter(new SimpleAdapter(this, grid_data, R.layout.gridview_shortcut_item,
                new String[]{"image", "text"}, new int[]{R.id.image, R.id.text}));

        bannerView = (BannerView) findViewById(R.id.bannerView);

        listView = (CustomListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used unchanged as the index into sellList, the same list the
                // adapter shows. sellList stays null until the first sell-info load completes,
                // which is also when the adapter is set.
                SellInfo sellInfo = sellList.get(position);
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SellDetailActivity.class);
                intent.putExtra("sellinfo", sellInfo);
                startActivity(intent);
            }
        });

        progressBox = new ProgressBox(this);
        // Only the sell-info load (loadSellInfoComplete) or onDestroy dismisses this box. The
        // content load does not.
        progressBox.show("load data...");

        BaiduPush.register(this, Global.getInstance().getAppVersion());

        loadData();
    }

    private void loadData() {
        // The two tasks run independently, so their completions may arrive in either order.
        LoadContentTask contentTask = new LoadContentTask(this);
        contentTask.execute(0);

        LoadSellInfoTask sellTask = new LoadSellInfoTask(this);
        sellTask.execute(0);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the box in case a load is still running when the activity goes away.
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here means the first back press after returning to this screen shows the toast
        // again.
        backPressed = 0;
    }

    public void refresh() {
        // y = 0 returns the page to the top before reloading.
        scrollView.scrollTo(8, 0);
        loadData();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bRet = true;

        // The key action is not checked. The first back event (the down event of the first press)
        // is consumed and only shows the toast. Its up event and every later back event go to the
        // default handling until onResume resets the counter.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && backPressed == 0) {
            Toast.makeText(this, "再按一次返回键退出。", Toast.LENGTH_LONG).show();
            backPressed++;
            return bRet;
        }

        bRet = super.dispatchKeyEvent(event);

        return bRet;
    }

    /**
     * The task holds the activity and calls back into it on the UI thread when it finishes.
     */
    private class LoadContentTask extends AsyncTask<Integer, Integer, List<Content>> {

        private MainActivity activity;

        public LoadContentTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<Content> doInBackground(Integer... params) {
            // Any exception leaves this null, so callers receive null on failure.
            List<Content> contents = null;
            try {
                contents = DataClient.getInstance().getContents();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return contents;
        }

        @Override
        protected void onPostExecute(List<Content> results) {
            activity.loadContentsComplete(results);
        }
    }

    private void loadContentsComplete(List<Content> list) {
        ArrayList<BannerView.BannerItem> itemList = new ArrayList<BannerView.BannerItem>();

        // a failed load yields null
        if (list != null) {
            for (Content c : list) {
                // The image URL is sized to the banner's current width and height. Before the
                // banner's first layout both are 0.
                itemList.add(new BannerView.BannerItem(Global.getInstance().getImageUrl("" + c.getImageId(), bannerView.getWidth(), bannerView.getHeight()), c));
            }
        }
        bannerView.setBannerItems(itemList);

        // The click listener is replaced on every load.
        bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {
            @Override
            public void OnItemClick(BannerView.BannerItem item, int position) {
                // The tag is the Content attached when the item was built above.
                Content cntn = (Content) item.getTag();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ContentActivity.class);
                intent.putExtra("id", cntn.getId());
                intent.putExtra("title", cntn.getTitle());
                startActivity(intent);
            }
        });
    }

    private class LoadSellInfoTask extends AsyncTask<Integer, Integer, List<SellInfo>> {

        private MainActivity activity;

        public LoadSellInfoTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<SellInfo> doInBackground(Integer... params) {
            List<SellInfo> sellInfos = null;

            try {
                sellInfos = DataClient.getInstance().getSellInfos();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return sellInfos;
        }

        @Override
        protected void onPostExecute(List<SellInfo> results) {
            activity.loadSellInfoComplete(results);
        }
    }

    private void loadSellInfoComplete(List<SellInfo> list) {
        progressBox.dismiss();
        // a failed load yields null
        sellList = list != null ? list : new ArrayList<SellInfo>();

        // The adapter always gets a non-null list, so a failed load shows an empty list.
        CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, sellList);
        listView.setAdapter(adapter);
    }

    /**
     * Describes one grid entry: its icon, its label, and what a click opens.
     */
    private class Shortcut {
        public Shortcut(int imgId, String text, String type, String data) {
            this.imgId = imgId;
            this.text = text;
            this.type = type;
            this.data = data;
        }

        private int imgId;
        private String text;
        private String type;        // activity or content
        private String data;        // activity name or content id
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
            // Rows are reused. Every row view this adapter creates is a SellInfoItemView, so the
            // cast below holds.
            if (convertView == null) {
                convertView = new SellInfoItemView(getContext());
            }

            SellInfo sellInfo = getItem(position);

            SellInfoItemView view = (SellInfoItemView) convertView;
            view.init(sellInfo);

            return convertView;
        }
    }
}
