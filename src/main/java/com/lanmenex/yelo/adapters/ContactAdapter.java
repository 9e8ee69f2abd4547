/*
 * Builds the rows of a contact list from a list of ContactEntity objects. The adapter keeps a
 * reference to the caller's list, so selection and bitmap changes are written straight into those
 * entities. updateTheme stores the font size, theme colours, glyph strings and circle background,
 * and getView reads them when it draws each row. When action-bar mode is on, each row shows a tick
 * or a circle according to its selection flag. A letter header appears where the initial changes,
 * and the avatar is either the contact's bitmap or an initials circle. The Scrollable methods give
 * a fast scroller the first letter of each row.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;
import com.lanmenex.yelo.utils.scroller.Scrollable;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter<ContactEntity> implements
		Scrollable {
	private Context context;
	private ArrayList<ContactEntity> data;
	private boolean showTitle;
	private Database database;
	private int fontsize;
	private Helper.YeloTheme theme;
	private String circleString, tickString;
	private GradientDrawable captionBg;
	private boolean isActionbarActive;
	private int activityType;
	private Typeface font;

	/**
	 * Layout modes: GROUP adds top padding to the first row, NORMAL does not.
	 */
	public static final int NORMAL = 0;

	public static final int GROUP = 1;

	/**
	 * Same as the five-argument constructor with activityType set to NORMAL.
	 */
	public ContactAdapter(Context context, int resource,
			ArrayList<ContactEntity> objects, boolean showTitle) {
		super(context, resource, objects);
		this.context = context;
		this.data = objects;
		this.showTitle = showTitle;
		database = Database.getInstance(context);
		// Loads the icon font asset once per adapter, so that it is not loaded again for each row.
		font = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
		updateTheme();
		this.isActionbarActive = false;
		this.activityType = ContactAdapter.NORMAL;
	}

	public ContactAdapter(Context context, int resource,
			ArrayList<ContactEntity> objects, boolean showTitle, int activityType) {
		super(context, resource, objects);
		this.context = context;
		this.data = objects;
		this.showTitle = showTitle;
		database = Database.getInstance(context);
		font = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
		updateTheme();
		this.isActionbarActive = false;
		this.activityType = activityType;
	}

	/**
	 * <p>
	 * This method updates the themes of all views in use<br>
	 * <p>
	 * 
	 */

	public void updateTheme() {
		// Values are stored here and not read again per row, so call this method again after the
		// font size or theme changes; otherwise rows keep the old look.
		fontsize = database.getFontSize();
		theme = Helper.YeloTheme.getTheme(context);
		tickString = context.getResources().getString(R.string.icon_tick);
		circleString = context.getResources().getString(R.string.icon_circle);
		// One oval shape in theme colour 1, used as the background of the initials circle in every
		// row.
		captionBg = new GradientDrawable();
		captionBg.setShape(GradientDrawable.OVAL);
		captionBg.setColor(theme.getColor1());
	}

	/**
	 * 
	 * This method sets the actionbar on and off
	 */

	public void setActionbarActive(boolean isActive) {
		// Clears every selection whatever the new mode is, so turning the mode either on or off
		// starts with nothing selected.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSelected()) {
				data.get(i).setSelected(false);
			}
		}
		this.isActionbarActive = isActive;
		notifyDataSetChanged();
	}

	/**
	 * <p>
	 * This method toggles the selection of the row at the given position
	 * <p>
	 * 
	 */

	public void toggleSelection(int position) {
		// Flips the selection flag of one entity; the position must be a valid index into the
		// list.
		if (data.get(position).isSelected()) {
			data.get(position).setSelected(false);
		} else {
			data.get(position).setSelected(true);
		}
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Resources res = context.getResources();

		View rowView;

		// A new row is inflated on every call, in the night or day layout according to the theme
		// mode.
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
			rowView = inflater.inflate(R.layout.contact_list_row_night, parent,
					false);
		else
			rowView = inflater.inflate(R.layout.contact_list_row, parent, false);

		// GROUP adds top padding of 30 (through dpToPix) to the first row only.
		if (position == 0 && activityType == GROUP) {
			rowView.setPadding(Helper.dpToPix(context, 0),
					Helper.dpToPix(context, 30), Helper.dpToPix(context, 0),
					Helper.dpToPix(context, 0));
		}

		TextView check = (TextView) rowView.findViewById(R.id.check);
		TextView textView = (TextView) rowView.findViewById(R.id.contact_name);
		TextView numView = (TextView) rowView.findViewById(R.id.contact_number);
		FontelloTextView star = (FontelloTextView) rowView
				.findViewById(R.id.star);
		ImageView img = (ImageView) rowView.findViewById(R.id.contactIcon);
		LinearLayout captionLayout = (LinearLayout) rowView
				.findViewById(R.id.userCaptionLayout);
		TextView caption = (TextView) rowView.findViewById(R.id.userCaption);
		LinearLayout layout = (LinearLayout) rowView
				.findViewById(R.id.rowlayoutofcontact);
		TextView title = (TextView) rowView.findViewById(R.id.title);
		RelativeLayout titleBottomBorder = (RelativeLayout) rowView
				.findViewById(R.id.title_bottom_line);
		LinearLayout titleLayout = (LinearLayout) rowView
				.findViewById(R.id.title_layout);

		// The name is 4 dip larger than the number, and the initials are 6 dip larger.
		numView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 4);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 6);

		if (data.get(position).isStarred()) {
			star.setVisibility(View.VISIBLE);
		} else {
			star.setVisibility(View.GONE);
		}

		// Selected rows show the tick glyph in theme colours 1 and 3. Unselected rows show the
		// circle glyph in the day or night resource colours. Outside this mode the check is
		// hidden.
		if (isActionbarActive) {
			check.setVisibility(View.VISIBLE);
			if (data.get(position).isSelected()) {
				check.setText(tickString);
				textView.setTextColor(theme.getColor1());
				check.setTextColor(theme.getColor1());
				numView.setTextColor(theme.getColor3());
			} else {
				check.setText(circleString);
				if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
					textView.setTextColor(res
							.getColor(R.color.textColorNight_H1));
					numView.setTextColor(res
							.getColor(R.color.textColorNight_H2));
					check.setTextColor(res.getColor(R.color.tick_normal_night));
				} else {
					textView.setTextColor(res
							.getColor(R.color.textColorDay_H1));
					numView.setTextColor(res
							.getColor(R.color.textColorDay_H2));
					check.setTextColor(res.getColor(R.color.tick_normal_day));
				}
			}
		} else {
			check.setVisibility(View.GONE);
		}

		// A header is shown only where the upper-cased initial differs from the previous row's, so
		// the list should be sorted by name. For "alice" followed by "Bob", Bob gets a "B" header;
		// for "Bob" followed by "bob", there is none. Position 0 never gets its header set here,
		// and an empty name throws at charAt(0).
		if (position > 0
				&& showTitle
				&& data.get(position).getName().toUpperCase().charAt(0) != data
						.get(position - 1).getName().toUpperCase().charAt(0)) {
			title.setText(Character.toString(data.get(position).getName()
					.toUpperCase().charAt(0)));
			title.setTextColor(theme.getColor1());
			titleBottomBorder.setBackgroundColor(theme.getColor1());
			titleLayout.setVisibility(View.VISIBLE);
		}

		textView.setText(data.get(position).getName());
		numView.setText(data.get(position).getNumber());

		// With a bitmap, the image is shown and the caption hidden; without one, the image is
		// hidden and the oval caption is shown.
		if (data.get(position).getBitmap() != null) {
			img.setImageBitmap(data.get(position).getBitmap());
			captionLayout.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.GONE);
			captionLayout.setVisibility(View.VISIBLE);
			// setBackground exists only from JELLY_BEAN onward, so older versions use the older
			// setBackgroundDrawable call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				captionLayout.setBackgroundDrawable(captionBg);
			} else {
				captionLayout.setBackground(captionBg);
			}
			// With no bitmap, the caption shows initials: "john smith" gives "JS", "anna" gives
			// "A", and "+15551234" or "42 foo" gives "#"; spaces around and between the words
			// are skipped.
			String[] usernameSplit = data.get(position).getName().trim().split(" +");
			// An empty or all-space name gives a first word of "", so charAt(0) throws here.
			if (Character.isDigit(usernameSplit[0].charAt(0))
					|| usernameSplit[0].charAt(0) == '+') {
				caption.setText("#");
			} else {
				caption.setText("" + usernameSplit[0].toUpperCase().charAt(0));
				if (usernameSplit.length > 1) {
					caption.append(""
							+ usernameSplit[1].toUpperCase().charAt(0));
				}
			}
		}

		return rowView;
	}

	// Methods implementing Scrollable

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// Unlike the header in getView, the letter is not upper-cased: "bob" gives "b". The group
		// position is ignored.
		String chr = Character.toString(data.get(childposition).getName()
				.charAt(0));
		return chr;
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// This is a flat list, so the child position is the scroll position as it is.
		return childposition;
	}

	/**
	 * Each row's number is passed through Helper.getTrimmedNumber before it is compared, but the
	 * number of me is compared as given, so the caller must pass it already trimmed. Only the
	 * first matching row gets the bitmap, and the list is redrawn only when a match is found.
	 */
	public void AddnewImageToData(ContactEntity me) {
		for (int i = 0; i < data.size(); i++) {
			String trim = data.get(i).getNumber();
			trim = Helper.getTrimmedNumber(trim);
			if (trim.equals(me.getNumber())) {
				Bitmap bit = me.getBitmap();
				data.get(i).setbitmap(bit);
				Log.v("entered adapter of contact data", trim);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * Does not call notifyDataSetChanged, so the change shows only when rows are next drawn.
	 */
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

}
