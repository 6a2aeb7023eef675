/*
 * An ImageView that takes an image URL, hands it to an ImageLoader set up with a cache directory,
 * and shows the bitmap it returns, keeping it for getBitmap. Each setImageUrl builds a new loader,
 * and its listener compares its own URL with the latest one so only the most recent request
 * updates the view.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import bridelio.framework.components.ImageLoader;
import bridelio.framework.utils.BitmapUtil;
import bridelio.framework.utils.StringUtil;

public class CacheableImageView extends ImageView {
	private String imageUrl;
	private Bitmap bitmap;
	private String cacheDir;

	public String getImageUrl() {
		return imageUrl;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setCacheDir(String dir) {
		cacheDir = dir;
	}

	/**
	 * When no directory was set, this defaults to the package name between slashes (a package a.b
	 * gives "/a.b/") and stores it, so later calls return the same string.
	 */
	public String getCacheDir() {
		if (StringUtil.isEmptyOrNull(cacheDir))
			cacheDir = String.format("/%s/", getContext().getPackageName());
		return cacheDir;
	}

	private void showBitmap(String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		bitmap = BitmapUtil.getBitmapFromFile(filepath, options);
		setImageBitmap(bitmap);
	}

	public CacheableImageView(Context context) {
		this(context, null);
	}

	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setImageUrl(final String url) {
		// Stored before loading starts, so the listener's comparison with imageUrl sees any later
		// call.
		imageUrl = url;
		
		final ImageLoader loader = new ImageLoader(getContext());
		loader.setCacheDir(getCacheDir());
		loader.load(imageUrl, new ImageLoader.OnLoadListener() {
			
			@Override
			public void onComplete(Bitmap bitmap) {
				// skip a failed load, and the result of a URL replaced since
				if (bitmap != null && url.equals(imageUrl)) {
					CacheableImageView.this.bitmap = bitmap;
					setImageBitmap(bitmap);
				}
			}
		});
	}
}
