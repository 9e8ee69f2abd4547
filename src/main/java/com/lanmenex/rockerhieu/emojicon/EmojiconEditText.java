package com.lanmenex.rockerhieu.emojicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that shows each emoji of its text as its picture, emojiconSize pixels square
 * (attr emojiconSize; the text size when not given).
 */
public class EmojiconEditText extends EditText {

	private int mEmojiconSize;

	public EmojiconEditText(Context context) {
		super(context);
		init(null);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
		mEmojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
		a.recycle();
		EmojiconHandler.addEmojis(getContext(), getText(), mEmojiconSize);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Also called from TextView's constructor, before init has read the size.
		EmojiconHandler.addEmojis(getContext(), getText(), mEmojiconSize > 0 ? mEmojiconSize : (int) getTextSize());
	}

	public void setEmojiconSize(int pixels) {
		mEmojiconSize = pixels;
		EmojiconHandler.addEmojis(getContext(), getText(), mEmojiconSize);
	}
}
