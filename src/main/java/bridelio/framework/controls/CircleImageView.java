/*
 * Draws the current drawable as a circle. onDraw turns it into a bitmap, scales it so its shorter
 * side fills the circle's diameter, centers it with a shader matrix, fills a circle with it and
 * then strokes an optional border ring. Border width, color (white by default) and overlay come
 * from styleable attributes; with overlay the image fills the whole radius under the border,
 * otherwise it shrinks inside it. Nothing is drawn without a drawable or when the inner radius is
 * not positive.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import bridelio.framework.R;

/** 圆形图片：图片按短边缩放居中，裁成圆形，可带边框(border_width、border_color、border_overlay) */
public class CircleImageView extends ImageView {
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;
	private boolean borderOverlay;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		borderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = toBitmap(getDrawable());
		if (bmp == null)
			return;
		// The centre is the middle of the padded content area and the radius is the smaller
		// half-side, e.g. 100x80 with no padding gives centre (50,40) and radius 40.
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float radius = Math.min(cx - getPaddingLeft(), cy - getPaddingTop());
		float inner = borderOverlay ? radius : radius - borderWidth;
		if (inner <= 0)
			return;

		// The short side matches the inner diameter and the longer side overflows, clipped by the
		// circle, e.g. a 200x100 bitmap with inner radius 40 scales by 0.8.
		float scale = inner * 2 / Math.min(bmp.getWidth(), bmp.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The translation is applied after scaling so the scaled bitmap's centre lands on the
		// circle's centre.
		matrix.postTranslate(cx - bmp.getWidth() * scale / 2, cy - bmp.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, inner, bitmapPaint);
		if (borderWidth > 0)
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// Other drawables are rendered at their intrinsic size, at least 1x1, since createBitmap
		// rejects zero or negative sizes and a color drawable reports -1.
		int w = Math.max(drawable.getIntrinsicWidth(), 1), h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bmp;
	}
}
