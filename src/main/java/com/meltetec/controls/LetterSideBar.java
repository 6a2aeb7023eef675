/*
 * Custom view that draws the 26 letters A to Z in equal vertical slots and maps a touch's y
 * position to a slot. It highlights that slot and tells the listener whenever the touched letter
 * changes. chosen is the highlighted slot, or -1 when nothing is touched.
 */
package com.meltetec.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** 竖排A到Z的字母条，触到的大写字母通过OnTouchingLetterChangedListener通知 */
public class LetterSideBar extends View {
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private OnTouchingLetterChangedListener listener;
	private int chosen = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LetterSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight() / 26f;
		paint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < 26; i++) {
			paint.setColor(i == chosen ? Color.rgb(0x33, 0x99, 0xff) : Color.DKGRAY);
			// The baseline sits 0.2 of a slot above each slot's bottom, and the text size is 80%
			// of the smaller of slot height and view width.
			canvas.drawText(String.valueOf((char) ('A' + i)), getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// E.g. with a height of 520, y 130 gives index 6, letter G; dragging below the view gives
		// 26 or more, which is ignored.
		int index = (int) (ev.getY() / getHeight() * 26);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != chosen && index >= 0 && index < 26) {
				chosen = index;
				if (listener != null)
					listener.onTouchingLetterChanged(String.valueOf((char) ('A' + index)));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			chosen = -1;
			invalidate();
			break;
		}
		// Always consumes the event, so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
}
