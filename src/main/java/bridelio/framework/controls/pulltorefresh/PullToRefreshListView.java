/*
 * Pull-to-refresh for a ListView. It tells the base class when the list is scrolled fully to its
 * top or bottom by comparing the first or last visible child with the padding edges, and it can
 * report the moment the last row comes into view during scrolling.
 */
package bridelio.framework.controls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		// 一行不可点的空表头，数据行的position从1开始
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		// With isSelectable false the header can't be clicked or selected, and its 1 px height
		// means a list without data still has one child.
		listView.addHeaderView(header, null, false);
		return listView;
	}

	public void setOnLastItemVisibleListener(final OnLastItemVisibleListener l) {
		// Replaces any scroll listener already set on the list.
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean lastVisible;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
				// True when the visible range reaches the last item; the header counts in
				// totalCount, so an empty adapter still gives 1.
				boolean visible = totalCount > 0 && first + visibleCount >= totalCount;
				// Fires only on the change from hidden to visible, so repeated scroll callbacks at
				// the end trigger no further calls.
				if (visible && !lastVisible)
					l.onLastItemVisible();
				lastVisible = visible;
			}
		});
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		View first = listView.getChildAt(0);
		// At the top when position 0 is shown and its top edge hasn't scrolled above the top
		// padding.
		return listView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= listView.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		// Not at the bottom while any later position is off screen; otherwise the last child's
		// bottom must sit within the bottom padding edge.
		if (listView.getLastVisiblePosition() < listView.getCount() - 1)
			return false;
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return last == null || last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
