/*
 * Draws a switch as a pill of full view height, green when checked and grey otherwise, with a
 * white knob at the right or left end. Being clickable, a tap toggles the checked state through
 * CompoundButton.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/** 开关按钮：开时绿底、滑块在右，关时灰底、滑块在左；点一下切换 */
public class SwitchButton extends CompoundButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(isChecked() ? Color.rgb(76, 175, 80) : Color.rgb(204, 204, 204));
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		paint.setColor(Color.WHITE);
		// The knob radius is 3 px less than half the height, leaving a coloured rim, and its
		// centre sits r from the chosen end.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 3, paint);
	}
}
