/*
 * Lets the user pick contacts for the SelectContacts activity that hosts it. onCreateView builds a
 * new entry for each contact in ContactHash, marks the ones whose key is in the activity's
 * selected list, and keys them by trimmed number in contactHash. The contacts list backs the
 * adapter and is sorted with this fragment's compare. Tapping a row reports it to the activity and
 * flips its selected flag, and each change to the search text rebuilds contacts from contactHash.
 * onResume applies contact images queued in State.SystemData and re-sorts.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.scroller.QuickScroll;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class FragmentSelectContacts extends Fragment implements
		Comparator<ContactEntity>, AdapterView.OnItemClickListener, View.OnClickListener,
		TextWatcher {
	private String TAG = this.getClass().getSimpleName();

	/**
	 * Keys chosen in the host activity, read once in onCreateView.
	 */
	private ArrayList<String> selectedContacts;
	/**
	 * Rows shown by the adapter; cleared and refilled from contactHash on every search change.
	 */
	private ArrayList<ContactEntity> contacts;
	private int selected = 0;
	private ListView list;
	private TextView searchContactsEditText;
	private ViewGroup root;
	private static FragmentSelectContacts frag = null;
	private ContactAdapter adapter;
	private QuickScroll quickscroll;
	/**
	 * Selection-aware entries keyed by trimmed number, in ContactHash's iteration order.
	 */
	private LinkedHashMap<String, ContactEntity> contactHash;
	private Map<String, Integer> mapIndex;
	private int fontSize;
	private SelectContacts parentInstace;
	private Typeface font;
	private Helper.YeloTheme theme;
	private static final int PICK_FROM_GALLERY = 2;
	private String textChangeNumber;

	/**
	 * Returns one shared fragment; the context argument is not used.
	 */
	public static Fragment newInstance(Context context) {
		if (frag == null) {
			frag = new FragmentSelectContacts();
		}
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (ViewGroup) inflater.inflate(R.layout.select_contact_list_activity, null);

		list = (ListView) root.findViewById(R.id.contact_list);
		searchContactsEditText = (EditText) root.findViewById(R.id.searchContactsEditText);

		// The host must be a SelectContacts activity, or this cast fails.
		parentInstace = (SelectContacts) getActivity();
		selectedContacts = parentInstace.getSelected();

		contacts = new ArrayList<ContactEntity>();

		adapter = new ContactAdapter(getActivity(), R.layout.contact_list_row,
				contacts, false);
		adapter.setActionbarActive(true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);

		searchContactsEditText.addTextChangedListener(this);
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

		LinkedHashMap<String, ContactEntity> hash = ContactHash.getInstance(
				getActivity()).getHash();
		contactHash = new LinkedHashMap<String, ContactEntity>();
		ContactEntity contact;

		for (String key : hash.keySet()) {
			// A new ContactEntity is built from each entry and carries this screen's selected
			// flag.
			contact = new ContactEntity(hash.get(key));

			// Linear scan of the selected keys; the first match marks the contact selected.
			for (int i = 0; i < selectedContacts.size(); i++) {
				if (selectedContacts.get(i).equals(key)) {
					contact.setSelected(true);
					break;
				}
			}

			// Two contacts whose numbers trim to the same key keep only the later one in
			// contactHash, though both go into contacts; any search rebuild then drops the earlier
			// one.
			contactHash.put(Helper.getTrimmedNumber(contact.getNumber()), contact);
			contacts.add(contact);

		}

		adapter.notifyDataSetChanged();
		// Starred contacts come first, then the rest by name; see compare.
		adapter.sort(this);

		setTheme();
		return root;
	}

	@Override
	public void onResume() {

		ArrayList<ContactEntity> latestimageUri = State.SystemData
				.getInstance().getImageListDataForContact();
		Log.v(TAG, "onResume");
		int i;

		if (!latestimageUri.isEmpty()) {
			for (i = latestimageUri.size() - 1; i >= 0; i--) {
				// Each queued image goes to the adapter and to the shared message-list data, and
				// the queue is then cleared so each image is applied once.
				adapter.AddnewImageToData(latestimageUri.get(i));
				State.SystemData.getInstance().AddnewImageToMessgeListData(
						getActivity(), latestimageUri.get(i));
			}
			State.SystemData.getInstance().clearImageListDataForContact();
		}
		adapter.sort(this);
		super.onResume();
	}

	public void setTheme() {
		theme = Helper.YeloTheme.getTheme(getActivity());
		fontSize = Database.getInstance(getActivity()).getFontSize();
		RelativeLayout actlay = (RelativeLayout) root
				.findViewById(R.id.contactlistlayout);

		// The search text is two units larger than the stored font size, so 14 becomes 16 dip.
		searchContactsEditText.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize + 2);
		
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {

			actlay.setBackgroundColor(getResources().getColor(
					R.color.rowNormalNight));
			list.setDivider(getResources().getDrawable(
					R.drawable.list_divider_night));
			list.setDividerHeight(1);
			searchContactsEditText.setTextColor(getResources().getColor(
					R.color.textColorNight_H1));
			searchContactsEditText
					.setBackgroundResource(R.drawable.group_entity_night_pressed);
		} else {
			actlay.setBackgroundColor(getResources().getColor(
					R.color.rowNormalDay));
			list.setDivider(getResources().getDrawable(
					R.drawable.list_divider_day));
			list.setDividerHeight(1);
			searchContactsEditText.setTextColor(getResources().getColor(
					R.color.textColorDay_H1));
			searchContactsEditText
					.setBackgroundResource(R.drawable.group_entity_day_pressed);

		}

		quickscroll = (QuickScroll) root.findViewById(R.id.quickscroll);
		// The quick-scroll handle and popup are bound to this list and adapter and coloured from
		// the theme's color3 and color4.
		quickscroll.init(getActivity(), QuickScroll.TYPE_POPUP_WITH_HANDLE, list,
				adapter, QuickScroll.STYLE_HOLO);
		quickscroll.setFixedSize(2);

		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60.0F);

		quickscroll.setPopupColor(getActivity(), theme.getColor4(),
				theme.getColor3(), 1, Color.WHITE, 150, 150, 0.0F);
		quickscroll.setHandlebarColor(theme.getColor3(),
				theme.getColor3(),
				theme.getColor4());
		// The adapter re-reads the theme, and the notify redraws its rows.
		adapter.updateTheme();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// addNumber receives the state before the toggle, so an unselected contact is reported
		// with false and then becomes selected.
		parentInstace.addNumber(
				Helper.getTrimmedNumber(contacts.get(position).getNumber()),
				contacts.get(position).isSelected());
		contacts.get(position).setSelected(!contacts.get(position).isSelected());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		TextView selectedIndex = (TextView) v;
		// Jumps to the position that mapIndex stores for the tapped label's text.
		list.setSelection(mapIndex.get(selectedIndex.getText()));
	}

	@Override
	public int compare(ContactEntity lhs, ContactEntity rhs) {
		// Starred contacts come before unstarred ones. Otherwise names are compared with
		// String.compareTo, which is case-sensitive, so "Zed" sorts before "bob".
		if (lhs.isStarred() && !rhs.isStarred())
			return -1;
		else if (!lhs.isStarred() && rhs.isStarred())
			return 1;
		else
			return lhs.getName().compareTo(rhs.getName());

	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence newText, int start, int before,
			int count) {
		String searchContent = "" + newText;
		// Two spaces separate entries, so only the text after the last double space is searched:
		// "Anna  Bo" searches "Bo".
		if (searchContent.contains("  ")) {
			String[] numbers = searchContent.split("  ");
			textChangeNumber = numbers[numbers.length - 1];
		} else {
			textChangeNumber = "" + newText;
		}
		textChangeNumber = textChangeNumber.trim();
		if (textChangeNumber.length() > 0) {
			contacts.clear();
			for (String key : contactHash.keySet()) {
				ContactEntity contact = contactHash.get(key);
				String trimmedNumber ; 
				// Short queries use a value that never matches a number
				if(textChangeNumber.length() > 5) {
					trimmedNumber = Helper.getTrimmedNumber(textChangeNumber);
				}
				else {
					trimmedNumber = "0000000000000000000000";
				}
				// A contact matches on a case-insensitive name substring, on the raw query inside
				// its number, or on the trimmed query inside its number.
				if (contact.getName().toLowerCase()
						.contains(textChangeNumber.toLowerCase())
						|| contact.getNumber().contains(textChangeNumber)
						|| contact.getNumber().contains(trimmedNumber) ) {
					contacts.add(contact);
				}
			}
			// Filtered results keep contactHash order and are not re-sorted.
			adapter.notifyDataSetChanged();
		} else {
			
			// An empty query restores every contact in contactHash, in the list's sorted order.
			contacts.clear();
			
			for (String key : contactHash.keySet()) {
				contacts.add(contactHash.get(key));
			}
			adapter.sort(this);
			adapter.notifyDataSetChanged();
		}
	}
}
