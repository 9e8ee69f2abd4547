package com.lanmenex.rockerhieu.emojicon;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;
import com.lanmenex.yelo.stickers.StickersGridFragment;
import com.lanmenex.yelo.stickers.data.DespicableMe2;
import com.lanmenex.yelo.stickers.data.Madagascar;
import com.lanmenex.yelo.stickers.data.Smurfs;
import com.lanmenex.yelo.stickers.data.Sticker;
import com.lanmenex.yelo.stickers.data.Yelo;

/**
 * The panel under a conversation's compose bar: the emoji keyboard (recent page and five
 * categories, with backspace) or the sticker keyboard (one page per sticker set). Its host
 * (parent fragment, else the activity) picks one through onKeyboardSelected and sets its colours
 * through onSetEmojiconTheme, both handed over in onEmojiKeyboardCreated. (A class can't implement
 * its own nested interfaces, so two small members do.)
 */
public class EmojiconsFragment extends Fragment {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnEmojiKeyboardCreatedListener {
		void onEmojiKeyboardCreated(PagerSlidingTabStrip emojiTab, PagerSlidingTabStrip stickerTab, LinearLayout choiceTab,
				OnKeyboardSelectionListener emojiKeyboardListener, OnSetEmojiconThemeListener setEmojiKeyboardTheme);
	}

	/**
	 * 1 shows the emoji keyboard, 2 the sticker keyboard.
	 */
	public interface OnKeyboardSelectionListener {
		void onKeyboardSelected(int keyboard);
	}

	/**
	 * themeMode 1 is night, 0 day.
	 */
	public interface OnSetEmojiconThemeListener {
		void onSetEmojiconTheme(Context context, int themeMode);
	}

	private View root;
	private LinearLayout emojiconsKeyboardLayout;
	private LinearLayout stickersKeyboardLayout;
	private LinearLayout emojisTab;
	private PagerSlidingTabStrip emojiTabs;
	private PagerSlidingTabStrip stickerTabs;
	private ImageButton emojisBackspace;
	private View backDivider;

	private final OnKeyboardSelectionListener keyboardSelection = new OnKeyboardSelectionListener() {
		@Override
		public void onKeyboardSelected(int keyboard) {
			selectKeyboard(keyboard);
		}
	};

