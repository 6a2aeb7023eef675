/*
 * Bottom navigation bar with four tabs. The constructor inflates the bar, wires each tab's click
 * to changeActivity with a number from 1 to 4, and colors blue the tab named by the current
 * attribute (home, sell, buy or my). When the user is logged out, the my tab opens a dialog
 * offering login or registration instead of switching. changeActivity compares the hosting
 * context's class with the target activity and starts the target only when they differ; tapping
 * home while already in MainActivity calls its refresh instead.
 */
package com.meltetec.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.activity.BuyMainActivity;
import com.meltetec.activity.LoginActivity;
import com.meltetec.activity.MainActivity;
import com.meltetec.activity.RegisterActivity;
import com.meltetec.activity.SellMainActivity;
import com.meltetec.activity.UserMainActivity;

/**
 * 当前项的值可以是 home/sell/buy/my
 * 
 */
public class NavBar extends LinearLayout {
	

	public NavBar(Context context) {
		this(context, null);
	}

	public NavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.view_navbar, this);
		
		LinearLayout tabHome = (LinearLayout)view.findViewById(R.id.tabHome);
		tabHome.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeActivity(1);
			}
		});
		ImageView imageHome = (ImageView)view.findViewById(R.id.imageHome);
		TextView textHome = (TextView)view.findViewById(R.id.textHome);
		

		LinearLayout tabSell = (LinearLayout)view.findViewById(R.id.tabSell);
		tabSell.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeActivity(2);
			}
		});
		ImageView imageSell = (ImageView)view.findViewById(R.id.imageSell);
		TextView textSell = (TextView)view.findViewById(R.id.textSell);

		
		LinearLayout tabBuy = (LinearLayout)view.findViewById(R.id.tabBuy);
		tabBuy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeActivity(3);
			}
		});
		ImageView imageBuy = (ImageView)view.findViewById(R.id.imageBuy);
		TextView textBuy = (TextView)view.findViewById(R.id.textBuy);

		
		LinearLayout tabMy = (LinearLayout)view.findViewById(R.id.tabMy);
		tabMy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Because the dialog is not cancelable, back presses do not close it; only one of
				// its three buttons does, and cancel does nothing more.
				if (!MyApplication.getCurrent().isLogged()) {
					AlertDialog dlg = new AlertDialog.Builder(NavBar.this.getContext())
					.setMessage("需要登录后才能访问。")
					.setCancelable(false)
					.setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
							@Override
						    public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent();
								intent.setClass(NavBar.this.getContext().getApplicationContext(), LoginActivity.class);
								NavBar.this.getContext().startActivity(intent);
						   }
							}).setNeutralButton("注册", new DialogInterface.OnClickListener() {
								@Override
							    public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent();
									intent.setClass(NavBar.this.getContext().getApplicationContext(), RegisterActivity.class);
									NavBar.this.getContext().startActivity(intent);
							   }
								}).setNegativeButton("取消", null).create();
					
					dlg.show();
				}
				else {
					changeActivity(4);
				}
			}
		});
		ImageView imageMy = (ImageView)view.findViewById(R.id.imageMy);
		TextView textMy = (TextView)view.findViewById(R.id.textMy);
		
		// Reads the current attribute from the layout XML. A missing or unrecognised value leaves
		// every tab in its default look.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavBar);
		CharSequence value = a.getString(R.styleable.NavBar_current);
		if ("home".equals(value)) {
			imageHome.setImageResource(R.drawable.nav_ico1blue);
			textHome.setTextColor(Color.rgb(50, 150, 255));
		}
		else if ("sell".equals(value)) {
			imageSell.setImageResource(R.drawable.nav_ico2blue);
			textSell.setTextColor(Color.rgb(50, 150, 255));
		}
		else if ("buy".equals(value)) {
			imageBuy.setImageResource(R.drawable.nav_ico3blue);
			textBuy.setTextColor(Color.rgb(50, 150, 255));
		}
		else if ("my".equals(value)) {
			imageMy.setImageResource(R.drawable.nav_ico4blue);
			textMy.setTextColor(Color.rgb(50, 150, 255));
		}
	}
	
	/**
	 * tag 1 is home, 2 sell, 3 buy and 4 my, and any other value does nothing. The exact class
	 * comparison means a subclass of a target activity counts as different, so a new target is
	 * started.
	 */
	private void changeActivity(int tag) {
 		Context context = getContext();
 		
 		switch(tag) {
 		case 1:
 			// The class check and the cast below both rely on the view's context being the
 			// activity itself.
 			if (context.getClass() != MainActivity.class) {
 				Intent intent = new Intent();
	 			intent.setClass(context, MainActivity.class);
	 			context.startActivity(intent);
 			}
 			else {
 				((MainActivity)getContext()).refresh();
 			}
 			break;
 			
 		case 2:
 			if (context.getClass() != SellMainActivity.class) {
 				Intent intent = new Intent();
	 			intent.setClass(context, SellMainActivity.class);
	 			context.startActivity(intent);
 			}
 			break;
 			
 		case 3:
 			if (context.getClass() != BuyMainActivity.class) {
 				Intent intent = new Intent();
	 			intent.setClass(context, BuyMainActivity.class);
	 			context.startActivity(intent);
 			}
 			break;
 			
 		case 4:
 			if (context.getClass() != UserMainActivity.class) {
 				Intent intent = new Intent();
	 			intent.setClass(context, UserMainActivity.class);
	 			context.startActivity(intent);
 			}
 			break;
 		}
	}
}
