package com.lanmenex.yelo.utils.scroller;

/**
 * What a list adapter gives QuickScroll: the text its popup shows for a position and the list
 * position to scroll to. groupposition is for grouped lists; a plain list gets 0.
 */
public interface Scrollable {

	public String getIndicatorForPosition(int childposition, int groupposition);

	public int getScrollPosition(int childposition, int groupposition);
}
