/*
 * Builds the home screen: a grid of eight fixed shortcuts, a banner filled from a content list,
 * and a list of sell entries. onCreate wires the views, shows a progress box and starts two
 * background tasks through loadData. Each task hands its result back on the UI thread to its own
 * completion method, which fills either the banner or the list. Only the sell-list completion
 * dismisses the progress box. The back key is intercepted once per resume so that leaving takes a
 * second press.
 */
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

    /**
     * Shows the sell entries; a tap indexes sellList by the same position, so the list and its
     * adapter must stay in step.
     */
    private CustomListView listView;
    private BannerView bannerView;

    /**
     * Back presses intercepted since the last resume; 0 means the next back press only shows a
     * toast.
     */
    private int backPressed = 0;
    /**
     * Shown in onCreate and dismissed when the sell list arrives or the activity is destroyed,
     * whichever comes first.
     */
    private ProgressBox progressBox;
    /**
     * Null until the first sell load completes, then replaced as a whole on each load rather than
     * appended to.
     */
    private List<SellInfo> sellList;
    /**
     * Kept in the same order as the grid's data, so a grid position maps directly to a shortcut.
     */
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
                // An "activity" entry reflects on its data as a full class name; if the class is
                // missing, the exception is only logged and the tap does nothing.
                Shortcut sc = scList.get(position);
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
                    // A "content" entry's data is parsed as the page id, e.g. "101" becomes 101,
                    // and its label becomes the page title.
                    intent.putExtra("id", Integer.parseInt(sc.data));
                    intent.putExtra("title", sc.text);
                    startActivity(intent);
                }
            }
        });

        // The first four shortcuts open activities by class name and the last four open content
        // pages by numeric id.
        scList = new ArrayList<Shortcut>();
        scList.add(new Shortcut(R.drawable.main_ico01, "我要买车", "activity", "com.meltetec.activity.BuyMainActivity"));
        scList.add(new Shortcut(R.drawable.main_ico02, "我要卖车", "activity", "com.meltetec.activity.SellMainActivity"));
        scList.add(new Shortcut(R.drawable.main_ico03, "易买车讯", "activity", "com.meltetec.activity.InfoMainActivity"));
        scList.add(new Shortcut(R.drawable.main_ico04, "定金寻车", "activity", "com.meltetec.activity.BuyPublish2Activity"));
        scList.add(new Shortcut(R.drawable.main_ico05, "验车服务", "content", "101"));
        scList.add(new Shortcut(R.drawable.main_ico06, "易达物流", "content", "102"));
        scList.add(new Shortcut(R.drawable.main_ico07, "易买车险", "content", "103"));
        scList.add(new Shortcut(R.drawable.main_ico08, "电动汽车", "content", "104"));

        // Each map carries the keys "image" and "text", which SimpleAdapter binds by position to
        // R.id.image and R.id.text.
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
                SellInfo sellInfo = sellList.get(position);
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SellDetailActivity.class);
                intent.putExtra("sellinfo", sellInfo);
                startActivity(intent);
            }
        });

        // Stays up until the sell list arrives; the banner load finishing first does not dismiss
        // it.
        progressBox = new ProgressBox(this);
        progressBox.show("load data...");

        // Registers for push messages, passing the app version held by Global.
        BaiduPush.register(this, Global.getInstance().getAppVersion());

        loadData();
    }

    /**
     * Starts both fetches at once; they finish in no fixed order, and each one updates only its
     * own view.
     */
    private void loadData() {
        LoadContentTask contentTask = new LoadContentTask(this);
        contentTask.execute(0);

        LoadSellInfoTask sellTask = new LoadSellInfoTask(this);
        sellTask.execute(0);
    }

    @Override
    protected void onDestroy() {
        // Closes the box even when the activity ends before the sell list has arrived.
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the back-key interception each time the screen returns to the front.
        backPressed = 0;
    }

    /**
     * Reloads the banner and the list without showing the progress box again; the dismiss in
     * loadSellInfoComplete still runs, which is harmless.
     */
    public void refresh() {
        scrollView.scrollTo(8, 0);
        loadData();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bRet = true;

        // The first back press is consumed and shows a "press again to exit" toast; every later
        // key event, including the next back press, takes the default path, which finishes the
        // activity.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && backPressed == 0) {
            Toast.makeText(this, "再按一次返回键退出。", Toast.LENGTH_LONG).show();
            backPressed++;
            return bRet;
        }

        bRet = super.dispatchKeyEvent(event);

        return bRet;
    }

    /**
     * Fetches the banner contents off the UI thread; any exception is logged and null is returned,
     * so a failure reaches onPostExecute as null.
     */
    private class LoadContentTask extends AsyncTask<Integer, Integer, List<Content>> {

        private MainActivity activity;

        public LoadContentTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<Content> doInBackground(Integer... params) {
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
        // Creates one banner item per content, with an image URL sized to the banner's current
        // width and height, and attaches the Content as the item's tag so the click handler can
        // read it back.
        ArrayList<BannerView.BannerItem> itemList = new ArrayList<BannerView.BannerItem>();

        // a failed load yields null
        if (list != null) {
            for (Content c : list) {
                itemList.add(new BannerView.BannerItem(Global.getInstance().getImageUrl("" + c.getImageId(), bannerView.getWidth(), bannerView.getHeight()), c));
            }
        }
        // An empty or failed load still sets an empty item list, which replaces any previous
        // items.
        bannerView.setBannerItems(itemList);

        bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {
            @Override
            public void OnItemClick(BannerView.BannerItem item, int position) {
                // The tag set while building the items is always a Content, so this cast holds.
                Content cntn = (Content) item.getTag();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ContentActivity.class);
                intent.putExtra("id", cntn.getId());
                intent.putExtra("title", cntn.getTitle());
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches the sell entries the same way, so a failure also arrives as null.
     */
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
        // Dismissed before the null check, so the box closes whether the load succeeded or failed.
        progressBox.dismiss();
        // a failed load yields null
        sellList = list != null ? list : new ArrayList<SellInfo>();

        // A new adapter is attached on every load; since simple_list_item_1 is never inflated,
        // each row is built in CustomAdapter.getView.
        CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, sellList);
        listView.setAdapter(adapter);
    }

    /**
     * A shortcut's type decides how its data is read: as a class name or as a numeric content id.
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

    /**
     * Builds every row as a SellInfoItemView; the layout id given to the superclass goes unused
     * because getView is overridden.
     */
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
            if (convertView == null) {
                // Only creates a new row view when there is none to recycle; a recycled view is
                // rebound through init for its new position.
                convertView = new SellInfoItemView(getContext());
            }

            SellInfo sellInfo = getItem(position);

            SellInfoItemView view = (SellInfoItemView) convertView;
            view.init(sellInfo);

            return convertView;
        }
    }
}
