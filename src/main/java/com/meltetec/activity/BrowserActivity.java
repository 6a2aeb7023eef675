/*
 * Shows a page in a WebView, with a back image that finishes the activity and an optional title
 * from the title extra.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.Global;
import com.meltetec.R;

/**
 * 网页：extras "url"（相对地址按服务器地址读取），可选 "title"
 */
public class BrowserActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String title = getIntent().getStringExtra("title");
		if (title != null)
			((TextView) findViewById(R.id.titleText)).setText(title);

		String url = getIntent().getStringExtra("url");
		// Requires a url extra; a string without :// is a path under the server URL, e.g.
		// help.html becomes the server URL followed by help.html.
		if (!url.contains("://"))
			url = Global.getInstance().getServerUrl() + url;
		WebView webView = (WebView) findViewById(R.id.webView);
		// Setting a plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
