/*
 * One banner page: an image with a progress bar over it, filled from a URL through an ImageLoader
 * that reports progress in percent. setImageUrl records the target width and height before
 * loading. When the bitmap arrives, showBitmap crops it from the top to that aspect ratio if it is
 * too tall. The progress bar is hidden whether or not a bitmap came back.
 */
package bridelio.framework.controls.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import bridelio.framework.R;
import bridelio.framework.components.ImageLoader;
import bridelio.framework.utils.BitmapUtil;
import bridelio.framework.utils.StringUtil;

public class BannerImageView extends RelativeLayout {
	private int imgWidth;
	private int imgHeight;
	private String imageUrl;
	private String cacheDir;
	private ImageView imageView;
	private ProgressBar progressBar;

	public BannerImageView(Context context) {
		this(context, null);
	}

	public BannerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.banner_image, this);

		imageView = (ImageView) view.findViewById(R.id.banner_imageView);
		progressBar = (ProgressBar) view.findViewById(R.id.banner_progressBar);

		// progress in percent
		progressBar.setMax(100);
	}

	private void showBitmap(String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bm = BitmapUtil.getBitmapFromFile(filepath, options);
		showBitmap(bm);
	}

	/**
	 * Example with a 600x300 target: a 400x400 bitmap gives 400/400 = 1, which is not above
	 * 600/300 = 2, so h = 400*300/600 = 200 and the top 400x200 is shown. A 1000x300 bitmap gives
	 * 3 > 2 and is shown uncropped.
	 */
	private void showBitmap(Bitmap bm) {
		// compares whole-number aspect ratios; a target not yet laid out (0) shows the bitmap whole
		if (imgWidth <= 0 || imgHeight <= 0 || bm.getWidth() / bm.getHeight() > imgWidth / imgHeight) {
			imageView.setImageBitmap(bm);
		} else {
			// keep the top of the bitmap, at the target's aspect ratio
			int h = bm.getWidth() * imgHeight / imgWidth;
			// When h is not smaller than the height, the bitmap is no taller than the target
			// ratio, so it is shown as is. Example: a 500x200 bitmap for 600x300 gives h = 250.
			if (h < bm.getHeight()) {
				imageView.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), h));
			} else {
				imageView.setImageBitmap(bm);
			}
		}
	}// showBitmap(Bitmap bm)

	public void setCacheDir(String dir) {
		cacheDir = dir;
	}

	protected String getCacheDir() {
		if (StringUtil.isEmptyOrNull(cacheDir))
			cacheDir = String.format("/%s/", getContext().getPackageName());

		return cacheDir;
	}

	public void setImageUrl(String url, int width, int height) {
		imageUrl = url;
		imgWidth = width;
		imgHeight = height;

		final ImageLoader loader = new ImageLoader(getContext());
		loader.setShowProgress(true);
		loader.setCacheDir(getCacheDir());
		// Shown for each new load and hidden again in onComplete.
		progressBar.setVisibility(View.VISIBLE);
		loader.load(imageUrl, new ImageLoader.OnLoadListener() {

			@Override
			public void onComplete(Bitmap bitmap) {
				if (bitmap != null) {
					showBitmap(bitmap);
				}// if (bitmap != null)
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onProgress(int progress) {
				progressBar.setProgress(progress);
			}
		});
	}// setImageUrl(String url, int width, int height)
}
