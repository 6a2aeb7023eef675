/*
 * Downloads images on the AsyncTask thread pool and caches each one under the app cache directory,
 * named by the MD5 of its URL, so a later load of the same URL decodes the file without a network
 * request. LoadTask checks the cache, downloads and decodes in the background, then reports
 * progress and the bitmap, null on any failure, to the OnLoadListener on the UI thread.
 * setCacheDir and setShowProgress are read when a task runs, so they should be set before load.
 */
package bridelio.framework.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import bridelio.framework.utils.MD5Util;

/** 在后台下载图片，按URL的MD5缓存在cacheDir下，结果在UI线程通知 */
public class ImageLoader {
	public static abstract class OnLoadListener {
		/** bitmap为null表示失败 */
		public abstract void onComplete(Bitmap bitmap);

		public void onProgress(int progress) {
		}
	}

	private Context context;
	private String cacheDir;
	private boolean showProgress;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** 缓存目录，相对于应用的缓存目录，如"/包名/" */
	public void setCacheDir(String dir) {
		cacheDir = dir;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void load(String url, OnLoadListener l) {
		load(url, false, l);
	}

	/** forceLoad为true时不读缓存，重新下载 */
	public void load(String url, boolean forceLoad, OnLoadListener l) {
		new LoadTask(url, forceLoad, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends AsyncTask<Void, Integer, Bitmap> {
		private String url;
		private boolean forceLoad;
		private OnLoadListener listener;

		LoadTask(String url, boolean forceLoad, OnLoadListener l) {
			this.url = url;
			this.forceLoad = forceLoad;
			this.listener = l;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// A null cacheDir puts the files directly in the app cache directory; mkdirs does
				// nothing when the directory already exists.
				File dir = new File(context.getCacheDir(), cacheDir == null ? "" : cacheDir);
				dir.mkdirs();
				File file = new File(dir, MD5Util.getMD5String(url));
				if (forceLoad || !file.exists())
					download(file);
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				// A cached file that doesn't decode is removed, so the next load downloads it
				// again instead of failing from the cache.
				if (bitmap == null)
					file.delete();
				return bitmap;
			} catch (Exception ex) {
				return null;
			}
		}

		private void download(File file) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Writing to a temp file in the same directory and then renaming it means a cut-off
			// download never leaves a partial file under the cache name.
			File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			try {
				int length = conn.getContentLength();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
					byte[] buf = new byte[8192];
					long total = 0;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						total += n;
						// Percent is reported only when the server sends a length, e.g. 4096 of
						// 16384 bytes gives 25.
						if (showProgress && length > 0)
							publishProgress((int) (total * 100 / length));
					}
				}
				tmp.renameTo(file);
			} finally {
				conn.disconnect();
				// After a successful rename the temp path no longer exists, so this only removes
				// what a failed download left behind.
				tmp.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			listener.onProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			listener.onComplete(result);
		}
	}
}
