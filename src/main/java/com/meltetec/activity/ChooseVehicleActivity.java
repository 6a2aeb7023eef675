/*
 * Lists the models of the brand stored in MyApplication's current object and lets the user pick a
 * vehicle from a side drawer. onCreate sets up the drawer, puts ChooseVehicleFragment in the right
 * pane and starts LoadDataTask, whose result reaches handleResult on the UI thread. Tapping a
 * model records it in selectedModels and opens the drawer, and the drawer's open callback hands
 * that model to the fragment. When the fragment reports a vehicle, the activity returns it as the
 * "vehicle" extra with RESULT_OK and finishes.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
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
import com.meltetec.domain.Models;
import com.meltetec.domain.Vehicle;
import com.meltetec.fragments.ChooseVehicleFragment;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.controls.CacheableImageView;
import bridelio.framework.controls.ProgressBox;

public class ChooseVehicleActivity extends Activity {

    private DrawerLayout drawerLayout;
    private ChooseVehicleFragment vehicleFragment;
    private ListView listView;
    private ProgressBox progressBox;
    private List<Models> modelsList;
    private ModelsAdapter adapter;
    /**
     * Set by a list tap just before the drawer opens and read by onDrawerOpened; it stays null
     * until the first tap.
     */
    private Models selectedModels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_vehicle);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Called once the drawer has fully opened, by which time the item click has
                // already set selectedModels.
                vehicleFragment.opened(selectedModels);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Lets the fragment react to the drawer closing without a choice being made.
                vehicleFragment.closed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        vehicleFragment = new ChooseVehicleFragment();
        vehicleFragment.setOnVehicleChooseListener(new ChooseVehicleFragment.OnVehicleChooseListener() {
            @Override
            public void OnVehicleChoose(View v, Vehicle vehicle) {
                Intent data = new Intent();
                data.putExtra("vehicle", vehicle);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        // The listener is attached before the fragment is placed in the right pane, so choices are
        // reported from the start.
        getFragmentManager().beginTransaction().replace(R.id.rightLayout, vehicleFragment).commit();

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters: selectedModels must be assigned before openDrawer, because the
                // open callback reads it.
                selectedModels = modelsList.get(position);
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        progressBox = new ProgressBox(this);
        progressBox.show("读取数据...");

        // The brand id comes from the shared object set by the brand screen, not from this
        // intent's "brand" extra.
        int brand = MyApplication.getCurrent().getBrand();
        LoadDataTask task = new LoadDataTask(this);
        task.execute(brand);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    private void handleResult(List<Models> result) {
        // null means the load threw, since LoadDataTask maps exceptions to null, and shows a retry
        // message. An empty list shows the plain no-data message instead.
        if (result == null || result.size() == 0) {
            listView.setAdapter(new NoDataAdapter(this,
                    android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
        } else {
            // Kept so the item click listener can map list positions back to models.
            modelsList = result;
            adapter = new ModelsAdapter(this, android.R.layout.simple_list_item_1, modelsList);
            listView.setAdapter(adapter);
        }

        progressBox.dismiss();
    }

    private class ModelsAdapter extends ArrayAdapter<Models> {

        public ModelsAdapter(Context context, int textViewResourceId, List<Models> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Every row is a model, so every row is clickable.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Models item = getItem(position);
            ItemHolder holder;
            // There is only one row layout, so any recycled view already carries an ItemHolder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_models_item, null);
                holder = new ItemHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                holder.imageView = (CacheableImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(holder);
            }
            holder = (ItemHolder) convertView.getTag();
            holder.textView.setText(item.getName());
            holder.imageView.setImageUrl(Global.getInstance().getModelsImageUrl(item.getId(), 100));
            return convertView;
        }

        private class ItemHolder {
            private TextView textView;
            private CacheableImageView imageView;
        }
    }


    private class LoadDataTask extends AsyncTask<Integer, Integer, List<Models>> {

        private ChooseVehicleActivity activity;

        public LoadDataTask(ChooseVehicleActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<Models> doInBackground(Integer... params) {
            List<Models> result;
            try {
                Integer brand = params[0];
                result = DataClient.getInstance().getModelsByBrand(brand);
            } catch (Exception ex) {
                // null rather than an empty list, so handleResult can tell a failed load from a
                // brand with no models.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Models> result) {
            activity.handleResult(result);
        }
    }

}
