/*
 * Shows brands grouped under letter header rows, loaded once on a background task, with a letter
 * side bar that jumps to each group. onCreate wires the publish button, row taps and side bar,
 * shows a progress box and starts LoadDataTask, whose result reaches handleResult on the UI
 * thread. handleResult fills itemList and letterPosMap, which the tap handler, the side bar
 * listener and CustomAdapter all read. Tapping a brand row stores its id on the application object
 * and opens SellListActivity. The publish button checks login and auth type before opening the
 * publish screen.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Global;
import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.controls.LetterSideBar;
import com.meltetec.domain.Brand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.CacheableImageView;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

public class SellMainActivity extends Activity {

    private ListView listView;
    private LetterSideBar sideBar;
    /**
     * Null until a non-empty load; the side bar listener checks for that before using it.
     */
    private HashMap<String, Integer> letterPosMap; /* 字母和该字母所在的listitem索引键值对 */
    /**
     * Header and brand rows in display order, so a ListView position indexes this list directly.
     */
    private List<BrandItem> itemList;
    private CustomAdapter adapter;

    private ProgressBox progressBox; /*进度条*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_main);

        Button publishButton = (Button)findViewById(R.id.publishButton);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPublish();
            }
        });

        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BrandItem bi = itemList.get(position);
                // Header rows carry no brand, so a tap on one does nothing; CustomAdapter also
                // marks them disabled.
                if(bi.brand != null){
                    MyApplication.getCurrent().setBrand(bi.brand.getId());

                    Intent intent = new Intent();
                    intent.setClass(SellMainActivity.this, SellListActivity.class);
                    intent.putExtra("brand", bi.brand);
                    startActivity(intent);
                }
            }
        });

        sideBar = (LetterSideBar)findViewById(R.id.sideBar);
        sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener(){
            @Override
            public void onTouchingLetterChanged(String letter) {
                // The side bar can report a letter that no brand starts with; such letters leave
                // the scroll position unchanged.
                if(letterPosMap != null && letterPosMap.containsKey(letter)){
                    listView.setSelection(letterPosMap.get(letter));
                }
            }
        });

        progressBox = new ProgressBox(this);
        // handleResult dismisses this box on every outcome, and onDestroy dismisses it as well if
        // the activity ends first.
        progressBox.show("读取数据...");
        LoadDataTask task = new LoadDataTask(this);
        task.execute(0);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    /**
     * Request codes for the publish and login screens that doPublish starts for a result.
     */
    private static final int REQUEST_PUBLISH = 1;
    private static final int REQUEST_LOGIN = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Three outcomes: if not logged in, a dialog offers login; if logged in with auth type 0, a
     * prompt asks for real-name verification; with any other auth type, the publish screen opens.
     */
    private void doPublish(){
        if (MyApplication.getCurrent().isLogged()) {
            if(MyApplication.getCurrent().getAuthType() != 0){
                Intent intent = new Intent();
                intent.setClass(SellMainActivity.this, SellPublishActivity.class);
                startActivityForResult(intent, REQUEST_PUBLISH);
            }
            else{
                MessageBox.prompt(this, "实名认证后才能发布车源。");
            }
        } else {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setMessage("登录后才能发布车源信息。")
                    .setCancelable(false)
                    .setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            Intent intent = new Intent();
                            intent.setClass(SellMainActivity.this, LoginActivity.class);
                            startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            dlg.show();
        }
    }

    private void handleResult(List<Brand> result){
        if(result == null || result.size() == 0){
            // Null means the fetch threw, because LoadDataTask turns any exception into null; an
            // empty list means no brands. Each case gets its own single-row message.
            listView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
        }
        else {
            letterPosMap = new HashMap<String, Integer>();
            itemList = new ArrayList<BrandItem>();

            // Brands under one letter keep the order they had in the result.
            HashMap<String, ArrayList<Brand>> brandMap = new HashMap<String, ArrayList<Brand>>();
            for (Brand brand : result) {
                // upper-cased to match the side bar's letters
                brand.setLetter(brand.getLetter().toUpperCase());
                if (!brandMap.containsKey(brand.getLetter())) {
                    brandMap.put(brand.getLetter(), new ArrayList<Brand>());
                }
                brandMap.get(brand.getLetter()).add(brand);
            }

            List<Map.Entry<String, ArrayList<Brand>>> groups = new ArrayList<Map.Entry<String, ArrayList<Brand>>>(brandMap.entrySet());
            // A HashMap has no order, so groups are sorted by key with String.compareTo, which
            // compares char codes; "A" comes before "B", and digits come before letters.
            Collections.sort(groups, new Comparator<Map.Entry<String, ArrayList<Brand>>>() {
                @Override
                public int compare(Map.Entry<String, ArrayList<Brand>> o1, Map.Entry<String, ArrayList<Brand>> o2) {
                    return o1.getKey().toString().compareTo(o2.getKey());
                }
            });

            // n is the list row index, header rows included
            int n = 0;
            // Example: groups A:[a1, a2] and B:[b1] give rows header A at 0, a1 at 1, a2 at 2,
            // header B at 3 and b1 at 4, so letterPosMap holds A→0 and B→3.
            for (int i = 0; i < groups.size(); i++) {
                Map.Entry<String, ArrayList<Brand>> entry = groups.get(i);
                itemList.add(new BrandItem(entry.getKey()));
                letterPosMap.put(entry.getKey(), n);
                n++;

                for (Brand brand : entry.getValue()) {
                    itemList.add(new BrandItem(brand));
                    n++;
                }
            }

            adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, itemList);
            listView.setAdapter(adapter);
        }

        // Reached on both branches, so the box closes whether or not data arrived.
        progressBox.dismiss();
    }

    /**
     * Type 0 is a header that sets only letter; type 1 is a brand row that sets only brand.
     */
    private class BrandItem{
        private String letter;
        private Brand brand;
        private int type = 0; //0, 标题，1，数据

        public BrandItem(String letter){
            type = 0;
            this.letter = letter;
        }
        public BrandItem(Brand brand){
            type = 1;
            this.brand = brand;
        }
    }

    /**
     * Renders the two row kinds with separate layouts, and lets the ListView recycle each kind
     * only into rows of the same kind.
     */
    private class CustomAdapter extends ArrayAdapter<BrandItem> {

        public CustomAdapter(Context context, int textViewResourceId, List<BrandItem> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Returns 0 for header rows and 1 for brand rows.
         */
        @Override
        public int getItemViewType(int position){
            // Reads the itemList field, which is the same list object handed to the constructor,
            // so it agrees with getItem.
            return itemList.get(position).type;
        }

        @Override
        public int getViewTypeCount(){
            // Must equal the number of distinct values getItemViewType returns. The ListView then
            // keeps a separate recycle pool per type, so convertView always has the layout for the
            // item's type.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled(){
            return false;
        }

        @Override
        public boolean isEnabled(int position){
            // Only brand rows can be clicked or selected.
            return itemList.get(position).type == 1;
        }

        private class ItemHolder {
            private TextView textView;
            private CacheableImageView imageView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BrandItem item = getItem(position);
            // Inflation happens only when there is no recycled view. A recycled view comes from
            // the same type pool, so its tagged holder fits the item, and a header holder's null
            // imageView is never touched.
            if (convertView == null) {
                if(item.type == 0){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_brand_header, null);
                    ItemHolder holder = new ItemHolder();
                    holder.textView = (TextView)convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                }
                else if(item.type == 1){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_brand_item, null);
                    ItemHolder holder = new ItemHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    holder.imageView = (CacheableImageView) convertView.findViewById(R.id.imageView);
                    convertView.setTag(holder);
                }
            }
            final ItemHolder holder = (ItemHolder) convertView.getTag();

            // 设置数据
            if(item.type == 0){
                holder.textView.setText(item.letter);
            }
            else if(item.type == 1){
                holder.textView.setText(item.brand.getName());
                // The image URL is built from the brand id and the value 60, and
                // CacheableImageView loads it from that URL.
                holder.imageView.setImageUrl(Global.getInstance().getBrandImageUrl(item.brand.getId(),60));
            }

            return convertView;
        }
    }

    /**
     * Holds the activity so the result can be passed back to handleResult.
     */
    private class LoadDataTask extends AsyncTask<Integer, Integer, List<Brand>> {
        private SellMainActivity activity;
        public LoadDataTask(SellMainActivity act){
            this.activity = act;
        }

        @Override
        protected List<Brand> doInBackground(Integer... params) {
            List<Brand> result;
            try {
                // Runs off the UI thread; any failure becomes null, which handleResult shows as a
                // load-failure message.
                result = DataClient.getInstance().getBrands();
            }
            catch (Exception e){
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Brand> result) {
            // onPostExecute runs on the UI thread, so handleResult can touch views safely.
            activity.handleResult(result);
        }
    }
}
