/*
 * Shows text content fetched by id. onCreate shows a progress box and starts LoadContentTask with
 * the id extra, or 0 if absent. The task calls DataClient.getContent on a worker thread.
 * handleResult then runs on the main thread, dismisses the box, and either fills the text or shows
 * a failure prompt when the result is null.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.Content;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

/**
 * 内容页：按extras "id"读取内容，标题为extras "title"
 */
public class ContentActivity extends Activity {
	private TextView contentText;
	private ProgressBox progressBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);

		ImageView backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getIntent().getStringExtra("title"));
		contentText = (TextView) findViewById(R.id.contentText);

		progressBox = new ProgressBox(this);
		progressBox.show("读取数据...");
		new LoadContentTask(this).execute(getIntent().getIntExtra("id", 0));
	}

	@Override
	protected void onDestroy() {
		// Also dismissed here, so the box does not outlive the activity when it closes before
		// loading ends.
		progressBox.dismiss();
		super.onDestroy();
	}

	private void handleResult(Content content) {
		progressBox.dismiss();
		if (content != null)
			contentText.setText(content.getContent());
		else
			MessageBox.prompt(this, "读取数据失败。");
	}

	private class LoadContentTask extends AsyncTask<Integer, Integer, Content> {
		private ContentActivity activity;

		public LoadContentTask(ContentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Content doInBackground(Integer... params) {
			return DataClient.getInstance().getContent(params[0]);
		}

		/**
		 * onPostExecute runs on the main thread, which is why handleResult can touch views.
		 */
		@Override
		protected void onPostExecute(Content result) {
			activity.handleResult(result);
		}
	}
}
