/*
 * Hosts a BuyPublishFragment in the shared activity_buy_publish layout with setUseSubscription(0),
 * leaves the title as the layout defines it, and finishes when the back image is tapped.
 */
package com.meltetec.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.meltetec.R;
import com.meltetec.fragments.BuyPublishFragment;

public class BuyPublishActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_publish);

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Runs on every onCreate, so after recreation the restored fragment is replaced by a fresh
        // one.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        BuyPublishFragment buyPublishFragment = new BuyPublishFragment();
        buyPublishFragment.setUseSubscription(0);
        transaction.replace(R.id.contentLayout, buyPublishFragment);

        transaction.commit();
    }
}
