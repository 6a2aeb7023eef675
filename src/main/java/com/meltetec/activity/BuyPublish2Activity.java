/*
 * Shows a BuyPublishFragment under the title "定金寻车", with setUseSubscription(1) applied before it
 * is attached. It shares the activity_buy_publish layout with BuyPublishActivity and differs from
 * it only in the title text and that flag value; the back image simply finishes the activity.
 */
package com.meltetec.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.fragments.BuyPublishFragment;

public class BuyPublish2Activity extends FragmentActivity {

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
        
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("定金寻车");

        FragmentManager fm = getSupportFragmentManager();
        // onCreate does not check savedInstanceState, so every creation, including recreation,
        // replaces the content area with a new fragment.
        FragmentTransaction transaction = fm.beginTransaction();

        BuyPublishFragment buyPublishFragment = new BuyPublishFragment();
        buyPublishFragment.setUseSubscription(1);
        transaction.replace(R.id.contentLayout, buyPublishFragment);

        transaction.commit();
    }
}
