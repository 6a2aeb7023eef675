/*
 * A paging banner of up to six images with a row of dots, filled by setBannerItems. That call
 * builds one BannerImageView per item and installs the adapter and page listener. For more than
 * one item it also starts a daemon Timer whose task posts message 1 to a Handler every five
 * seconds. The handler advances the pager on the UI thread, wrapping to the first page. The timer
 * is cancelled on detach and started again on attach. A single tap on the pager reports the
 * current item and its index to the OnItemClickListener.
 */
package bridelio.framework.controls.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import bridelio.framework.R;
import bridelio.framework.controls.ChildViewPager;

public class BannerView extends LinearLayout {

	private List<BannerImageView> imageViews;
	private OnItemClickListener listener;
	private ChildViewPager adViewPager;
	/**
	 * Index of the page shown. onPageSelected keeps it current, and it drives the dots, taps and
	 * the next auto-advance.
	 */
	private int currentIndex;
	private LinearLayout dotGroup;
	private int imgWidth;
	private Timer timer;
	private MyTimerTask timerTask;
	/**
	 * Delay before the first advance and the period between advances, in milliseconds.
	 */
	private final int interval = 5 * 1000;
	private List<BannerItem> itemList;
	private int imgHeight;

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}

	public BannerView(Context context) {
		this(context, null);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.banner_view, this);

		adViewPager = (ChildViewPager) view.findViewById(R.id.banner_viewPager);
		dotGroup = (LinearLayout) view.findViewById(R.id.banner_dotGroup);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// setBannerItems sets the real width
		imgWidth = dm.widthPixels;
	}

	public void setBannerItems(List<BannerItem> items) {
		// Layout params must already be set; their width and height become each image's target
		// size. match_parent, wrap_content and 0 take the laid-out size instead.
		ViewGroup.LayoutParams lParams = getLayoutParams();
		imgWidth = lParams.width > 0 ? lParams.width : getWidth();
		imgHeight = lParams.height > 0 ? lParams.height : getHeight();

		int count;
		// Only the first six items are kept; a list of six or fewer is used directly, not copied.
		if (items.size() > 6) {
			itemList = new ArrayList<BannerItem>();
			for (int i = 0; i < 6; i++)
				itemList.add(items.get(i));
		} else {
			itemList = items;
		}

		imageViews = new ArrayList<BannerImageView>();
		count = itemList.size();
		for (int i = 0; i < count; i++) {
			BannerImageView biv = new BannerImageView(getContext());
			imageViews.add(biv);
			// dotGroup must hold at least as many children as items
			dotGroup.getChildAt(i).setVisibility(View.VISIBLE);
		}

		// The adapter hands out the prebuilt views by position, so each image is loaded only when
		// the pager instantiates that page.
		adViewPager.setAdapter(new MyAdapter());
		adViewPager.setOnPageChangeListener(new MyPageChangeListener());
		adViewPager.setCurrentItem(0);
		currentIndex = 0;
		adViewPager
				.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
					@Override
					public void onSingleTouch() {
						if (listener != null)
							listener.OnItemClick(itemList.get(currentIndex),
									currentIndex);
					}
				});

		// Cancels any timer left by an earlier setBannerItems, so repeated calls do not stack
		// timers.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
		}

		// A single item has nothing to page to, so no timer is started.
		if (itemList.size() > 1)
			startTimer();
	}

	private void startTimer() {
		// True makes the timer thread a daemon, so it does not keep the process alive.
		timer = new Timer(true);
		timerTask = new MyTimerTask();
		timer.schedule(timerTask, interval, interval);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts again the auto-advance stopped when the view was taken off the window.
		if (timer == null && itemList != null && itemList.size() > 1)
			startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same view is reused for a position, and its URL is loaded again each time the
			// page is instantiated.
			BannerImageView iv = imageViews.get(position);
			iv.setImageUrl(itemList.get(position).getImageUrl(), imgWidth,
					imgHeight);
			iv.setTag(itemList.get(position));
			((ViewPager) container).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// currentIndex still holds the previous page here, so the old dot is reset before the
			// new one is highlighted.
			dotGroup.getChildAt(currentIndex).setBackgroundResource(
					R.drawable.banner_dot_normal);
			dotGroup.getChildAt(position).setBackgroundResource(
					R.drawable.banner_dot_focused);
			currentIndex = position;
		}
	}

	public static interface OnItemClickListener {
		public void OnItemClick(BannerItem item, int position);
	}

	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			// the handler changes the page on the UI thread
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// next page, wrapping to the first; onPageSelected moves currentIndex and the dot
				adViewPager.setCurrentItem((currentIndex + 1) % itemList.size());
				break;
			}
		}
	};// Handler handler = new Handler()

	public static class BannerItem {
		private String imageUrl;
		private Object tag;

		/**
		 * Pairs the image URL with an arbitrary object returned by getTag. The adapter also sets
		 * the item itself as its page view's tag.
		 */
		public BannerItem(String url, Object tag) {
			this.imageUrl = url;
			this.tag = tag;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public Object getTag() {
			return tag;
		}
	}
}
