package com.lanmenex.rockerhieu.emojicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows each emoji of its text as its picture, emojiconSize pixels square
 * (attr emojiconSize or setEmojiconSize; the text size when not given). Spans already in the text
 * it is given, such as YeloStickerMapping's smileys, stay.
 */
public class EmojiconTextView extends TextView {

	private int mEmojiconSize;

	public EmojiconTextView(Context context) {
		super(context);
		init(null);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
		mEmojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
		a.recycle();
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Also called from TextView's constructor, before init has read the size.
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		EmojiconHandler.addEmojis(getContext(), builder, mEmojiconSize > 0 ? mEmojiconSize : (int) getTextSize());
		super.setText(builder, type);
	}

	/**
	 * Size of the emoji pictures in pixels; applies to the text shown and to later texts.
	 */
	public void setEmojiconSize(int pixels) {
		mEmojiconSize = pixels;
		setText(getText());
	}
}
