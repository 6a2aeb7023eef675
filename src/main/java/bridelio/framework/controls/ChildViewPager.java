/*
 * ViewPager for use inside a scrolling parent. It tracks each gesture from its down point, asks
 * the parent to stop intercepting once the drag is mostly horizontal and beyond the touch slop,
 * and treats a gesture that never left the slop as a single tap. It only watches events and always
 * passes them on to ViewPager.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** 放在可滚动的父视图里的ViewPager：横向拖动时不让父视图拦截，轻点时通知OnSingleTouchListener */
public class ChildViewPager extends ViewPager {
	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private OnSingleTouchListener onSingleTouchListener;
	private float downX, downY;
	private boolean moved;
	private int touchSlop;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener l) {
		onSingleTouchListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
			// Once either axis passes the slop, the gesture can no longer be a tap, e.g. with slop
			// 8 a 3 px horizontal and 10 px vertical move.
			if (dx > touchSlop || dy > touchSlop)
				moved = true;
			// The drag counts as horizontal only when dx beats both the slop and dy, e.g. dx 20
			// with dy 5.
			if (dx > touchSlop && dx > dy)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && onSingleTouchListener != null)
				onSingleTouchListener.onSingleTouch();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
