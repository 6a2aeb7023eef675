/*
 * Shows a brand list fetched in the background, grouped under letter headers, and hands off to the
 * model picker. onCreate wires the list and side bar, shows a progress box and starts
 * LoadDataTask. Its onPostExecute calls handleResult on the UI thread, which fills itemList,
 * letterPosMap and the adapter that both listeners then read. Tapping a brand stores its id in
 * MyApplication's current object and starts ChooseVehicleActivity for a result. An OK result is
 * passed on unchanged to this activity's caller, so the chosen vehicle flows back through both
 * screens.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class ChooseVehicle2Activity extends Activity {

    /**
     * Request code checked in onActivityResult; results from any other request are ignored.
     */
    private static final int REQUEST_CHOOSE_VEHICLE = 1;

    private LetterSideBar sideBar;
    private ListView listView;
    private ProgressBox progressBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_vehicle2);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BrandItem bi = itemList.get(position);
                // Header rows carry no brand. The adapter also disables them, so this check is a
                // second guard against starting the next screen without a brand.
                if (bi.brand != null) {
                    // ChooseVehicleActivity reads the brand id from this shared object rather than
                    // from the "brand" extra, so it must be set before that activity starts.
                    MyApplication.getCurrent().setBrand(bi.brand.getId());
                    Intent intent = new Intent();
                    intent.setClass(ChooseVehicle2Activity.this, ChooseVehicleActivity.class);
                    intent.putExtra("brand", bi.brand);
                    startActivityForResult(intent, REQUEST_CHOOSE_VEHICLE);
                }
            }
        });

        sideBar = (LetterSideBar) findViewById(R.id.sideBar);
        sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // letterPosMap stays null until data has loaded, and only letters that have brands
                // are keys, so touches before loading or on empty letters do nothing.
                if (letterPosMap != null && letterPosMap.containsKey(letter)) {
                    listView.setSelection(letterPosMap.get(letter));
                }
            }
        });

        // Created before the task starts because both handleResult and onDestroy dismiss it.
        progressBox = new ProgressBox(this);
        progressBox.show("读取数据...");
        LoadDataTask task = new LoadDataTask(this);
        task.execute(0);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves this screen open so the user can choose another brand.
        if (requestCode == REQUEST_CHOOSE_VEHICLE &&
                Activity.RESULT_OK == resultCode) {

            // Reusing the returned Intent keeps the "vehicle" extra set by ChooseVehicleActivity,
            // so this activity's caller receives it.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Rows in display order, with headers and brands interleaved; indices equal ListView
     * positions, and the adapter and click listener read it directly.
     */
    private List<BrandItem> itemList;
    /**
     * Maps each header letter to that header's row index in itemList, for side-bar jumps.
     */
    private HashMap<String, Integer> letterPosMap;
    private CustomAdapter adapter;

    private void handleResult(List<Brand> result) {
        // A failed load also lands here, because LoadDataTask turns exceptions into an empty list,
        // so a failure and a brand-less result show the same no-data row.
        if (result == null || result.size() == 0) {
            listView.setAdapter(new NoDataAdapter(this,
                    android.R.layout.simple_list_item_1, "暂无数据."));
        } else {
            // group brands by upper-case initial letter, letters sorted, each group led by a header item
            letterPosMap = new HashMap<>();
            itemList = new ArrayList<>();
            HashMap<String, ArrayList<Brand>> brandMap = new HashMap<>();
            for (Brand brand : result) {
                // Letters are upper-cased in place on the Brand objects, so "a" and "A" fall into
                // one group and headers always show the upper-case form.
                brand.setLetter(brand.getLetter().toUpperCase());
                if (!brandMap.containsKey(brand.getLetter())) {
                    brandMap.put(brand.getLetter(), new ArrayList<Brand>());
                }
                brandMap.get(brand.getLetter()).add(brand);
            }
            List<Map.Entry<String, ArrayList<Brand>>> tmpList = new ArrayList<Map.Entry<String, ArrayList<Brand>>>(brandMap.entrySet());
            // HashMap keeps no order, so the entries are sorted by key with String.compareTo,
            // which orders by character code.
            Collections.sort(tmpList, new Comparator<Map.Entry<String, ArrayList<Brand>>>() {
                @Override
                public int compare(Map.Entry<String, ArrayList<Brand>> o1, Map.Entry<String, ArrayList<Brand>> o2) {
                    return o1.getKey().toString().compareTo(o2.getKey());
                }
            });
            // position counts rows as they are added. For brands lettered A, b, B the rows are
            // header A(0), A(1), header B(2), b(3), B(4), giving letterPosMap {A=0, B=2}. Brands
            // within a group keep the order the server returned them in.
            int position = 0;
            for (int i = 0; i < tmpList.size(); i++) {
                Map.Entry<String, ArrayList<Brand>> entry = tmpList.get(i);
                itemList.add(new BrandItem(entry.getKey()));
                letterPosMap.put(entry.getKey(), position);
                position++;

                for (Brand brand : entry.getValue()) {
                    itemList.add(new BrandItem(brand));
                    position++;
                }
            }

            adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, itemList);
            listView.setAdapter(adapter);
        }

        progressBox.dismiss();
    }

    /**
     * One list row: type 0 is a letter header with only letter set, and type 1 is a brand row with
     * only brand set. The same values serve as the adapter's view types.
     */
    private class BrandItem {
        private int type = 0;
        private Brand brand;
        private String letter;

        public BrandItem(String letter) {
            type = 0;
            this.letter = letter;
        }

        public BrandItem(Brand brand) {
            type = 1;
            this.brand = brand;
        }
    }

    /**
     * Shows two row layouts in one list; the view-type overrides let the ListView keep separate
     * recycled views for each.
     */
    private class CustomAdapter extends ArrayAdapter<BrandItem> {

        public CustomAdapter(Context context, int textViewResourceId, List<BrandItem> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Reads the outer itemList, which is the same list passed to the constructor, so the types
         * line up with getItem.
         */
        @Override
        public int getItemViewType(int position) {
            return itemList.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            // Must be 2 because getItemViewType returns only 0 or 1, and the ListView requires
            // each type to be below this count.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Disabling headers makes them non-clickable. Because areAllItemsEnabled returns false,
         * the ListView asks row by row.
         */
        @Override
        public boolean isEnabled(int position) {
            return itemList.get(position).type == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BrandItem item = getItem(position);
            ItemHolder holder;
            // A recycled convertView always has this row's layout, because the ListView reuses
            // views only within one view type, so its tag holder fits.
            if (convertView == null) {
                if (item.type == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_brand_header, null);
                    holder = new ItemHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                } else if (item.type == 1) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_brand_item, null);
                    holder = new ItemHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    holder.imageView = (CacheableImageView) convertView.findViewById(R.id.imageView);
                    convertView.setTag(holder);
                }
            }
            // For a new view this reads back the holder set just above; for a recycled view the
            // tag is the only source.
            holder = (ItemHolder) convertView.getTag();
            if (item.type == 0) {
                holder.textView.setText(item.letter);
            } else if (item.type == 1) {
                holder.textView.setText(item.brand.getName());
                // The image URL is built by Global from the brand id, and the view loads it
                // itself.
                holder.imageView.setImageUrl(Global.getInstance().getBrandImageUrl(item.brand.getId(),60));
            }
            return convertView;
        }

        private class ItemHolder {
            private TextView textView;
            private CacheableImageView imageView;
        }
    }

    /**
     * Keeps the activity so onPostExecute, which runs on the UI thread, can pass the list to
     * handleResult.
     */
    private class LoadDataTask extends AsyncTask<Integer, Integer, List<Brand>> {

        private ChooseVehicle2Activity activity;

        public LoadDataTask(ChooseVehicle2Activity activity) {
            this.activity = activity;
        }

        @Override
        protected List<Brand> doInBackground(Integer... params) {
            List<Brand> result;
            try {
                result = DataClient.getInstance().getBrands();
            } catch (Exception ex) {
                // Any error becomes an empty list, never null, so handleResult shows the no-data
                // row.
                result = new ArrayList<Brand>();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Brand> result) {
            activity.handleResult(result);
        }
    }

}
