/*
 * ImageView whose setDegree sets the view's rotation, turning the whole view about its pivot,
 * which is its centre by default.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 绕中心转过指定角度画出的图片（抽奖转盘） */
public class RotationImageView extends ImageView {
	public RotationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDegree(int degree) {
		setRotation(degree);
	}
}
