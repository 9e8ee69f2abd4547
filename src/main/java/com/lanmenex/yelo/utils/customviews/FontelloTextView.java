package com.lanmenex.yelo.utils.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the icon font assets/fontello.ttf, so its text shows as icons.
 */
public class FontelloTextView extends TextView {

	/** Loaded once and shared by every view. */
	private static Typeface fontello = null;

	public FontelloTextView(Context context) {
		super(context);
		init(context);
	}

	public FontelloTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FontelloTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (fontello == null)
			fontello = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
		setTypeface(fontello);
	}
}