	private final OnSetEmojiconThemeListener themeSetter = new OnSetEmojiconThemeListener() {
		@Override
		public void onSetEmojiconTheme(Context context, int themeMode) {
			setTheme(context, themeMode);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.emojicons, container, false);
		emojiconsKeyboardLayout = (LinearLayout) root.findViewById(R.id.emojiconsKeyboardLayout);
		stickersKeyboardLayout = (LinearLayout) root.findViewById(R.id.stickersKeyboardLayout);
		emojisTab = (LinearLayout) root.findViewById(R.id.emojis_tab);
		emojiTabs = (PagerSlidingTabStrip) root.findViewById(R.id.emojiTabs);
		stickerTabs = (PagerSlidingTabStrip) root.findViewById(R.id.stickerTabs);
		emojisBackspace = (ImageButton) root.findViewById(R.id.emojis_backspace);
		backDivider = root.findViewById(R.id.backDivider);

		ViewPager emojisPager = (ViewPager) root.findViewById(R.id.emojis_pager);
		emojisPager.setAdapter(new EmojiPagerAdapter(getChildFragmentManager()));
		// The recent page opens first once something has been picked.
		emojisPager.setCurrentItem(EmojiconRecents.get(getActivity()).isEmpty() ? 1 : 0);
		emojiTabs.setViewPager(emojisPager);

		ViewPager stickerPager = (ViewPager) root.findViewById(R.id.sticker_pager);
		stickerPager.setAdapter(new StickerPagerAdapter(getChildFragmentManager()));
		stickerTabs.setViewPager(stickerPager);

		emojisBackspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnEmojiconBackspaceClickedListener listener = findHost(EmojiconsFragment.this,
						OnEmojiconBackspaceClickedListener.class);
				if (listener != null) {
					listener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		selectKeyboard(1);
		return root;
	}

	/**
	 * The hosts read their theme after setContentView, so they hear of the keyboard only now.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OnEmojiKeyboardCreatedListener listener = findHost(this, OnEmojiKeyboardCreatedListener.class);
		if (listener != null) {
			listener.onEmojiKeyboardCreated(emojiTabs, stickerTabs, emojisTab, keyboardSelection, themeSetter);
		}
	}

	private void selectKeyboard(int keyboard) {
		emojiconsKeyboardLayout.setVisibility(keyboard == 1 ? View.VISIBLE : View.GONE);
		stickersKeyboardLayout.setVisibility(keyboard == 2 ? View.VISIBLE : View.GONE);
	}

	private void setTheme(Context context, int themeMode) {
		Resources res = context.getResources();
		boolean night = themeMode == 1;
		int tabColor = res.getColor(night ? R.color.tab_normal_night : R.color.tab_normal_day);
		int dividerColor = res.getColor(night ? R.color.dividerColorNight : R.color.dividerColorDay);
		root.setBackgroundColor(res.getColor(night ? R.color.pagerBGNight : R.color.pagerBGDay));
		emojisTab.setBackgroundColor(tabColor);
		stickerTabs.setBackgroundColor(tabColor);
		emojiTabs.setDividerColor(dividerColor);
		stickerTabs.setDividerColor(dividerColor);
		backDivider.setBackgroundColor(dividerColor);
		emojisBackspace.setBackgroundResource(night ? R.drawable.orca_emoji_backspace_back_normal_black
				: R.drawable.orca_emoji_backspace_back_normal);
	}

	/**
	 * Puts the emoji at the cursor, over the selected text if there is one.
	 */
	public static void input(EditText editText, Emojicon emojicon) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		Editable text = editText.getText();
		if (start < 0) {
			text.append(emojicon.getEmoji());
		} else {
			text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
		}
	}

	/**
	 * Deletes before the cursor as the DEL key does (a whole emoji at once).
	 */
	public static void backspace(EditText editText) {
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	/**
	 * The nearest parent fragment, else the activity, that is a type; null when none is.
	 */
	static <T> T findHost(Fragment fragment, Class<T> type) {
		for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
			if (type.isInstance(parent)) {
				return type.cast(parent);
			}
		}
		return type.isInstance(fragment.getActivity()) ? type.cast(fragment.getActivity()) : null;
	}

	private static class EmojiPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		private static final int[] ICONS = { R.drawable.clock, R.drawable.orca_emoji_category_people,
				R.drawable.orca_emoji_category_nature, R.drawable.orca_emoji_category_objects,
				R.drawable.orca_emoji_category_cars, R.drawable.orca_emoji_category_punctuation };

		EmojiPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Page 0 is the recent page, pages 1 to 5 the categories PEOPLE to SYMBOLS.
		 */
		@Override
		public Fragment getItem(int position) {
			return EmojiconGridFragment.newInstance(position == 0 ? EmojiconGridFragment.RECENTS
					: EmojiconHandler.PEOPLE + position - 1);
		}

		@Override
		public int getCount() {
			return ICONS.length;
		}

		@Override
		public int getPageIconResId(int position) {
			return ICONS[position];
		}
	}

	private static class StickerPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		private static final Sticker[][] SETS = { Yelo.DATA, DespicableMe2.DATA, Madagascar.DATA, Smurfs.DATA };
		private static final int[] ICONS = { R.drawable.tab_yelo, R.drawable.tab_minion, R.drawable.tab_madagascr,
				R.drawable.tab_smurf };

		StickerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return StickersGridFragment.newInstance(SETS[position]);
		}

		@Override
		public int getCount() {
			return SETS.length;
		}

		@Override
		public int getPageIconResId(int position) {
			return ICONS[position];
		}
	}
}
