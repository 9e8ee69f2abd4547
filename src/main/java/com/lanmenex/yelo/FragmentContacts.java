/*
 * Shows the contacts from ContactHash in a quick-scroll list and opens an options dialog when a
 * row is tapped. onCreateView builds an empty list and adapter, and ReadContacts fills that same
 * list in the background, then refreshes the adapter. The dialog toggles the favourite star in
 * both Database and the contacts provider, places a call, opens a conversation, or starts a
 * gallery pick. A picked picture returns through onActivityResult to GetSelectedImage, which uses
 * the row stored in selected. onResume merges images queued in State.SystemData into the adapter.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;
import com.lanmenex.yelo.utils.scroller.QuickScroll;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("ResourceAsColor")
public class FragmentContacts extends Fragment implements
		Comparator<ContactEntity>, AdapterView.OnItemClickListener, View.OnClickListener {
	private String TAG = getClass().getSimpleName();
	private ArrayList<ContactEntity> contacts;
	private ListView list;
	private ContactAdapter adapter;
	private QuickScroll quickscroll;
	private Toast toast;
	private ViewGroup root;
	/**
	 * Row of the last tapped contact. It is saved in onSaveInstanceState, restored in
	 * onCreateView, and read by onActivityResult to decide which contact gets a picked picture.
	 */
	private int selected;
	private Helper.YeloTheme theme;
	private static final int PICK_FROM_GALLERY = 2;
	private Map<String, Integer> mapIndex;
	/**
	 * Static cache shared by every newInstance call, so at most one FragmentContacts is created
	 * per process.
	 */
	private static FragmentContacts frag = null;
	/**
	 * Application context kept from the first newInstance call and passed to State.SystemData in
	 * onResume.
	 */
	static Context mContext;

	/**
	 * Returns the cached instance; the application context is stored only on the first call, and
	 * later contexts are ignored.
	 */
	public static Fragment newInstance(Context context) {
		if (frag == null) {
			mContext = context.getApplicationContext();
			frag = new FragmentContacts();
			return frag;
		}
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putInt("position", selected);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		super.onCreate(bundle);
		Log.v(TAG, "onCreateView");
		root = (ViewGroup) inflater.inflate(R.layout.contact_list_activity,
				null);
		list = (ListView) root.findViewById(R.id.contact_list);

		 // A saved state restores the last tapped row so a gallery result after recreation still
		 // targets that contact.
		 if (bundle != null) {
		 selected = bundle.getInt("position");
		 }

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
		// The task starts before contacts and adapter are assigned. This works because
		// onPostExecute runs on the UI thread, and that can only happen after onCreateView has
		// returned and both fields exist.
		ReadContacts readContacts = new ReadContacts();
		readContacts.execute();
		contacts = new ArrayList<ContactEntity>();
		adapter = new ContactAdapter(getActivity(),
				R.layout.contact_list_row, contacts, false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
		// One Toast is reused, and the star handler sets its text before each show, so repeated
		// toggles reuse the same toast.
		toast = Toast.makeText(getActivity(),
				"Removed from favorite contacts!", Toast.LENGTH_SHORT);
		// setTheme must run after list and adapter are set, because it binds the quick scroller to
		// both.
		setTheme();

		return root;
	}

	@Override
	public void onResume() {
		ArrayList<ContactEntity> latestimageUri = State.SystemData
				.getInstance().getImageListDataForContact();
		Log.v(TAG, "onResume");
		if (!latestimageUri.isEmpty()) {
			// Walks the queue from its end, so the last queued entry is applied first. Each entry
			// goes both to the adapter and to the message list data. The queue is cleared
			// afterwards so the next resume does not apply it again.
			for (int i = latestimageUri.size() - 1; i >= 0; i--) {
				adapter.AddnewImageToData(latestimageUri.get(i));
				State.SystemData.getInstance().AddnewImageToMessgeListData(
						mContext, latestimageUri.get(i));
			}
			State.SystemData.getInstance().clearImageListDataForContact();
		}
		super.onResume();
	}

	/**
	 * Applies night or day background and divider colours. It then initialises the quick scroller
	 * against list and adapter with the theme's colours and refreshes the rows.
	 */
	public void setTheme() {
		theme = Helper.YeloTheme.getTheme(getActivity());
		RelativeLayout actlay = (RelativeLayout) root
				.findViewById(R.id.contactlistlayout);
		// NIGHT_MODE selects the night colours; any other value uses day colours.
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			actlay.setBackgroundColor(getResources().getColor(
					R.color.rowNormalNight));

			list.setDivider(getResources().getDrawable(
					R.drawable.list_divider_night));
			list.setDividerHeight(1);
		} else {
			actlay.setBackgroundColor(getResources().getColor(
					R.color.rowNormalDay));

			list.setDivider(getResources().getDrawable(
					R.drawable.list_divider_day));
			list.setDividerHeight(1);
		}

		quickscroll = (QuickScroll) root.findViewById(R.id.quickscroll);
		quickscroll.init(getActivity(), QuickScroll.TYPE_POPUP_WITH_HANDLE,
				list, adapter, QuickScroll.STYLE_HOLO);

		quickscroll.setFixedSize(2);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
		quickscroll.setPopupColor(getActivity(), theme.getColor3(),
				theme.getColor4(), 1, Color.WHITE, 150,
				150,0);
		quickscroll.setHandlebarColor(theme.getColor3(), theme.getColor3(),
				theme.getColor4());
		adapter.updateTheme();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
			long arg3) {
		// A new dialog is built on every tap. All of its listeners capture this position, not the
		// selected field.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact_option_popup);

		dialog.show();
		// Recorded so a later gallery result, handled in onActivityResult, knows which contact it
		// belongs to.
		selected = position;

		LinearLayout pop_con = (LinearLayout) dialog.findViewById(R.id.pop_con);
		ImageView pop_con_image = (ImageView) dialog
				.findViewById(R.id.pop_contact_image);

		TextView pop_con_num = (TextView) dialog
				.findViewById(R.id.pop_contact_number);
		TextView pop_con_name = (TextView) dialog
				.findViewById(R.id.pop_contact_name);
		TextView pop_con_open_conv = (TextView) dialog
				.findViewById(R.id.pop_open_conversation);
		TextView pop_con_call = (TextView) dialog.findViewById(R.id.pop_op1);

		FontelloTextView star = (FontelloTextView) dialog.findViewById(R.id.pop_op3);

		FontelloTextView fontelloImageView = (FontelloTextView) dialog
				.findViewById(R.id.pop_contact_fontello_image);
		fontelloImageView.setTextColor(theme.getColor1());

		pop_con_open_conv.setTextColor(getResources().getColor(
				R.color.rowDarkDay));
		pop_con.setBackgroundColor(theme.getColor1());
		pop_con.setAlpha(0.8f);
		// Calling is allowed only if the trimmed number is one or more digits. An empty string or
		// any non-digit character fails the pattern, and the call option is disabled.
		boolean hasNumberOnly = Pattern.matches(
				"[0-9]+",
				Helper.getTrimmedNumber(contacts.get(position).getNumber()));
		if (!hasNumberOnly) {
			pop_con_call.setEnabled(false);
		} else
			pop_con_call.setTextColor(getResources().getColor(
					R.color.rowDarkDay));
		pop_con_name.setText(contacts.get(position).getName());
		String num = contacts.get(position).getNumber();
		pop_con_num.setText(num);

		// The real photo replaces the font icon only when the contact has a bitmap; otherwise the
		// icon stays visible.
		if (contacts.get(position).getBitmap() != null) {
			pop_con_image.setVisibility(View.VISIBLE);
			fontelloImageView.setVisibility(View.GONE);
			pop_con_image.setImageBitmap(contacts.get(position)
					.getOriginalImage(getActivity()));
		}

		if(contacts.get(position).isStarred()){
			star.setText(getActivity().getResources().getString(R.string.icon_starred));	
		}
		else{
			star.setText(getActivity().getResources().getString(R.string.icon_unstarred));	
			star.setTextColor(getActivity().getResources().getColor(R.color.textColorDay_H2));
		}

		star.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				ContactEntity contact = contacts.get(position);
				// The app database is keyed by number, but the provider update matches on display
				// name, so every provider contact with that name gets the same starred value.
				// Provider errors are swallowed, so the app database and the in-memory flag still
				// change.
				if(contact.isStarred()){
					Database.getInstance(getActivity())
					.removeFromFavorite(contact.getNumber());
					contact.setStarred(false);
					
					try {
						ContentValues args = new ContentValues();
						args.put(Contacts.STARRED, 0);
						getActivity().getContentResolver().update(
								Contacts.CONTENT_URI,
								args,
								Contacts.DISPLAY_NAME + "= ?",
								new String[] { contact.getName() });

					} catch (Exception e) {
					}
					toast.setText("Removed from favorite contacts!");
					toast.show();
					
				}
				else{
					Database.getInstance(getActivity())
					.addToFavorite(contact.getNumber());
					contact.setStarred(true);
					
					try {
						ContentValues args = new ContentValues();
						args.put(Contacts.STARRED, 1);
						getActivity().getContentResolver().update(
								Contacts.CONTENT_URI,
								args,
								Contacts.DISPLAY_NAME + "= ?",
								new String[] { contact.getName() });

					} catch (Exception e) {
					}
					toast.setText("Added to favorite contacts.");
					toast.show();
					
				}
				// Redraws the list so the row reflects the new starred state before the dialog
				// closes.
				adapter.notifyDataSetChanged();
				
				dialog.dismiss();
				
			}
		});
		// The photo and the placeholder icon open the same gallery intent under PICK_FROM_GALLERY
		// and close the dialog.
		pop_con_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent pictureIntent = Helper
						.getCallGalleryIntent(1, 1, 300, 300);

				startActivityForResult(pictureIntent, PICK_FROM_GALLERY);
				dialog.dismiss();

			}
		});
		fontelloImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent pictureIntent = Helper
						.getCallGalleryIntent(1, 1, 300, 300);

				startActivityForResult(pictureIntent, PICK_FROM_GALLERY);
				dialog.dismiss();

			}
		});

		pop_con_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dials the untrimmed number with its surrounding spaces removed. The dialog stays
				// open after the call starts.
				String uri = "tel:"
						+ contacts.get(position).getNumber().trim();
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});

		pop_con_open_conv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens ConversationDialog as a contacts-origin conversation, passing the row's
				// number and name as extras.
				Intent compose = new Intent(getActivity(),
						ConversationDialog.class);
				compose.putExtra("CONVERSATION_TYPE",
						Yelo.ConversationType.FROM_CONTACTS);
				compose.putExtra("SESSION_TYPE",
						0);
				compose.putExtra("NUMBER",
						contacts.get(position).getNumber());
				compose.putExtra("USERNAME",
						contacts.get(position).getName());
				getActivity().startActivity(compose);

				dialog.dismiss();

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results for PICK_FROM_GALLERY are handled. The image is decoded off the UI
		// thread for the row held in selected.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_FROM_GALLERY:

				GetSelectedImage getSelectedImage = new GetSelectedImage(
						selected);
				getSelectedImage.execute(data);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		TextView selectedIndex = (TextView) v;
		list.setSelection(mapIndex
				.get(selectedIndex.getText()));

	}

	private class ReadContacts
			extends
			AsyncTask<Void, Integer, LinkedHashMap<String, ContactEntity>> {

		@Override
		protected LinkedHashMap<String, ContactEntity> doInBackground(
				Void... params) {
			return ContactHash.getInstance(getActivity()).getHash();
		}

		@Override
		protected void onPostExecute(LinkedHashMap<String, ContactEntity> hash) {
			// A LinkedHashMap keeps insertion order, so rows appear in ContactHash's order;
			// compare is not applied here.
			for (String key : hash.keySet()) {
				contacts.add(hash.get(key));
			}

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int compare(ContactEntity lhs, ContactEntity rhs) {
		// Case-sensitive name order from String.compareTo. For example, "Zoe" sorts before "adam"
		// because uppercase letters come before lowercase.
		return lhs.getName().compareTo(rhs.getName());
	}

	/**
	 * The picked picture: the crop's "data" bitmap, or the picked uri decoded at a quarter of each
	 * side; null when neither gives one. Also read by FragmentThreads.
	 */
	static Bitmap readPickedImage(Context context, Intent data) {
		Bitmap image = null;
		// When extras exist, only the "data" parcelable is used and the uri is never read, so
		// extras without that key give null.
		if (data.getExtras() != null) {
			image = (Bitmap) data.getExtras().getParcelable("data");
		} else {
			Uri imageUri = data.getData();
			BufferedInputStream in;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Decodes at a quarter of each side, so a 4000x3000 picture comes back about
				// 1000x750.
				o.inSampleSize = 4;
				in = new BufferedInputStream(context
						.getContentResolver().openInputStream(imageUri));
				image = BitmapFactory.decodeStream(in, null, o);
				in.close();
				// res is 120 dp in pixels. At a density of 2 that is 240, so a 200-pixel-wide
				// decode becomes 240x240.
				int res = Helper.dpToPix(context, 120);
				// A decoded image narrower than res is stretched to a res x res square, so its
				// aspect ratio is not kept. A file that does not decode leaves image null.
				if (image != null && image.getWidth() < res)
					image = Bitmap
							.createScaledBitmap(image, res, res, true);
			} catch (IOException e) {
				// On a read failure the error is printed and whatever image holds is returned.
				e.printStackTrace();
			}
		}
		return image;
	}

	private class GetSelectedImage extends AsyncTask<Intent, Void, Bitmap> {

		/**
		 * The row is captured when the task is built, so taps made during decoding do not change
		 * which contact receives the picture.
		 */
		private int position;

		public GetSelectedImage(int position) {
			this.position = position;
		}

		@Override
		protected Bitmap doInBackground(Intent... params) {
			return readPickedImage(getActivity(), params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			// A null picture leaves the contact, the adapter and the database unchanged.
			if (image != null) {
				String trimmedNumber = Helper
						.getTrimmedNumber(contacts.get(position)
								.getNumber());
				// The file is named after the trimmed number, and that same key is used when
				// Database stores the returned uri as a local contact image.
				String uri = FileIO.saveBitmapToSorage(getActivity(),
						image, trimmedNumber);
				contacts.get(position).setbitmap(image);

				adapter.notifyDataSetChanged();
				Database.getInstance(getActivity())
						.updateContactImageURI(trimmedNumber, uri,
								Database.CONTACT_IMAGE_LOCAL);
			}
		}
	}
}
