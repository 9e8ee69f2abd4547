package com.lanmenex.yelo.stickers.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanmenex.yelo.R;

/**
 * An ImageView whose content is clipped to a rectangle with rounded corners. The radius is the
 * corner_radius attribute; without it the corners are half the shorter side, so a square view
 * shows a circle.
 */
public class RoundedImageView extends ImageView {

	private float cornerRadius = -1;
	private Path clip = new Path();
	private RectF rect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, -1);
		a.recycle();
		init();
	}

	private void init() {
		// Hardware drawing clips to a path only from API 18 on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = cornerRadius < 0 ? Math.min(getWidth(), getHeight()) / 2f : cornerRadius;

		rect.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(rect, radius, radius, Path.Direction.CW);

		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
