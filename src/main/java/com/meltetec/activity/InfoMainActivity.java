/*
 * Hosts four tabs that each show an InfoListFragment built with the tab's index. Clicking a tab
 * calls changeTab, which recolors all tabs and swaps the fragment in contentLayout. Fragments are
 * created lazily and cached per index, so switching back reuses the same instance.
 */
package com.meltetec.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.fragments.InfoListFragment;

public class InfoMainActivity extends FragmentActivity {
	private View[] tabs = new View[4];
	private TextView[] tabTexts = new TextView[4];
	private Fragment[] fragments = new Fragment[4];
	/**
	 * Starts at -1 so the first changeTab(0) call from onCreate is not skipped as a repeat
	 * selection.
	 */
	private int selectedIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_info_main);

		ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InfoMainActivity.this.finish();
			}
		});
		
		tabs[0] = this.findViewById(R.id.tab1);
		tabs[1] = this.findViewById(R.id.tab2);
		tabs[2] = this.findViewById(R.id.tab3);
		tabs[3] = this.findViewById(R.id.tab4);
		
		tabTexts[0] = (TextView)this.findViewById(R.id.tab1Text);
		tabTexts[1] = (TextView)this.findViewById(R.id.tab2Text);
		tabTexts[2] = (TextView)this.findViewById(R.id.tab3Text);
		tabTexts[3] = (TextView)this.findViewById(R.id.tab4Text);
		
		for(int i = 0; i < tabs.length; i++){
			// The tag stores the tab's index so one shared listener body can tell which tab was
			// clicked.
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeTab((Integer)v.getTag());
				}
			});
		}
		
		changeTab(0);
	}
	
	private void changeTab(int selectedIndex){
		// Clicking the already selected tab does nothing, which avoids a pointless fragment
		// transaction.
		if(this.selectedIndex != selectedIndex){
			for(int i = 0; i < tabs.length; i++){
				if(i == selectedIndex){
					// The selected tab gets the highlight colors and every other tab is reset to
					// the default colors.
					tabs[i].setBackgroundColor(Color.parseColor("#006edc"));
					tabTexts[i].setTextColor(Color.parseColor("#ffffff"));
				}
				else{
					tabs[i].setBackgroundColor(Color.parseColor("#f7f8f8"));
					tabTexts[i].setTextColor(Color.parseColor("#000000"));
				}
			}
			
			FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			Fragment f = this.getContent(selectedIndex);
			// replace removes whatever fragment is in contentLayout before adding the chosen one.
			transaction.replace(R.id.contentLayout, f);
			transaction.commit();
			
			this.selectedIndex = selectedIndex;
		}
	}
	
	private Fragment getContent(int index){		
		// The first request for an index creates its fragment; later requests return the same
		// object.
		if(fragments[index] == null)
			fragments[index] = new InfoListFragment(index);
		
		return fragments[index];	
	}
}
