/*
 * ListView that measures to the full height of all its rows, so an enclosing ScrollView does the
 * scrolling.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 显示全部行的ListView，用在ScrollView里 */
public class CustomListView extends ListView {
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is replaced by a very large AT_MOST; shifting right by 2 keeps it within
		// MeasureSpec's size bits, whose top two bits hold the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
