/*
 * Lists purchase requests in two tabs, each a BuyListFragment of type 0 or 1, with a right-hand
 * drawer holding a BuyFilterFragment. Filter choices become a BuyCondition that is applied to the
 * visible tab. The other tab's fragment is then discarded, so getContent rebuilds it with the new
 * condition the next time it is selected. Publishing requires login and otherwise offers
 * LoginActivity, and a successful publish refreshes the visible tab.
 */
package com.meltetec.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.City;
import com.meltetec.domain.Models;
import com.meltetec.fragments.BuyFilterFragment;
import com.meltetec.fragments.BuyListFragment;

import java.util.ArrayList;

import bridelio.framework.utils.StringUtil;

public class BuyMainActivity extends FragmentActivity{
    private static final int REQUEST_PUBLISH = 1;
    private static final int REQUEST_LOGIN = 2;

    private DrawerLayout drawerLayout;
    /**
     * The last applied filter; it is handed back to the filter fragment each time the drawer
     * opens, so earlier choices are shown again.
     */
    private BuyFilterFragment.BuyFilter filter;
    /**
     * The condition given to each tab fragment when getContent creates it.
     */
    private BuyCondition cond;

    private View[] tabs=new View[2];
    private View[] indicators=new View[2];
    private BuyListFragment[] fragments=new BuyListFragment[2];
    /**
     * Starts at -1 so that the first changeTab(0) passes the index check.
     */
    private int selectedIndex=-1;
    private BuyFilterFragment filterFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_main);

        drawerLayout=(DrawerLayout)findViewById(R.id.drawerlayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                filterFragment.opened(filter);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                filterFragment.closed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        filterFragment=new BuyFilterFragment();
        filterFragment.setOnFilterListener(new BuyFilterFragment.OnFilterListener() {
            @Override
            public void onFilter(View view, BuyFilterFragment.BuyFilter filter) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                // Stored so that the next opening of the drawer shows this selection.
                BuyMainActivity.this.filter=filter;
                cond=new BuyCondition();
                // With no brand chosen, the brand id is 0.
                if (null!=filter.getBrand())
                    cond.setBrandId(filter.getBrand().getId());
                else
                    cond.setBrandId(0);

                // Selected ids are joined with commas, so models 3 and 7 give "3,7"; an empty or
                // null selection gives "".
                if (filter.getModels()!=null&&filter.getModels().size()>0){
                    ArrayList<Integer> list=new ArrayList<Integer>();
                    for(Models m:filter.getModels()){
                        list.add(m.getId());
                    }
                    cond.setModels(StringUtil.join(list, ","));
                }else
                    cond.setModels("");

                if (filter.getCities()!=null&&filter.getCities().size()>0){
                    ArrayList<Integer> list=new ArrayList<Integer>();
                    for(City c: filter.getCities()){
                        list.add(c.getId());
                    }
                    cond.setCities(StringUtil.join(list, ","));
                }else
                    cond.setCities("");

                // Only the visible tab is filtered right away.
                fragments[selectedIndex].doFilter(cond);
                // Other tabs are dropped so that they are recreated with cond when selected.
                for (int i=0; i<fragments.length;i++){
                    if (i!=selectedIndex)
                        fragments[i]=null;
                }
            }

            @Override
            public void onCancel() {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
        // The filter fragment is placed in filterLayout under the tag "main".
        getFragmentManager().beginTransaction().replace(R.id.filterLayout, filterFragment, "main").commit();


        Button publishButton=(Button)findViewById(R.id.publishButton);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPublish();
            }
        });
        Button filterButton=(Button)findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });


        tabs[0]=findViewById(R.id.tab1);
        tabs[1]=findViewById(R.id.tab2);
        indicators[0]=findViewById(R.id.indicator1);
        indicators[1]=findViewById(R.id.indicator2);
        for (int i=0; i<tabs.length; i++){
            // The tab index is stored as the tag and read back in the click handler.
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab((Integer)v.getTag());
                }
            });
        }
        // An empty filter and condition are in place before the first tab fragment is created.
        filter=new BuyFilterFragment.BuyFilter();
        cond =new BuyCondition();
        changeTab(0);

    }

    private void changeTab(int index){
        // Selecting the tab that is already shown does nothing.
        if(selectedIndex!=index){
            for (int i=0; i<tabs.length; i++){
                // The selected tab's indicator is colored #006edc and the others #f7f8f8.
                if (i==index)
                    indicators[i].setBackgroundColor(Color.parseColor("#006edc"));
                else
                    indicators[i].setBackgroundColor(Color.parseColor("#f7f8f8"));
            }

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = getContent(index);
            // Kept instances in fragments are reused, so switching back does not rebuild a tab
            // unless onFilter discarded it.
            transaction.replace(R.id.contentLayout, fragment);
            transaction.commit();

            // doRefresh and onFilter act on the fragment at this index.
            selectedIndex=index;
        }
    }

    /**
     * Tab fragments are created lazily, with the condition current at that time.
     */
    private Fragment getContent(int index){
        if (fragments[index]==null){
            if (index==0)
                fragments[index]=new BuyListFragment(0, this.cond);     //寻车
            else if (index==1)
                fragments[index]=new BuyListFragment(1, this.cond);    //订金寻车
        }
        return fragments[index];
    }

    private void doRefresh(){
        // Refreshes only the visible tab.
        fragments[selectedIndex].doRefresh();
    }

    private void doPublish(){
        // Only logged-in users go straight to BuyPublishActivity.
        if (MyApplication.getCurrent().isLogged()) {
            Intent intent=new Intent();
            intent.setClass(this, BuyPublishActivity.class);
            startActivityForResult(intent, REQUEST_PUBLISH);
        }else{
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("登录后才能发布车源信息。")
                    .setCancelable(false)
                    .setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(BuyMainActivity.this, LoginActivity.class);
                            // Login is started with REQUEST_LOGIN.
                            BuyMainActivity.this.startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from BuyPublishActivity reloads the visible list so the new entry appears.
        if (REQUEST_PUBLISH==requestCode&&RESULT_OK==resultCode) {    //发布成功
            doRefresh();
        }
    }
}
