/*
 * Stacks a header, the subclass's refreshable view and a footer vertically, and turns vertical
 * drags into pull-to-refresh. onInterceptTouchEvent takes over a gesture once startPull sees a
 * drag beyond the touch slop while the subclass reports the view at its top, or in BOTH mode at
 * its bottom. onTouchEvent then feeds positions to pull, which grows the header or footer and, on
 * release past the threshold, leaves it showing and calls onRefresh. No new pull starts while
 * either is showing, so callers must call onRefreshComplete.
 */
package bridelio.framework.controls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 竖直排列的表头、可刷新的视图和表尾。视图在顶端时向下拉、(BOTH模式)在底端时向上拉，
 * 拉出的距离(手指移动距离的一半)超过60dp后松开，就显示表头或表尾并调用onRefresh，直到onRefreshComplete。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);
	}

	/**
	 * Which end the current gesture is pulling; reset to none on each down and on release.
	 */
	private static final int PULL_NONE = 0, PULL_START = 1, PULL_END = 2;

	private T refreshableView;
	private LinearLayout headerLayout;
	private TextView headerText, labelText, footerText;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private boolean headerShown, footerShown;
	private int pulling = PULL_NONE;
	private float downY;
	private int touchSlop, threshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Release threshold in pixels, 60dp, e.g. 180 px at density 3; it also sets the text
		// padding, so it must be computed before newText runs.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);

		headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(VERTICAL);
		headerLayout.setGravity(Gravity.CENTER);
		headerLayout.setVisibility(GONE);
		headerText = newText(context);
		labelText = newText(context);
		labelText.setVisibility(GONE);
		headerLayout.addView(headerText);
		headerLayout.addView(labelText);
		addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// createRefreshableView is called from this constructor, before the subclass constructor
		// body and field initializers run, so implementations must not depend on subclass fields.
		refreshableView = createRefreshableView(context);
		// Height 0 with weight 1 gives the refreshable view all the height left over by the header
		// and footer.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		footerText = newText(context);
		footerText.setVisibility(GONE);
		addView(footerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView newText(Context context) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		// Vertical padding is one eighth of the threshold, e.g. 22 px when the threshold is 180.
		text.setPadding(0, threshold / 8, 0, threshold / 8);
		return text;
	}

	protected abstract T createRefreshableView(Context context);

	/** 可刷新的视图是否已在顶端 */
	protected abstract boolean isReadyForPullStart();

	/** 可刷新的视图是否已在底端 */
	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> l) {
		onRefreshListener = l;
	}

	/**
	 * Each call returns a new proxy, but all of them write the same label, which stays hidden
	 * until a label is first set.
	 */
	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				labelText.setText("最后更新：" + label);
				labelText.setVisibility(VISIBLE);
			}
		};
	}

	public boolean isHeaderShown() {
		return headerShown;
	}

	public boolean isFooterShown() {
		return footerShown;
	}

	/**
	 * Clearing the flags lets startPull begin the next pull.
	 */
	public void onRefreshComplete() {
		headerShown = false;
		footerShown = false;
		headerLayout.setVisibility(GONE);
		footerText.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			startPull(ev.getY());
			break;
		}
		// Returning true once a pull starts takes the rest of the gesture from the child view,
		// which then receives a cancel.
		return pulling != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		// A down arrives here only when no child took it, e.g. over empty space, so the state is
		// reset here as well.
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			startPull(ev.getY());
			pull(ev.getY(), false);
			break;
		case MotionEvent.ACTION_UP:
			pull(ev.getY(), true);
			break;
		case MotionEvent.ACTION_CANCEL:
			// 取消时按没有拉出处理
			pull(downY, true);
			break;
		}
		// Always consuming keeps the rest of the gesture coming to this view.
		return true;
	}

	private void startPull(float y) {
		if (pulling != PULL_NONE || headerShown || footerShown)
			return;
		// A downward drag raises y, an upward one lowers it; the start end is checked first, e.g.
		// with slop 16, moving from 100 to 120 at the top starts a pull from the start.
		if (y - downY > touchSlop && isReadyForPullStart())
			pulling = PULL_START;
		else if (downY - y > touchSlop && mode == Mode.BOTH && isReadyForPullEnd())
			pulling = PULL_END;
	}

	/** 拖动中更新提示；松开时拉出的距离够了就开始刷新，否则收起 */
	private void pull(float y, boolean release) {
		if (pulling == PULL_NONE)
			return;
		boolean start = pulling == PULL_START;
		// Half the finger travel, never negative, e.g. 300 px down from the start point gives 150,
		// below a 180 px threshold.
		int distance = Math.max(0, (int) ((start ? y - downY : downY - y) / 2));
		boolean over = distance >= threshold;
		View view = start ? headerLayout : footerText;
		TextView text = start ? headerText : footerText;
		if (!release) {
			view.setVisibility(VISIBLE);
			// The minimum height makes the header or footer follow the finger, shrinking the
			// refreshable view's share.
			view.setMinimumHeight(distance);
			if (start)
				text.setText(over ? "释放立即刷新" : "下拉刷新");
			else
				text.setText(over ? "释放加载更多" : "上拉加载更多");
			return;
		}
		// On release the pull ends and the height falls back to the content, whether or not a
		// refresh starts.
		pulling = PULL_NONE;
		view.setMinimumHeight(0);
		if (!over) {
			view.setVisibility(GONE);
			return;
		}
		view.setVisibility(VISIBLE);
		text.setText(start ? "刷新中..." : "加载中...");
		// These flags block new pulls until onRefreshComplete.
		headerShown = start;
		footerShown = !start;
		if (onRefreshListener != null)
			onRefreshListener.onRefresh(this);
	}
}
