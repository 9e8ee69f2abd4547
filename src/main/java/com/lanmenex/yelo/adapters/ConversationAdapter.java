/*
 * Binds each SMS of one conversation to a chat row. getView picks the right-hand layout for
 * outgoing types and the left-hand one for inbox and draft, decides whether the body is a sticker
 * reference or plain text, and styles the bubble from the theme and the font size stored in
 * Database. The entity list given to the constructor is the backing list, so addItemAtEnd and
 * updateMsgStatus change it in place and then call notifyDataSetChanged to redraw. A
 * SparseBooleanArray keyed by row position tracks selected rows through toggleSelection and
 * selectView, and getSelectedIds hands that live array to callers.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.rockerhieu.emojicon.EmojiconTextView;
import com.lanmenex.yelo.R;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.stickers.customview.RoundedImageView;
import com.lanmenex.yelo.stickers.data.DespicableMe2;
import com.lanmenex.yelo.stickers.data.Madagascar;
import com.lanmenex.yelo.stickers.data.Smurfs;
import com.lanmenex.yelo.stickers.data.Yelo;
import com.lanmenex.yelo.stickers.data.YeloStickerMapping;
import com.lanmenex.yelo.utils.AccountUtils;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("NewApi") public class ConversationAdapter extends ArrayAdapter<ConversationEntity> {

	/**
	 * Same list object handed to the superclass; getView and updateMsgStatus both index it by
	 * adapter position.
	 */
	private ArrayList<ConversationEntity> data;
	private Context context;
	private Database database;
	private String sender, threadId;
	private Bitmap senderImageBitmap;
	private int type;
	private Helper.YeloTheme theme;
	private AccountUtils.UserProfile userProfile;
	private Animation animRotate, animBlink, animBounce;

	private Typeface font;
	private int fontsize;
	/**
	 * One oval drawable is reused as the background of every fontello placeholder avatar, so a
	 * setStroke call in getView changes the outline of every row already showing it.
	 */
	private GradientDrawable captionBg;

	private boolean alter;
	private int strokWidth;
	/**
	 * Holds the selected row positions; only true values are ever stored, because selectView
	 * deletes a key rather than storing false.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	private String TAG = getClass().getName();

	/**
	 * Theme, font size and profile are read once here, so later changes to those settings show
	 * only in a new adapter. The image bitmap becomes the avatar for incoming rows; null makes
	 * those rows fall back to the fontello glyph.
	 */
	public ConversationAdapter(Context context, int textViewResourceId, ArrayList<ConversationEntity> objects, String threadID,
			String sender, Bitmap image, int type) {
		super(context, textViewResourceId, objects);
		data = objects;
		this.context = context;
		mSelectedItemsIds = new SparseBooleanArray();
		database = Database.getInstance(context);
		senderImageBitmap = image;
		this.type = type;
		userProfile = AccountUtils.getUserProfile(context);

		font = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");

		alter = true;
		theme = Helper.YeloTheme.getTheme(context);
		fontsize = database.getFontSize();

		strokWidth = Helper.dpToPix(context, 1);

		// An alpha of 220 out of 255 leaves the avatar circle slightly see-through.
		captionBg = new GradientDrawable();
		captionBg.setShape(GradientDrawable.OVAL);
		captionBg.setColor(theme.getColor4());
		captionBg.setAlpha(220);
	}

	/**
	 * Appends without sorting, so callers must add messages in date order for the per-day headers
	 * in getView to stay correct.
	 */
	public void addItemAtEnd(ConversationEntity item) {
		data.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Inflates a fresh row on each call, then fills in the date header, time, sticker or text, and
	 * bubble styling, in that order.
	 */
	@SuppressLint({ "InflateParams", "SimpleDateFormat", "NewApi" }) @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;

		Date messageDate = new Date(data.get(position).getDate());

		String dayName = Helper.getDayName(messageDate);

		// The header reads as the day name followed by "DD, Mon YYYY", built from the pieces of
		// this dd-MMM-yyyy string split on hyphens.
		SimpleDateFormat formatterDate = new SimpleDateFormat("dd-MMM-yyyy");
		String formattedDate = formatterDate.format(messageDate);

		String[] dateChunk = formattedDate.split("-");

		String dateString = dayName + " " + dateChunk[0] + ", " + dateChunk[1] + " " + dateChunk[2];

		String timeString = Helper.getTimeFormate(messageDate);

		// Sent
		int smsType = data.get(position).getType();

		// Types above inbox, except draft, use the right (sent) layout. Inbox and draft, and anything
		// at or below inbox, use the left (inbox) layout.
		if (smsType > Telephony.Sms.MESSAGE_TYPE_INBOX && smsType != Telephony.Sms.MESSAGE_TYPE_DRAFT) {
			rowView = inflater.inflate(R.layout.chat_row_right, parent, false);
		}
		// Inbox
		else {
			rowView = inflater.inflate(R.layout.chat_row_left, parent, false);
		}

		RelativeLayout contentLayout = (RelativeLayout) rowView.findViewById(R.id.content_layout);

		EmojiconTextView content = (EmojiconTextView) rowView.findViewById(R.id.message_text_chat);
		ImageView sticker = (ImageView) rowView.findViewById(R.id.sticker);

		TextView time = (TextView) rowView.findViewById(R.id.time);
		TextView date = (TextView) rowView.findViewById(R.id.date);

		// Show the date header only when the day differs from the previous message
		if (position > 0) {

			// The previous row's header string is rebuilt the same way. Equal strings mean the
			// same calendar day, so the header is hidden and a run of messages from one day shows
			// a single header on its first row.
			Date prevDate = new Date(data.get(position - 1).getDate());
			String dayName_prev = Helper.getDayName(prevDate);

			String[] dateChunk_prev = formatterDate.format(prevDate).split("-");

			String dateString_prev = dayName_prev + " " + dateChunk_prev[0] + ", " + dateChunk_prev[1] + " " + dateChunk_prev[2];

			if (dateString.equals(dateString_prev)) {
				date.setVisibility(View.GONE);
			}
			else {
				date.setText(dateString);
				date.setVisibility(View.VISIBLE);
			}
		}
		else {
			date.setText(dateString);
			date.setVisibility(View.VISIBLE);
		}

		// Set date background
		GradientDrawable dateBg = new GradientDrawable();
		dateBg.setShape(GradientDrawable.RECTANGLE);
		dateBg.setCornerRadius(3);
		dateBg.setColor(theme.getColor3());
		dateBg.setStroke(2, theme.getColor4());
		dateBg.setAlpha(170);
		// setBackground exists only from Jelly Bean (API 16) on, so older devices take
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			date.setBackgroundDrawable(dateBg);
		}
		else {
			date.setBackground(dateBg);
		}

		// All sizes derive from the stored font size: with 16, the body is 16dp, the time 11dp,
		// and the emoji size 20dp converted to pixels.
		content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize - 5);
		content.setEmojiconSize(Helper.dpToPix(context, fontsize + 4));
		time.setText(timeString);

		// Set only when the body resolves to a sticker image; it then decides below whether the
		// text bubble or the sticker is shown.
		boolean indexFound = false;

		String msgString = data.get(position).getBody();
		// There are two sticker forms. A body shorter than 5 characters is looked up as a short
		// code in YeloStickerMapping. A longer body must contain the [yeloSticker] tag along with
		// a set name and an index.
		if (msgString.contains("[yeloSticker]") || msgString.length() < 5) {

			if (msgString.length() < 5) {

				// A null index means the short text is not a sticker code, so it stays plain text.
				Integer index = YeloStickerMapping.getIndex(msgString);

				if (index != null) {
					Log.v(TAG, "index: " + index);
					sticker.setImageResource(Yelo.DATA[index].getResourse());

					indexFound = true;

					// Yelo-set stickers are shrunk to a 40dp square with an 8dp right margin; the
					// other sets keep the size declared in the layout.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sticker.getLayoutParams());
					int size = Helper.dpToPix(context, 40);
					params.width = size;
					params.height = size;
					params.rightMargin = Helper.dpToPix(context, 8);
					sticker.setLayoutParams(params);
				}

			}

			else {

				// Only a body of exactly three space-separated tokens is treated as a sticker. The
				// second token names the set, case-insensitively, and the third is the index, so
				// "[yeloSticker] smurf 3" shows Smurfs.DATA[3]. Any other token count or an
				// unknown set name leaves the message as text.
				String[] sticherInfo = msgString.split(" ");

				if (sticherInfo.length == 3) {
					if (sticherInfo[1].equalsIgnoreCase("DespicableMe2")) {
						// parseStickerIndex returns -1 for non-numbers and out-of-range values, so
						// a malformed index falls back to text instead of throwing.
						int stickerIndex = parseStickerIndex(sticherInfo[2], DespicableMe2.DATA.length);
						if (stickerIndex >= 0) {
							sticker.setImageResource(DespicableMe2.DATA[stickerIndex].getResourse());
							indexFound = true;
						}
					}
					else if (sticherInfo[1].equalsIgnoreCase("madagascar")) {
						int stickerIndex = parseStickerIndex(sticherInfo[2], Madagascar.DATA.length);
						if (stickerIndex >= 0) {
							sticker.setImageResource(Madagascar.DATA[stickerIndex].getResourse());
							indexFound = true;
						}
					}
					else if (sticherInfo[1].equalsIgnoreCase("smurf")) {
						int stickerIndex = parseStickerIndex(sticherInfo[2], Smurfs.DATA.length);
						if (stickerIndex >= 0) {
							sticker.setImageResource(Smurfs.DATA[stickerIndex].getResourse());
							indexFound = true;
						}
					}
					else if (sticherInfo[1].equalsIgnoreCase("yelo")) {
						int stickerIndex = parseStickerIndex(sticherInfo[2], Yelo.DATA.length);
						if (stickerIndex >= 0) {
							sticker.setImageResource(Yelo.DATA[stickerIndex].getResourse());
							indexFound = true;

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sticker.getLayoutParams());
							int size = Helper.dpToPix(context, 40);
							params.width = size;
							params.height = size;
							params.rightMargin = Helper.dpToPix(context, 8);
							sticker.setLayoutParams(params);
						}
					}
				}

			}
		}

		// Exactly one of the text bubble and the sticker view is visible in each row.
		if (indexFound) {
			contentLayout.setVisibility(View.GONE);
			sticker.setVisibility(View.VISIBLE);

			sticker.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

				@Override public void onViewDetachedFromWindow(View v) {
				}

				@Override public void onViewAttachedToWindow(View v) {
				}
			});

		}
		else {
			contentLayout.setVisibility(View.VISIBLE);
			sticker.setVisibility(View.GONE);
		}

		// Sent
		if (smsType > Telephony.Sms.MESSAGE_TYPE_INBOX && smsType != Telephony.Sms.MESSAGE_TYPE_DRAFT) {

			// Outgoing bubbles use drawable selectors, with theme mode 1 picking the night
			// background and text colors; the link color is set to the text color.
			if (theme.getThemeMode() == 1) {
				contentLayout.setBackgroundResource(R.drawable.rightchatbgnight_selector);
				content.setTextColor(context.getResources().getColor(R.color.textColorNight_text_box));
				content.setLinkTextColor(context.getResources().getColor(R.color.textColorNight_text_box));
			}
			else {
				contentLayout.setBackgroundResource(R.drawable.rightchatbg_selector);
				content.setTextColor(context.getResources().getColor(R.color.textColorDay_text_box));
				content.setLinkTextColor(context.getResources().getColor(R.color.textColorDay_text_box));
			}
		}
		// Inbox
		else {

			// User image
			RoundedImageView image = (RoundedImageView) rowView.findViewById(R.id.user_image);
			TextView image_fontello = (TextView) rowView.findViewById(R.id.user_fontello_image);

			// The inbox bubble is built per row with all four corners set to the same radius of 5,
			// converted through dpToPix.
			GradientDrawable contentBg = new GradientDrawable();
			contentBg.setShape(GradientDrawable.RECTANGLE);
			contentBg.setColor(theme.getColor1());
			contentBg.setAlpha(220);
			int TopLeft = Helper.dpToPix(context, 5);
			int topRight = TopLeft;
			int bottomLeft = TopLeft;
			int bottomRight = TopLeft;
			contentBg.setCornerRadii(new float[] { TopLeft, TopLeft, topRight, topRight, bottomLeft, bottomLeft, bottomRight, bottomRight });

			if (alter) {

				// A supplied bitmap goes into the rounded image view; otherwise the fontello glyph
				// view, drawn on the shared oval, stands in.
				if (senderImageBitmap != null) {

					image.setImageBitmap(senderImageBitmap);
					image.setVisibility(View.VISIBLE);
					image_fontello.setVisibility(View.GONE);

					// The bottom margin grows with the font size: with 16 it is 10dp here and 8dp
					// for the glyph view below.
					ViewGroup.LayoutParams param = image.getLayoutParams();
					((ViewGroup.MarginLayoutParams) param).setMargins(Helper.dpToPix(context, 8), 0, Helper.dpToPix(context, 3), Helper.dpToPix(
							context, fontsize - 6));
					image.setLayoutParams(param);
				}
				else {
					image.setVisibility(View.GONE);
					image_fontello.setVisibility(View.VISIBLE);
					image_fontello.setTextColor(theme.getColor1());
					image_fontello.setTypeface(font);

					ViewGroup.LayoutParams param = image_fontello.getLayoutParams();
					((ViewGroup.MarginLayoutParams) param).setMargins(Helper.dpToPix(context, 8), 0, Helper.dpToPix(context, 3), Helper.dpToPix(
							context, fontsize - 8));
					image_fontello.setLayoutParams(param);

					// Only rows without a bitmap give the bubble an outline, in the same color as
					// the shared caption oval.
					if (theme.getThemeMode() == 1) {
						captionBg.setStroke(strokWidth, theme.getColor1());
						contentBg.setStroke(strokWidth, theme.getColor1());
						image_fontello.setTextColor(context.getResources().getColor(R.color.dividerColorNight));
					}
					else {
						captionBg.setStroke(strokWidth, theme.getColor3());
						contentBg.setStroke(strokWidth, theme.getColor3());
						image_fontello.setTextColor(context.getResources().getColor(R.color.dividerColorDay));
					}

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						image_fontello.setBackgroundDrawable(captionBg);
					}
					else {
						image_fontello.setBackground(captionBg);

					}
				}
			}

			// Unlike captionBg, the inbox bubble drawable belongs to this row alone, so its stroke
			// affects only this row.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				contentLayout.setBackgroundDrawable(contentBg);
			}
			else {
				contentLayout.setBackground(contentBg);
			}

		}

		// The body is set even on sticker rows, where the text layout is hidden. It passes through
		// YeloStickerMapping.getSmiledText with an icon size of fontsize + 4 dp converted to
		// pixels.
		content.setText(YeloStickerMapping.getSmiledText(data.get(position).getBody(), context, Helper.dpToPix(context, fontsize + 4)));

		return rowView;
	}

	/**
	 * Scans from the end of the list, so of duplicate ids the last entry is updated. An unknown id
	 * changes nothing but still triggers a redraw.
	 */
	public void updateMsgStatus(int id, int type, boolean checkCurruption) {

		int i = data.size() - 1;
		for (; i >= 0; i--) {
			if (data.get(i).getId() == id) {

				// Swap dates with the following message
				if (checkCurruption && i < data.size() - 1) {

					// Runs only when checkCurruption is set and a following message exists. For
					// ids [..., 7, 8], updating 7 gives 7 the date of 8 and 8 the old date of 7.
					// The type is updated in either case.
					long tmpDate = data.get(i).getDate();
					data.get(i).setDate(data.get(i + 1).getDate());
					data.get(i + 1).setDate(tmpDate);
				}

				data.get(i).setType(type);
				break;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * True only for one or more ASCII letters; an empty string, digits, spaces or accented letters
	 * give false.
	 */
	public boolean isAlpha(String name) {
		return name.matches("[a-zA-Z]+");
	}

	/**
	 * Returns the index only when it is numeric and lies within 0 to count-1, else -1. With count
	 * 10, "9" gives 9, while "10" and "x" give -1.
	 */
	private static int parseStickerIndex(String value, int count) {
		try {
			int index = Integer.parseInt(value);
			return (index >= 0 && index < count) ? index : -1;
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * A missing key reads as false, so the first toggle selects a row and the second clears it.
	 */
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	/**
	 * Storing true or removing the key keeps only selected positions in the array, so its size
	 * equals the number of selected rows.
	 */
	public void selectView(int position, boolean value) {
		if (value)
		mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	/**
	 * The array is replaced rather than cleared, so a reference taken earlier from getSelectedIds
	 * keeps its old contents.
	 */
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	/**
	 * Returns the live array, so later selection changes show through it until removeSelection
	 * swaps in a new one.
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
}
