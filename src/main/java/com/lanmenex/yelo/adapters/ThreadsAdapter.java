/*
 * Shows the phone's message threads as list rows and keeps two lists behind them. `data` is the
 * list the rows draw from, and `cache` is the full set that `filter` and `resetAdapter` rebuild
 * `data` from. `getView` builds each row from its ThreadEntity, showing name, snippet, time,
 * avatar or initials, and mute, unread and processing badges. When `from_where` is 0, tapping the
 * avatar opens a popup with call, add contact, open, mute, delete, archive and screen actions.
 * Mute, delete, archive and screen each need a second tap to confirm, and the last three start
 * async tasks. Those tasks report back through `OnThreadRowsFetched` and
 * `onThreadDeletedReturned`, which move the thread's rows into archive or screen tables and drop
 * it from `data`, `cache` and the shared State list.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.rockerhieu.emojicon.EmojiconTextView;
import com.lanmenex.yelo.ConversationActivity;
import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.async.tasks.AsyncTaskForSecureThread;
import com.lanmenex.yelo.async.tasks.DeleteWholeThreadAsyncTask;
import com.lanmenex.yelo.async.tasks.MoveToArchieveAsyncTask;
import com.lanmenex.yelo.async.tasks.ScreenNumberAsyncTask;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.stickers.customview.RoundedImageView;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Serves ThreadEntity rows and acts as the callback for the secure-thread fetch task and the
 * delete task that it starts itself.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class ThreadsAdapter extends ArrayAdapter<ThreadEntity> implements
		AsyncTaskForSecureThread.OnThreadRowsFetchedListener,
		DeleteWholeThreadAsyncTask.OnDeletingThreadListener {

	// Taken from Database.getInstance in updateTheme, so it is null until the constructor has
	// called updateTheme.
	Database database;
	// Holds the position of the row `getView` built most recently.
	int selected = 0;
	private static final int PICK_FROM_GALLERY = 2;
	private static final int ADD_CONTACT = 693;
	// The same list object given to the ArrayAdapter superclass, so changes here are what the list
	// shows; filtering clears and refills it.
	ArrayList<ThreadEntity> data;
	// Full set of threads that `filter` and `resetAdapter` copy back into `data`. It starts with
	// the same entity references as `data`, so a flag set on an entity is seen through both lists.
	private ArrayList<ThreadEntity> cache;
	// Selected rows keyed by their position in `data`; only true entries are stored, so its size
	// is the selection count.
	private SparseBooleanArray mSelectedItemsIds;
	Context context = null;
	Typeface font;
	// One Toast object is reused, so each new message replaces the text of the one on screen
	// instead of queueing another toast.
	private Toast toast;

	// A value of 0 turns on the avatar popup and the update of the shared State message list in
	// markAsRead(String); other values leave both off.
	private int from_where;
	// Booleans to check if user has hit a button twice

	private boolean tapMute = false;
	// Only one of the four tap flags is set at a time: a first tap on an action sets its flag and
	// clears the other three, and dismissing the popup clears all four.
	private boolean tapArchive = false;
	private boolean tapScreen = false;
	private boolean tapDelete = false;
	OnReturningDataListener dataListener;

	// Lets the adapter hand an intent, a request code and the row position to its host instead of
	// starting that intent itself.
	public interface OnReturningDataListener {
		public void onDataReturned(Intent i, int REQ_CODE, int position);
	}

	// Passed to MoveToArchieveAsyncTask when an archive is confirmed; when it is null, no archive
	// task is started.
	private MoveToArchieveAsyncTask.OnMovedToArchieveListener moveListener;
	private ScreenNumberAsyncTask.OnNumberScreenedListener screenListener;
	// When true, every row shows a check mark that reflects its entity's selected flag.
	private boolean isActionbarActive;
	private Helper.YeloTheme theme;
	private Resources res;
	private String tickString;
	private int selectedColor;
	private String circleString;
	private Date today;
	private String TAG = getClass().getSimpleName();
	private int fontsize;
	// Oval backgrounds for the initials badge, built once in updateTheme and shared by every row:
	// theme color 1 for read threads and theme color 4 for unread ones.
	private GradientDrawable captionBg;
	private GradientDrawable captionNewMessageBg;

	// Copies the starting list into the cache, loads the icon font and records the current moment
	// as `today` for the time labels. It then calls updateTheme, so the database, resources and
	// theme colors are ready before any row is drawn.
	public ThreadsAdapter(Context context, int resourceid,
			ArrayList<ThreadEntity> data, OnReturningDataListener dataListener,
			MoveToArchieveAsyncTask.OnMovedToArchieveListener moveListener,
			ScreenNumberAsyncTask.OnNumberScreenedListener screenListener, int where) {
		super(context, resourceid, data);

		this.data = data;
		this.context = context;
		this.dataListener = dataListener;
		mSelectedItemsIds = new SparseBooleanArray();
		cache = new ArrayList<>();
		cache.addAll(this.data);

		from_where = where;
		this.moveListener = moveListener;
		this.screenListener = screenListener;

		font = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
		// Taken once here, so time labels compare against the moment the adapter was built, not
		// the moment a row is drawn.
		today = new Date();
		isActionbarActive = false;
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		updateTheme();
	}

	// Reloads the font size, theme and colors and rebuilds both badge drawables. It does not
	// refresh the rows itself, so the caller has to request a redraw to see the change.
	public void updateTheme() {
		database = Database.getInstance(context);
		res = context.getResources();
		fontsize = database.getFontSize();

		theme = Helper.YeloTheme.getTheme(context);
		selectedColor = res.getColor(R.color.icon_selected);

		tickString = res.getString(R.string.icon_tick);
		circleString = res.getString(R.string.icon_circle);

		captionBg = new GradientDrawable();
		captionBg.setShape(GradientDrawable.OVAL);
		captionBg.setColor(theme.getColor1());

		captionNewMessageBg = new GradientDrawable();
		captionNewMessageBg.setShape(GradientDrawable.OVAL);
		captionNewMessageBg.setColor(theme.getColor4());
	}

	// Clears the selected flag on every entity in `data` before switching mode, so selection mode
	// always starts empty. `mSelectedItemsIds` is not touched here.
	public void setActionbarActive(boolean active) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSelected()) {
				data.get(i).setSelected(false);
			}
		}
		this.isActionbarActive = active;
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		selected = position;
		View rowView = null;
		FontelloTextView check = null;
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			rowView = LayoutInflater.from(context).inflate(
					R.layout.message_list_row_night, parent, false);

			check = (FontelloTextView) rowView.findViewById(R.id.check);
			check.setTextColor(res.getColor(R.color.textColorNight_H2));
		} else {
			rowView = LayoutInflater.from(context).inflate(
					R.layout.message_list_row, parent, false);

			check = (FontelloTextView) rowView.findViewById(R.id.check);
			check.setTextColor(res.getColor(R.color.textColorDay_H2));
		}

		final TextView fullName = (TextView) rowView
				.findViewById(R.id.fullname_in_message_list);
		EmojiconTextView lastMessage = (EmojiconTextView) rowView
				.findViewById(R.id.last_message_text);
		TextView time = (TextView) rowView
				.findViewById(R.id.time_in_message_list);
		RoundedImageView icon = (RoundedImageView) rowView
				.findViewById(R.id.userImage);
		TextView caption = (TextView) rowView.findViewById(R.id.userCaption);

		LinearLayout processingBar = (LinearLayout) rowView
				.findViewById(R.id.processingBar);
		TextView processingText = (TextView) rowView
				.findViewById(R.id.processingText);

		FontelloTextView mute = (FontelloTextView) rowView
				.findViewById(R.id.mute);
		FontelloTextView newMessage = (FontelloTextView) rowView
				.findViewById(R.id.newMessage);

		// In selection mode, a selected row shows the tick in theme color 1, and an unselected row
		// shows a circle with the mode's normal text colors. Outside selection mode the check is
		// hidden.
		if (isActionbarActive) {
			check.setVisibility(View.VISIBLE);
			if (data.get(position).isSelected()) {
				check.setText(tickString);

				fullName.setTextColor(theme.getColor1());
				check.setTextColor(theme.getColor1());
				lastMessage.setTextColor(theme.getColor3());

			} else {
				check.setText(circleString);
				if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
					fullName.setTextColor(res
							.getColor(R.color.textColorNight_H1));
					lastMessage.setTextColor(res
							.getColor(R.color.textColorNight_H2));
					check.setTextColor(res.getColor(R.color.tick_normal_night));
				} else {
					fullName.setTextColor(res.getColor(R.color.textColorDay_H1));
					lastMessage.setTextColor(res
							.getColor(R.color.textColorDay_H2));
					check.setTextColor(res.getColor(R.color.tick_normal_day));
				}
			}
		} else {
			check.setVisibility(View.GONE);
		}

		// All text sizes derive from the stored font size in dip. For example, a font size of 14
		// gives a name of 18, a snippet of 14 with emoji of 18, a time of 10 and initials of 20.
		lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		lastMessage.setEmojiconSize(Helper.dpToPix(context, fontsize + 4));

		fullName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 4);
		time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize - 4);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 6);

		// A muted thread gets an oval badge in theme color 1 with a 2 dp ring in the row
		// background color; at a density of 2.0 the ring is 4 px wide.
		if (data.get(position).isMute()) {
			GradientDrawable highlightBg = new GradientDrawable();
			highlightBg.setShape(GradientDrawable.OVAL);
			highlightBg.setColor(theme.getColor1());

			if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
				highlightBg.setStroke((int) (2.0f * res.getDisplayMetrics().density), res
						.getColor(R.color.rowNormalNight));
			} else {
				highlightBg.setStroke((int) (2.0f * res.getDisplayMetrics().density), res
						.getColor(R.color.rowNormalDay));
			}

			// setBackground exists only from Jelly Bean on, so older versions use the deprecated
			// setBackgroundDrawable. The same split appears at every background call below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mute.setBackgroundDrawable(highlightBg);
			} else {
				mute.setBackground(highlightBg);
			}

			mute.setVisibility(View.VISIBLE);
		} else {
			mute.setVisibility(View.GONE);
		}

		// A read value of 0 means unread and makes the name bold and the new-message badge
		// visible. A value of 1 reverses both, and any other value leaves the layout's defaults.
		if (data.get(position).getIsRead() == 0) {
			fullName.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

			GradientDrawable highlightBg = new GradientDrawable();
			highlightBg.setShape(GradientDrawable.OVAL);
			highlightBg.setCornerRadius(0.0f
					* res.getDisplayMetrics().density);
			highlightBg.setColor(res.getColor(R.color.new_message_bg));

			if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
				highlightBg.setStroke((int) (2.0f * res.getDisplayMetrics().density), res
						.getColor(R.color.rowNormalNight));
			} else {
				highlightBg.setStroke((int) (2.0f * res.getDisplayMetrics().density), res
						.getColor(R.color.rowNormalDay));
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				newMessage.setBackgroundDrawable(highlightBg);
			} else {
				newMessage.setBackground(highlightBg);
			}

			newMessage.setVisibility(View.VISIBLE);
		} else if (data.get(position).getIsRead() == 1) {
			newMessage.setVisibility(View.GONE);
			fullName.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
		}

		// While a delete, move, screen or restore is running, a translucent bar in theme color 3
		// covers the row. isEnabled then returns false, so the row cannot be clicked until the
		// mode returns to NONE.
		if (data.get(position).getProcessMode() != ThreadEntity.NONE) {
			if (data.get(position).getProcessMode() == ThreadEntity.DELETING) {
				processingText.setText("Deleting...");
			} else if (data.get(position).getProcessMode() == ThreadEntity.MOVING) {
				processingText.setText("Moving...");
			} else if (data.get(position).getProcessMode() == ThreadEntity.SCREENING) {
				processingText.setText("Screening...");
			} else if (data.get(position).getProcessMode() == ThreadEntity.RESTORING) {
				processingText.setText("Restoring...");
			}
			processingBar.setVisibility(View.VISIBLE);
			processingBar.setBackgroundColor(theme.getColor3());
			processingBar.setAlpha(0.6f);
		} else {
			processingBar.setVisibility(View.GONE);
		}

		// Any snippet containing the sticker tag is shown as "sticker". A null snippet makes
		// contains throw, which lands in the catch and shows "*No Content*".
		try {
			if (data.get(position).getSnippet().contains("[yeloSticker]")) {
				lastMessage.setText("sticker");
			} else {
				lastMessage.setText(data.get(position).getSnippet());
			}
		} catch (Exception e) {
			lastMessage.setText("*No Content*");
		}
		fullName.setText(data.get(position).getUserFullName());

		long dateLong = data.get(position).getDate();

		Date date = new Date(dateLong);

		// Same day, month and year shows the clock time, and the day before within the same month
		// shows "Yesterday". Other days in the same month within the last six show the day name;
		// for example, when today is the 15th, the 9th through the 13th get day names and the 8th
		// falls through.
		if (date.getDate() == today.getDate()
				&& date.getMonth() == today.getMonth()
				&& date.getYear() == today.getYear()) {
			String timeString = Helper.getTimeFormate(date);
			time.setText(timeString);
		} else if (date.getDate() == today.getDate() - 1
				&& date.getMonth() == today.getMonth()
				&& date.getYear() == today.getYear()) {
			time.setText("Yesterday");
		} else if (date.getDate() > today.getDate() - 7
				&& date.getMonth() == today.getMonth()
				&& date.getYear() == today.getYear()) {
			String dayName = Helper.getDayName(date);
			time.setText(dayName);
		} else {
			String dayName = Helper.getDayName(date);

			String formattedDate = new SimpleDateFormat("dd-MMM-yyyy")
					.format(date);
			String[] dateChunk = formattedDate.split("-");

			String dateString = dayName.subSequence(0, 3) + " " + dateChunk[0]
					+ ", " + dateChunk[1];

			time.setText(dateString);
		}
		// With no contact photo, a letter badge is shown instead, using the unread or read oval
		// background.
		if (data.get(position).getIconBitmap() == null) {
			icon.setVisibility(View.GONE);
			caption.setVisibility(View.VISIBLE);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				if (data.get(position).getIsRead() == 0) {
					caption.setBackgroundDrawable(captionNewMessageBg);
				} else {
					caption.setBackgroundDrawable(captionBg);
				}
			} else {
				if (data.get(position).getIsRead() == 0) {
					caption.setBackground(captionNewMessageBg);
				} else {
					caption.setBackground(captionBg);
				}
			}

			// Initials come from the first two space-separated words, for example "john smith"
			// gives "JS"; several spaces between words count as one. Names starting with a digit or
			// '+' show "#".
			String[] usernameSplit = data.get(position).getUserFullName().trim()
					.split(" +");
			// An address containing a comma belongs to a group thread and shows the group icon in
			// the icon font. Any exception in this block falls back to the first character of the
			// full name, or '#' when that character is a digit or '+'.
			try {
				if (data.get(position).getSenderAddress().contains(",")) {
					caption.setText(res.getText(R.string.icon_group));
					caption.setTypeface(font);
				} else if (Character.isDigit(usernameSplit[0].charAt(0))
						|| (usernameSplit[0].charAt(0) == '+')) {
					caption.setText("#");
				} else {
					caption.setText(usernameSplit[0].toUpperCase().charAt(0)
							+ "");
					if (usernameSplit.length > 1) {
						caption.append(usernameSplit[1].toUpperCase().charAt(0)
								+ "");
					}
				}

			} catch (Exception e) {
				if (Character
						.isDigit(data.get(position).getUserFullName().charAt(0))
						|| (data.get(position).getUserFullName().charAt(0) == '+')) {
					caption.setText("#");
				} else {
					caption.setText(data.get(position).getUserFullName()
							.charAt(0) + "");
				}

			}
		} else {
			caption.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
			icon.setImageBitmap(data.get(position).getIconBitmap());
		}
		// One listener serves both the photo and the letter badge. It builds the thread options
		// popup only when from_where is 0 and does nothing otherwise.
		View.OnClickListener avatarClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (from_where == 0) {
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.thread_option_popup);

					LinearLayout pop_con_down = (LinearLayout) dialog
							.findViewById(R.id.pop_con);
					ImageView pop_con_image = (ImageView) dialog
							.findViewById(R.id.pop_contact_image);

					TextView pop_con_fontello_image = (TextView) dialog
							.findViewById(R.id.pop_contact_fontello_image);

					TextView pop_con_num = (TextView) dialog
							.findViewById(R.id.pop_contact_number);
					TextView pop_con_name = (TextView) dialog
							.findViewById(R.id.pop_contact_name);
					TextView pop_con_delete = (TextView) dialog
							.findViewById(R.id.pop_op0);

					TextView pop_mute = (TextView) dialog
							.findViewById(R.id.pop_mute);

					TextView pop_con_call = (TextView) dialog
							.findViewById(R.id.pop_op1);
					TextView pop_con_move = (TextView) dialog
							.findViewById(R.id.pop_op2);

					TextView pop_con_add = (TextView) dialog
							.findViewById(R.id.pop_op3);

					TextView pop_con_screen = (TextView) dialog
							.findViewById(R.id.pop_op4);
					TextView pop_con_open_conv = (TextView) dialog
							.findViewById(R.id.pop_open_conversation);

					// The mute entry shows the unmute icon for a muted thread and the mute icon
					// otherwise.
					if (data.get(position).isMute()) {
						pop_mute.setText(res.getString(R.string.icon_unmute));
					} else {
						pop_mute.setText(res.getString(R.string.icon_mute));
					}

					// Clearing every tap flag on dismiss means a single tap never counts as a
					// confirmation after the popup is reopened.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							tapMute = tapScreen = tapArchive = tapDelete = false;
						}
					});

					pop_con_delete.setTextColor(theme.getColor1());
					pop_con_move.setTextColor(theme.getColor1());
					pop_con_open_conv.setTextColor(res
							.getColor(R.color.rowDarkDay));

					pop_con_down.setBackgroundColor(theme.getColor1());
					pop_con_down.setAlpha(0.8f);

					// The call entry stays enabled only when the trimmed address consists of
					// digits alone. A disabled view does not deliver clicks, so its listener below
					// never runs for other addresses.
					boolean hasNumberOnly = Pattern.matches(
							"[0-9]+",
							Helper.getTrimmedNumber(data.get(position)
									.getSenderAddress()));

					if (!hasNumberOnly) {
						pop_con_call.setEnabled(false);
					} else {
						pop_con_call.setTextColor(res
								.getColor(R.color.rowDarkDay));
					}

					// Group threads cannot be muted or screened, so both entries are disabled and
					// keep their layout color.
					if (data.get(position).getSenderAddress().contains(",")) {
						pop_mute.setEnabled(false);
						pop_con_screen.setEnabled(false);
					} else {
						pop_mute.setEnabled(true);
						pop_mute.setTextColor(theme.getColor1());
						pop_con_screen.setTextColor(theme.getColor1());
					}

					pop_con_name.setText(data.get(position).getUserFullName());

					String num = data.get(position).getSenderAddress();
					num = num.replace(",", "\n");

					pop_con_num.setText(num);

					String n = data.get(position).getSenderAddress();
					n = n.replace(",", "");

					// The add-contact entry shows only when the address with commas removed equals
					// the displayed name, that is, when no saved contact name replaced the number.
					if (!n.equals(data.get(position).getUserFullName())) {
						pop_con_add.setVisibility(View.GONE);
					} else {
						pop_con_add.setEnabled(true);
						pop_con_add.setTextColor(res
								.getColor(R.color.rowNormalDay));
					}

					// A thread with a photo shows the full-size image, and tapping it asks the
					// host to pick a new one. A thread without a photo shows a font icon, which is
					// tappable only for single-recipient threads.
					if (data.get(position).getIconBitmap() != null) {
						pop_con_fontello_image.setVisibility(View.GONE);
						pop_con_image.setVisibility(View.VISIBLE);
						pop_con_image.setImageBitmap(data.get(position)
								.getOriginalImage(context));
						pop_con_image.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String userName = data.get(position)
										.getUserFullName();
								String userNumber = data.get(position)
										.getSenderAddress();

								// When the name is still contained in the address, the contact is
								// unsaved and a photo cannot be attached, so only a toast is
								// shown.
								if (userNumber.contains(userName)) {
									toast.setText("Please save contact first");
									toast.show();
								} else {
									// Builds a square crop request for a 200 by 200 result
									// returned as data. The chooser intent goes to the host with
									// PICK_FROM_GALLERY and this row's position, and the host is
									// left to launch it and handle the result.
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.putExtra("crop", "true");
									intent.putExtra("aspectX", 1);
									intent.putExtra("aspectY", 1);
									intent.putExtra("outputX", 200);
									intent.putExtra("outputY", 200);
									intent.putExtra("return-data", true);
									// Before KitKat the picker uses GET_CONTENT with the image
									// type; from KitKat on it uses PICK against the media store
									// image content.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
										intent.setAction(Intent.ACTION_GET_CONTENT);
									} else {
										intent.setAction(Intent.ACTION_PICK);
										intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
										intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									}
									Intent i = Intent.createChooser(intent,
											"Select Picture");
									if (null != dataListener)
										dataListener.onDataReturned(i, PICK_FROM_GALLERY,
												position);
									dialog.dismiss();
								}
							}
						});
					} else {
						if (data.get(position).getSenderAddress().contains(","))
							pop_con_fontello_image.setText(res
									.getText(R.string.icon_group));
						else {
							pop_con_fontello_image.setText(res
									.getText(R.string.icon_contact));
							pop_con_fontello_image
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											String userName = data
													.get(position)
													.getUserFullName();
											String userNumber = data
													.get(position)
													.getSenderAddress();

											if (userNumber.contains(userName)) {
												toast.setText("Please save contact first");
												toast.show();
											} else {
												// Same request as the photo branch above, but built
												// by Helper with a 1:1 aspect and a 300 by 300
												// output.
												Intent i = Helper
														.getCallGalleryIntent(
																1, 1, 300, 300);
												if (null != dataListener)
													dataListener.onDataReturned(i,
															PICK_FROM_GALLERY,
															position);
												dialog.dismiss();
											}
										}
									});
						}
						pop_con_fontello_image.setVisibility(View.VISIBLE);
						pop_con_image.setVisibility(View.GONE);
						pop_con_fontello_image.setTextColor(theme.getColor1());
					}

					pop_mute.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A first tap only highlights mute, resets the other three entries to
							// theme color 1 and shows a hint. The change happens on the second tap
							// while tapMute is still set.
							if (tapMute == false) {
								pop_mute.setTextColor(selectedColor);
								pop_con_screen.setTextColor(theme.getColor1());
								pop_con_delete.setTextColor(theme.getColor1());
								pop_con_move.setTextColor(theme.getColor1());
								if (data.get(position).isMute()) {
									toast.setText("Tap again to unmute conversation!");
									toast.show();
								} else {
									toast.setText("Tap again to mute conversation!");
									toast.show();
								}

								tapMute = true;
								tapDelete = tapArchive = tapScreen = false;
							} else {
								// Muting or unmuting updates three places keyed by the trimmed
								// address: the database, the in-memory State mute map and the
								// entity's flag. The map stores the number as both key and value.
								if (data.get(position).isMute()) {
									database.unMuteNumber(Helper
											.getTrimmedNumber(data
													.get(position)
													.getSenderAddress()));
									State.SystemData.muteNumbers.remove(Helper
											.getTrimmedNumber(data
													.get(position)
													.getSenderAddress()));
									data.get(position).setMute(false);
								} else {
									database.muteNumber(Helper
											.getTrimmedNumber(data
													.get(position)
													.getSenderAddress()), data
											.get(position).getUserFullName());
									State.SystemData.muteNumbers
											.put(Helper.getTrimmedNumber(data
													.get(position)
													.getSenderAddress()),
													Helper.getTrimmedNumber(data
															.get(position)
															.getSenderAddress()));
									data.get(position).setMute(true);
								}
								notifyDataSetChanged();
								dialog.dismiss();

							}

						}

					});
					pop_con_delete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The first tap highlights delete and arms it. The second tap marks
							// the row DELETING, which disables it and shows the bar, and then
							// starts the delete task that reports back to onThreadDeletedReturned.
							if (tapDelete == false) {
								if (!data.get(position).getSenderAddress()
										.contains(",")) {
									pop_mute.setTextColor(theme.getColor1());
									pop_con_screen
											.setTextColor(theme.getColor1());
								}
								pop_con_delete.setTextColor(selectedColor);
								pop_con_move.setTextColor(theme.getColor1());

								toast.setText("Tap again to delete!");
								toast.show();

								tapDelete = true;
								tapArchive = tapMute = tapScreen = false;
							} else {
								data.get(position).setProcessMode(
										ThreadEntity.DELETING);
								notifyDataSetChanged();
								// The task takes parallel lists of thread ids and positions, here
								// with one entry each.
								ArrayList<String> tids = new ArrayList<>();
								ArrayList<Integer> positions = new ArrayList<>();
								tids.add(data.get(position).getThread_id());
								positions.add(position);
								DeleteWholeThreadAsyncTask DWT = new DeleteWholeThreadAsyncTask(
										context, ThreadsAdapter.this, tids,
										positions);
								DWT.execute();

								dialog.dismiss();
							}
						}
					});

					pop_con_move.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Archive uses the same two-tap pattern. The second tap passes the
							// live `data` list and mode 0 to the move task together with the
							// host's move listener.
							if (tapArchive == false) {
								if (!data.get(position).getSenderAddress()
										.contains(",")) {
									pop_mute.setTextColor(theme.getColor1());
									pop_con_screen
											.setTextColor(theme.getColor1());
								}
								pop_con_delete.setTextColor(theme.getColor1());
								pop_con_move.setTextColor(selectedColor);

								toast.setText("Tap again to archive!");
								toast.show();

								tapArchive = true;
								tapDelete = tapMute = tapScreen = false;
							} else {
								data.get(position).setProcessMode(
										ThreadEntity.MOVING);
								notifyDataSetChanged();
								ArrayList<String> tids = new ArrayList<>();
								ArrayList<Integer> positions = new ArrayList<>();
								tids.add(data.get(position).getThread_id());
								positions.add(position);

								if (moveListener != null) {
									MoveToArchieveAsyncTask MTA = new MoveToArchieveAsyncTask(
											context, tids, positions, data,
											moveListener, 0);
									MTA.execute();
								}
								dialog.dismiss();

							}
						}
					});

					pop_con_add.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Spaces and commas are stripped from the address before it is placed
							// in the contact insert intent, so a group address becomes one joined
							// string of digits.
							String number = data.get(position)
									.getSenderAddress().replace(" ", "")
									.replace(",", "");
							Intent intent = new Intent(Intent.ACTION_INSERT);
							intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
							// From API levels above Ice Cream Sandwich, the extra asks the
							// contacts app to close after saving. The host receives the intent
							// with ADD_CONTACT, and dataListener is used here without a null
							// check.
							if (Integer.valueOf(android.os.Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								intent.putExtra(
										"finishActivityOnSaveCompleted", true);
							intent.putExtra(ContactsContract.Intents.Insert.PHONE,
									number);
							dataListener.onDataReturned(intent, ADD_CONTACT, position);
							dialog.dismiss();

						}
					});

					pop_con_call.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Splits the address on commas. A single number is dialled at once,
							// while several numbers open a second dialog listing one contact per
							// number.
							final String[] numbers = data.get(position)
									.getSenderAddress().split(",");
							if (numbers.length != 1) {
								LinkedHashMap<String, ContactEntity> contactHash = ContactHash
										.getInstance(context).getHash();
								final Dialog dialog = new Dialog(context);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.popup_listview);
								ListView contactsList = (ListView) dialog
										.findViewById(R.id.PopupListView);
								LinearLayout titleLayout = (LinearLayout) dialog
										.findViewById(R.id.popupTitleLayout);
								TextView title = (TextView) dialog
										.findViewById(R.id.popupTitle);
								title.setText("Select Contact");
								titleLayout.setBackgroundColor(theme.getColor1());

								ArrayList<ContactEntity> contacts = new ArrayList<>();

								// Each number is looked up in ContactHash by its trimmed form, so
								// the list rows line up one to one with `numbers`.
								for (int i = 0; i < numbers.length; i++) {
									contacts.add(contactHash
											.get(Helper
													.getTrimmedNumber(numbers[i])));
								}

								ContactAdapter contactAdapter = new ContactAdapter(
										context, R.layout.contact_list_row, contacts,
										false);
								contactsList.setAdapter(contactAdapter);

								contactsList
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
												dialog.dismiss();
												String callUri = "tel:"
														+ numbers[position];
												Intent callIntent = new Intent(
														Intent.ACTION_CALL, Uri
																.parse(callUri));
												context.startActivity(callIntent);
											}
										});
								dialog.setCancelable(true);
								dialog.show();
							} else {
								String number = data.get(position)
										.getSenderAddress();
								String callUri = "tel:"
										+ number.replace(",", "");
								Intent callIntent = new Intent(
										Intent.ACTION_CALL,
										Uri.parse(callUri));
								context.startActivity(callIntent);
							}
							// This refers to the options popup, since the picker dialog is scoped
							// to the branch above, so the popup closes as soon as the call or
							// picker starts.
							dialog.dismiss();
						}
					});

					pop_con_open_conv
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent conversation = new Intent(context,
											ConversationActivity.class);
									// Launches the conversation screen with the thread's name,
									// address, id, message count, list position and group id as
									// extras.
									ThreadEntity selectedEntity = getSelected(position);
									conversation
											.putExtra(
													"CONVERSATION_TYPE",
													Yelo.ConversationType.NORMAL);
									conversation
											.putExtra(
													"USERNAME",
													selectedEntity
															.getUserFullName());
									conversation
											.putExtra(
													"NUMBER",
													selectedEntity
															.getSenderAddress());
									conversation
											.putExtra(
													"THREAD_ID",
													selectedEntity.getThread_id());
									conversation
											.putExtra(
													"MESSAGE_COUNT",
													selectedEntity
															.getMessageCount());
									conversation
											.putExtra(
													"MESSAGE_LIST_POSITION",
													position);
									conversation
											.putExtra(
													"GROUP_ID",
													selectedEntity
															.getYeloGroupId());
									context.startActivity(conversation);

									// Opening an unread thread marks it read across the adapter
									// lists and the shared list, and sets the State isChanged flag
									// so other screens can see something changed.
									if (selectedEntity.getIsRead() == 0) {
										markAsRead(selectedEntity.getThread_id());
										State.SystemData.getInstance().isChanged = true;
									}
									dialog.dismiss();
								}
							});

					pop_con_screen.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (tapScreen == false) {
								pop_mute.setTextColor(theme.getColor1());
								pop_con_screen.setTextColor(selectedColor);
								pop_con_delete.setTextColor(theme.getColor1());
								pop_con_move.setTextColor(theme.getColor1());

								toast.setText("Tap again to screen!");
								toast.show();

								tapScreen = true;
								tapDelete = tapMute = tapArchive = false;
							} else {
								// On confirmation, the database is checked for the trimmed address
								// with commas removed. A number already screened only gets a
								// toast; otherwise the row is marked SCREENING and the screen task
								// runs with the listener given at construction.
								if (database
										.checkAlreadyScreenedNum(Helper
												.getTrimmedNumber(data
														.get(position)
														.getSenderAddress()
														.replace(",", ""))) != null) {
									toast.setText(data.get(position)
											.getSenderAddress()
											+ " already screened!");
									toast.show();
								} else {
									data.get(position).setProcessMode(
											ThreadEntity.SCREENING);
									notifyDataSetChanged();

									ScreenNumberAsyncTask SNA = new ScreenNumberAsyncTask(
											position, context, screenListener,
											data.get(position));
									SNA.execute();
								}
								dialog.dismiss();

							}
						}
					});
					// The window attributes are copied so that only the width and height differ
					// when they are written back before the dialog is shown.
					WindowManager mWindowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					Display mDisplay = mWindowManager.getDefaultDisplay();
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(dialog.getWindow().getAttributes());
					// Any rotation other than 0 gives the dialog a narrower width, 250 instead of
					// 320, passed through Helper.dpToPix.
					if (mDisplay.getOrientation() != 0) {
						lp.width = Helper.dpToPix(context, 250);
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					} else {
						lp.width = Helper.dpToPix(context, 320);
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					}

					dialog.getWindow().setAttributes(lp);
					dialog.show();
				}
			}
		};

		icon.setOnClickListener(avatarClickListener);
		caption.setOnClickListener(avatarClickListener);
		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		if (data.get(position).getProcessMode() == ThreadEntity.NONE) {
			return true;
		} else {
			return false;
		}
	}

	// Applies a process mode to every position stored as true in the selection array. These
	// positions index `data`, so they have to be recorded against the current filter.
	public void showProcessModeActivated(int mode) {
		SparseBooleanArray selected = getSelectedIds();
		for (int i = 0; i < selected.size(); i++) {
			if (selected.valueAt(i)) {
				data.get(selected.keyAt(i)).setProcessMode(mode);
			}
		}
		notifyDataSetChanged();
	}

	// Expects the entity to be present in `cache` as well. When indexOf returns -1, the cache
	// lookup throws before the list is refreshed.
	public void markAsRead(int position) {
		data.get(position).setIsRead(1);
		cache.get(cache.indexOf(data.get(position))).setIsRead(1);
		notifyDataSetChanged();
	}

	// A readstatus of 1 keeps every thread and 0 keeps only unread ones, and a non-empty text
	// further keeps names that contain it, ignoring case. For example, "jo" with 0 keeps unread
	// threads whose names contain "jo"; any other readstatus leaves `data` empty.
	public void filter(String charText, int readstatus) {
		String charTextNew = charText.toLowerCase(Locale.getDefault());
		data.clear();

		if (charTextNew.length() == 0 && readstatus == 1) {
			data.addAll(cache);

		} else if (charTextNew.length() == 0 && readstatus == 0) {
			for (ThreadEntity me : cache) {
				if (me.getIsRead() == 0) {
					data.add(me);
				}
			}
		} else if (charTextNew.length() > 0 && readstatus == 1) {
			for (ThreadEntity me : cache) {
				if (me.getUserFullName()
						.toLowerCase(Locale.getDefault())
						.contains(charTextNew)) {
					data.add(me);
				}
			}
		} else if (charTextNew.length() > 0 && readstatus == 0) {
			for (ThreadEntity me : cache) {
				if (me.getUserFullName()
						.toLowerCase(Locale.getDefault())
						.contains(charTextNew) && me.getIsRead() == 0) {
					data.add(me);
				}
			}
		}
		notifyDataSetChanged();

	}

	public int getItemCount() {
		return data.size();
	}

	// Drops any filter by copying the whole cache back into `data`.
	public void resetAdapter() {
		data.clear();
		data.addAll(cache);
		notifyDataSetChanged();
	}

	// Mute and Unmute set the flag on the row entity and on the entry found by indexOf in the
	// cache; since both lists hold the same references, this is usually one object.
	public void Mute(int i) {
		data.get(i).setMute(true);
		cache.get(cache.indexOf(data.get(i))).setMute(true);
		notifyDataSetChanged();

	}

	public void Unmute(int i) {
		data.get(i).setMute(false);
		cache.get(cache.indexOf(data.get(i))).setMute(false);
		notifyDataSetChanged();
	}

	// Removes the first row with the same thread id and then inserts the given entity at the top,
	// so a thread with a new message moves up without being shown twice. The cache is updated
	// separately by AddnewThreadToCache.
	public void AddnewThreadToData(ThreadEntity me) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getThread_id().equals(me.getThread_id())) {
				data.remove(i);
				break;
			}
		}

		data.add(0, me);
		notifyDataSetChanged();
	}

	// The insert position applies after the removal. For example, moving a thread from index 2 to
	// position 5 places it after the row that was at index 5; a position beyond the new size
	// throws.
	public void AddnewThreadToData(int position, ThreadEntity me) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getThread_id().equals(me.getThread_id())) {
				data.remove(i);
				break;
			}
		}

		data.add(position, me);
		notifyDataSetChanged();
	}

	// Gives the contact's bitmap to the first row whose trimmed address equals the contact number
	// and refreshes only when one is found.
	public void AddnewImageToData(ContactEntity me) {

		for (int i = 0; i < data.size(); i++) {
			String trim = data.get(i).getSenderAddress();
			trim = Helper.getTrimmedNumber(trim);
			if (trim.equals(me.getNumber())) {
				data.get(i).setIconBitmap(me.getBitmap());
				Log.v("entered adapter of message data", trim);
				notifyDataSetChanged();
				return;
			}
		}
	}

	// Same de-duplication as AddnewThreadToData, applied to the cache without refreshing the view.
	public void AddnewThreadToCache(ThreadEntity me) {
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).getThread_id().equals(me.getThread_id())) {
				cache.remove(i);
				break;
			}
		}
		cache.add(0, me);
	}

	public void AddnewThreadToCache(int position, ThreadEntity me) {
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).getThread_id().equals(me.getThread_id())) {
				cache.remove(i);
				break;
			}
		}
		cache.add(position, me);
	}

	public void AddnewImageToCache(ContactEntity me) {
		for (int i = 0; i < cache.size(); i++) {
			String trim = cache.get(i).getSenderAddress();
			trim = Helper.getTrimmedNumber(trim);
			if (trim.equals(me.getNumber())) {
				cache.get(i).setIconBitmap(me.getBitmap());
				Log.v("entered adapter of message cache", trim);
				break;
			}
		}
	}

	// Returns the live `data` list as it currently stands, filtered or not, so changes made by the
	// caller show in the adapter.
	public ArrayList<ThreadEntity> getUnreadMessageList() {
		return data;
	}

	public ThreadEntity getSelected(int i) {
		return data.get(i);
	}

	// The three cache methods below change only `cache` and never refresh the view. A rebuilt
	// cache reaches the screen only through filter or resetAdapter.
	public void clearInCache() {
		cache.clear();
	}

	public void putInCache(ThreadEntity me) {
		cache.add(me);
	}

	public void putAllInCache(ArrayList<ThreadEntity> me) {
		cache.addAll(me);
	}

	// Keeps two records of selection in step: the position-keyed array, which is flipped through
	// selectView, and the entity's own flag, which is flipped here.
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
		if (data.get(position).isSelected()) {
			data.get(position).setSelected(false);
		} else {
			data.get(position).setSelected(true);
		}

		notifyDataSetChanged();
	}

	// Deleting on false instead of storing false keeps only selected positions in the array.
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	// Replaces the array with an empty one; the entities' selected flags stay as they were.
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	// Marks every row with the thread id as read in `data` and `cache`. When from_where is 0, it
	// also marks the shared State message list, so other screens see the thread as read.
	public void markAsRead(String ThreadId) {
		int i;
		for (i = 0; i < data.size(); i++) {
			if (data.get(i).getThread_id().equals(ThreadId)) {
				data.get(i).setIsRead(1);
			}
		}

		for (i = 0; i < cache.size(); i++) {
			if (cache.get(i).getThread_id().equals(ThreadId)) {
				cache.get(i).setIsRead(1);
			}
		}
		if (from_where == 0) {
			int size = State.SystemData.getInstance().getMessageListData()
					.size();

			for (i = 0; i < size; i++) {
				if (State.SystemData.getInstance().getMessageListData().get(i)
						.getThread_id().equals(ThreadId)) {
					State.SystemData.getInstance().getMessageListData().get(i)
							.setIsRead(1);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ThreadEntity getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The same id is returned for every row.
		return 0;
	}

	public void remove(int position) {
		try {
			// The row is found in the cache by the entity it holds, since a filter leaves the
			// cache at other positions.
			cache.remove(data.remove(position));
		} catch (IndexOutOfBoundsException e) {
			// An out-of-range position is only logged, and the list is refreshed anyway.
			e.printStackTrace();
		}
		notifyDataSetChanged();

	}

	// Receives the fetched conversation rows of the thread at `pos` and copies its display fields
	// into a new entity. A source of 0 sends the copy to the archive tables and any other value to
	// the screen tables. The same thread is then deleted from the phone through the delete task.
	@Override
	public void OnThreadRowsFetched(int pos, String thread_id,
			ArrayList<ConversationEntity> ce, int arc_src) {

		// Only id, icon, date, read state, snippet, count, address and name are copied; process
		// mode, mute and selection stay at the new entity's defaults.
		ThreadEntity me = new ThreadEntity();
		me.setThread_id(thread_id);
		me.setIconBitmap(data.get(pos).getIconBitmap());
		me.setDate(data.get(pos).getDate());
		me.setIsRead(data.get(pos).getIsRead());
		me.setSnippet(data.get(pos).getSnippet());
		me.setMessageCount(data.get(pos).getMessageCount());
		me.setSenderAddress(data.get(pos).getSenderAddress());
		me.setUserFullName(data.get(pos).getUserFullName());

		if (arc_src == 0) {
			// A snippet already stored for this address and date is deleted by address before the
			// insert, so the archive snippet table is left with at most one row for this address.
			if (database.checkAlreadyCreatedSnippet(data.get(pos)
					.getSenderAddress(), data.get(pos).getDate()) != null) {
				// database rows will be deleted here and inserted there
				database.deleteRowFromSnippet(data.get(pos).getSenderAddress());
			}

			database.insertintoArchivedSnippet(me);

			ArrayList<String> tids = new ArrayList<>();
			ArrayList<Integer> positions = new ArrayList<>();
			tids.add(thread_id);
			positions.add(pos);
			DeleteWholeThreadAsyncTask DWTA = new DeleteWholeThreadAsyncTask(
					context, this, tids, positions);
			DWTA.execute();// helper class for deleting thread

			// Each conversation row is written under the same thread id and address. These loops
			// read `data.get(pos)` again, so `pos` must still point at the same thread while they
			// run.
			for (int i = 0; i < ce.size(); i++) {
				Log.v("itmap data", data.get(pos).getSenderAddress() + " "
						+ ce.get(i).getBody() + " " + ce.get(i).getId());

				database.insertintoArchivedConv(thread_id,
						data.get(pos).getSenderAddress(), ce.get(i));
			}
		} else {
			// Mirrors the archive branch using the screen snippet and screen conversation tables.
			if (database.checkAlreadyCreatedSnippetInScreen(
					data.get(pos).getSenderAddress(), data.get(pos).getDate()) != null) {
				// database rows will be deleted here and inserted there
				database.deleteRowFromSnippetInScreen(data.get(pos)
						.getSenderAddress());
			}

			database.insertintoScreenSnippet(me);

			ArrayList<String> tids = new ArrayList<>();
			ArrayList<Integer> positions = new ArrayList<>();
			tids.add(thread_id);
			positions.add(pos);
			DeleteWholeThreadAsyncTask DWTA = new DeleteWholeThreadAsyncTask(
					context, this, tids, positions);
			DWTA.execute();// helper class for deleting thread

			for (int i = 0; i < ce.size(); i++) {
				Log.v("itmap data", data.get(pos).getSenderAddress() + " "
						+ ce.get(i).getBody() + " " + ce.get(i).getId());

				database.insertintoScreenConv(thread_id,
						data.get(pos).getSenderAddress(), ce.get(i));
			}
		}

	}

	// Accepts an optional leading '-' and an optional fraction after a dot. For example, "-12.5"
	// and "7" match, while "1.", ".5" and "+3" do not.
	public static boolean isNumeric(String str) {
		// match a number with optional '-' and decimal.
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	@Override
	public void onThreadDeletedReturned(int position, String thread_id) {
		// The shared list is updated first and then the adapter's own lists, each at the thread's
		// row: a filter or a thread put on top since the delete started moves it from position.
		ArrayList<ThreadEntity> shared = State.SystemData.getInstance().getMessageListData();
		for (int i = 0; i < shared.size(); i++) {
			if (shared.get(i).getThread_id().equals(thread_id)) {
				State.SystemData.getInstance().removeFromMessageListData(i);
				break;
			}
		}
		// The entity found in the cache is removed from `data` as an object, so its position there
		// does not matter. When the thread is missing from the cache, `data` is left as it is.
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).getThread_id().equals(thread_id)) {
				data.remove(cache.remove(i));
				break;
			}
		}
		notifyDataSetChanged();

	}
}
