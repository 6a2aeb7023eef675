/*
 * Shows one info item: the title comes from the "info" intent extra, and the full record is
 * fetched by id on a background task and rendered as HTML in a WebView. Loading runs from onCreate
 * through LoadDataTask into handleResult. handleResult stores the loaded item in the info field.
 * Sharing reads that field, so the share button does nothing until a load has succeeded.
 */
package com.meltetec.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.Info;

import bridelio.framework.controls.ShareSheet;
import bridelio.framework.tencent.qq.QQSnsShare;
import bridelio.framework.tencent.wechat.WechatShare;
import bridelio.framework.utils.StringUtil;

public class InfoDetailActivity extends FragmentActivity {
	/**
	 * Stays null until handleResult gets a non-null result; doShare reads its title and content
	 * without checking for null.
	 */
	private Info info;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_info_detail);
		
		ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InfoDetailActivity.this.finish();
			}
		});
		
		ImageView shareImage = (ImageView)this.findViewById(R.id.shareImage);
		shareImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guards against sharing before the background load has finished, or after it has
				// failed.
				if(info != null)
					doShare();
			}
		});
		
		// Throws if the intent carries no extras or no "info" entry; only the title and id of this
		// object are used.
		Info tmp = (Info)super.getIntent().getExtras().get("info");
		
		TextView titleText = (TextView)this.findViewById(R.id.titleText);
		// Passes the title to StringUtil.getLeftStr with 14 so a long title fits in the header.
		titleText.setText(StringUtil.getLeftStr(tmp.getTitle(), 14));
		
		webView = (WebView)this.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		// Returning true after loadUrl keeps followed links inside this WebView instead of handing
		// them to another app.
		webView.setWebViewClient(new WebViewClient(){  
	        @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            view.loadUrl(url);
	            return true;
	        }
		}); 
		
		// The task holds this activity and calls handleResult from onPostExecute, which runs on
		// the UI thread.
		LoadDataTask task = new LoadDataTask(this);
		task.execute(tmp.getId());
	}
	
	private void doShare(){
		ShareSheet.createBuilder(this, this.getSupportFragmentManager())         
        .setCancelableOnTouchOutside(true)         
        .setListener(new ShareSheet.ShareSheetListener() {        
            @Override         
            public void onShareClick(ShareSheet actionSheet, String kind) {
            	String title = info.getTitle();
            	// Builds a plain-text summary of at most 80 characters, plus an ellipsis when cut,
            	// from the item's HTML.
            	String content = InfoDetailActivity.stripTags(info.getContent(), 80);
            	String url = "http://www.sample-site.example/index.jsp";

            	// The launcher icon is decoded on every share click and used as the thumbnail.
            	Bitmap thumb = BitmapFactory.decodeResource(InfoDetailActivity.this.getResources(),
            			R.drawable.ic_launcher);
            	
            	if("wechat".equals(kind))
            		WechatShare.share(InfoDetailActivity.this, 0, title, content, url, thumb);
            	if("wxfriend".equals(kind))
            		WechatShare.share(InfoDetailActivity.this, 1, title, content, url, thumb);
            	else if("qqfriend".equals(kind))
            		QQSnsShare.share(InfoDetailActivity.this, title, content, url, "http://www.sample-site.example/icon.png",
            				new QQSnsShare.OnShareListener(){
							@Override
							public void onComplete(Object resp) {
								Toast.makeText(InfoDetailActivity.this, "分享成功。", Toast.LENGTH_LONG).show();
							}
            		});
            			
            }       
            @Override         
            public void onDismiss(ShareSheet actionSheet, boolean isCancel) {}     
        })         
        .show();  
	}
	
	/**
     * 直接移除网页中所有的html标签，超过maxLen时截断并追加省略号
     */
    public static String stripTags(String content, int maxLen) {
    	// Removes every <...> run before the entities are decoded, so a decoded &lt; cannot be
    	// taken for a tag; a null content throws NullPointerException.
    	String Result = content.replaceAll("<[^>]*>","");
    	Result = Result.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">");
    	// Example: "<p>a&nbsp;b</p>" with maxLen 2 becomes "a b", length 3, which is then cut to
    	// "a " and gets "......" appended.
    	if(Result.length() > maxLen)
    		Result = Result.substring(0, maxLen) + "......";
        return Result;
    }
	
	private class LoadDataTask extends AsyncTask<Integer, Integer, Info>{
		private InfoDetailActivity activity;
		
		public LoadDataTask(InfoDetailActivity activity){
			this.activity = activity;
		}

		@Override
		protected Info doInBackground(Integer... params) {
			try{
				Integer id = params[0];
				// Any exception from the request is swallowed, and null is returned instead.
				return DataClient.getInstance().getInfo(id);
			}
			catch(Exception ex){
			}
			
			// A null result makes handleResult show the load-failure toast.
			return null;
		}

		@Override
		protected void onPostExecute(Info result) {
			activity.handleResult(result);
		}		
	}
	
	private void handleResult(Info resp){
		if(resp != null){
			info = resp;
			// The base URL and the history URL are both passed as empty strings.
			webView.loadDataWithBaseURL("", info.getContent(), "text/html", "utf-8", "");
		}
		else{
			Toast.makeText(this, "读取数据失败。", Toast.LENGTH_LONG).show();
		}
	}
}
