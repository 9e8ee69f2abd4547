package com.lanmenex.yelo.utils.scroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * An index bar beside a list: a thin strip on the list's right edge (place it in the same
 * RelativeLayout as the list, aligned to its right). The handle bar on it follows the list's
 * scroll; touching and dragging along the strip scrolls the list to that share of its rows and
 * shows a popup in the middle of the layout with the Scrollable's indicator for that row.
 */
public class QuickScroll extends View implements OnScrollListener {

	/** Only the popup; the strip draws no handle. */
	public static final int TYPE_POPUP = 0;
	/** The popup and a handle bar. */
	public static final int TYPE_POPUP_WITH_HANDLE = 2;

	public static final int STYLE_NONE = 0;
	/** A thin track line along the strip behind the handle. */
	public static final int STYLE_HOLO = 1;

	private static final int STRIP_WIDTH_DP = 24;
	private static final int HANDLE_WIDTH_DP = 6;
	private static final int HANDLE_HEIGHT_DP = 40;

	private ListView list;
	private Scrollable scrollable;
	private int type;
	private int style;
	private TextView popup;

	private boolean dragging = false;
	/** Share of the list scrolled, 0 at the top and 1 at the bottom. */
	private float position = 0;
	private boolean scrollableList = false;

	private int handleInactive = Color.GRAY;
	private int handleActiveBase = Color.DKGRAY;
	private int handleActiveStroke = Color.BLACK;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public QuickScroll(Context context) {
		super(context);
	}

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Binds the bar to the list and its adapter. The popup is added once to the parent layout,
	 * centred and hidden; a later call only binds again.
	 */
	public void init(Context context, int type, ListView list, Scrollable scrollable, int style) {
		this.type = type;
		this.style = style;
		this.list = list;
		this.scrollable = scrollable;
		list.setOnScrollListener(this);

		if (popup == null) {
			popup = new TextView(context);
			popup.setGravity(Gravity.CENTER);
			popup.setSingleLine(true);
			popup.setTextColor(Color.WHITE);
			popup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
			popup.setVisibility(View.INVISIBLE);
			setPopupColor(context, Color.DKGRAY, Color.BLACK, 1, Color.WHITE, 100, 100, 0);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(100), dp(100));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			((ViewGroup) getParent()).addView(popup, params);
		}
		invalidate();
	}

	/**
	 * The popup is as wide as this many characters of its text.
	 */
	public void setFixedSize(int size) {
		popup.setEms(size);
	}

	public void setTextSize(int unit, float size) {
		popup.setTextSize(unit, size);
	}

	/**
	 * The popup's colours and its size in dp; transparency 0 is opaque, 1 invisible.
	 */
	public void setPopupColor(Context context, int background, int border, int borderWidthDp, int textColor, int width,
			int height, float transparency) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(background);
		shape.setStroke(dp(borderWidthDp), border);
		shape.setCornerRadius(dp(4));
		popup.setBackgroundDrawable(shape);
		popup.setTextColor(textColor);
		popup.setAlpha(1 - transparency);

		ViewGroup.LayoutParams params = popup.getLayoutParams();
		if (params != null) {
			params.width = dp(width);
			params.height = dp(height);
			popup.setLayoutParams(params);
		}
	}

	/**
	 * The handle's colour when idle, and its fill and border while dragged.
	 */
	public void setHandlebarColor(int inactive, int activeBase, int activeStroke) {
		handleInactive = inactive;
		handleActiveBase = activeBase;
		handleActiveStroke = activeStroke;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(dp(STRIP_WIDTH_DP), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (type != TYPE_POPUP_WITH_HANDLE || !scrollableList)
			return;

		float right = getWidth() - dp(2);
		float left = right - dp(HANDLE_WIDTH_DP);

		if (style == STYLE_HOLO) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(handleInactive);
			paint.setAlpha(80);
			float centre = (left + right) / 2;
			canvas.drawRect(centre - dp(1) / 2f, 0, centre + dp(1) / 2f, getHeight(), paint);
		}

		float top = position * (getHeight() - dp(HANDLE_HEIGHT_DP));
		rect.set(left, top, right, top + dp(HANDLE_HEIGHT_DP));

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(dragging ? handleActiveBase : handleInactive);
		canvas.drawRoundRect(rect, dp(3), dp(3), paint);

		if (dragging) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(1));
			paint.setColor(handleActiveStroke);
			canvas.drawRoundRect(rect, dp(3), dp(3), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || rowCount() == 0)
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			popup.setVisibility(View.VISIBLE);
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			popup.setVisibility(View.INVISIBLE);
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Scrolls the list to the row at this height of the strip and shows that row's indicator.
	 */
	private void scrollTo(float y) {
		position = Math.max(0, Math.min(1, y / getHeight()));
		int row = Math.round(position * (rowCount() - 1));

		popup.setText(scrollable.getIndicatorForPosition(row, 0));
		list.setSelection(scrollable.getScrollPosition(row, 0) + list.getHeaderViewsCount());
		invalidate();
	}

	/** The adapter's rows, without the list's headers and footers. */
	private int rowCount() {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		scrollableList = totalItemCount > visibleItemCount;
		if (!dragging && scrollableList) {
			position = (float) firstVisibleItem / (totalItemCount - visibleItemCount);
			position = Math.min(1, position);
		}
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private int dp(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
	}
}
