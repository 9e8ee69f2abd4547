/*
 * Lists either the muted or the screened numbers, chosen by the int extra CONTACT_SETTINGS, as
 * contacts sorted by name, and lets the user remove several at once. onCreate must run initViews
 * before initVariables, because initVariables uses the action bar and the list view. setTheme must
 * run after both, because it hands the adapter to the quick scroller. Multi-choice mode marks rows
 * through the adapter, and the chosen action deletes the marked rows from the database and from
 * the list.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.scroller.QuickScroll;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The class is its own Comparator, and initVariables passes it to adapter.sort.
 */
public class SettingsContacts extends  Activity implements Comparator<ContactEntity> ,AbsListView.MultiChoiceModeListener {

	protected ListView contactList;
	private ContactAdapter adapter;
	private QuickScroll quickscroll;
	
	private ArrayList<ContactEntity> listData;
	private Database database;
	private ActionBar actionBar;
	private int settingsType;
	private Helper.YeloTheme theme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_activity);
		initViews();
		initVariables();
		setTheme();
		contactList.setMultiChoiceModeListener(this);
		contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		registerForContextMenu(contactList);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initVariables() {
		Bundle bundle = getIntent().getExtras();
		// getExtras is used without a null check, so the intent must carry CONTACT_SETTINGS. Any
		// value other than MUTE is treated as screened.
		settingsType = bundle.getInt("CONTACT_SETTINGS");
		listData = new ArrayList<ContactEntity>();
		database = Database.getInstance(this);
		theme = Helper.YeloTheme.getTheme(this);
		
		ArrayList<String> numbers;
		
		if(settingsType == Yelo.SettingsContactType.MUTE)
		{
			actionBar.setTitle("Mute Contacts");
			numbers = database.getAllMuteNumbers();
		}else{
			actionBar.setTitle("Screened Contacts");
			numbers = database.getAllScreenedNumbers();
		}
		
		if(numbers!=null){
			for(int i=0;i<numbers.size();i++){
				// A number that maps to a known contact shows that contact. Any other number gets
				// a ContactEntity built from the raw number.
				ContactEntity contact = ContactHash.getContact(this, Helper.getTrimmedNumber(numbers.get(i)));
				if(contact!=null){
					listData.add(contact);
				}else{
					listData.add(new ContactEntity(numbers.get(i),numbers.get(i),null));
				}
			}
		}
		
		adapter=new ContactAdapter(this,R.layout.contact_list_row,listData, false);
		contactList.setAdapter(adapter);
		// The adapter is sorted by compare, which orders rows by contact name.
		adapter.sort(SettingsContacts.this);
		
	}

	private void initViews() {
		contactList = (ListView) findViewById(R.id.contact_list);
		
		actionBar = getActionBar();
		
	}

	@SuppressLint("NewApi")
	public void setTheme() {
		RelativeLayout actlay= (RelativeLayout) findViewById(R.id.contactlistlayout);
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE){
			actlay.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			contactList.setDivider(getResources().getDrawable(R.drawable.list_divider_night));
			contactList.setDividerHeight(1);
		}else{
			actlay.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			contactList.setDivider(getResources().getDrawable(R.drawable.list_divider_day));
			contactList.setDividerHeight(1);
		}
		
		quickscroll= (QuickScroll) findViewById(R.id.quickscroll);
		quickscroll.init(this, QuickScroll.TYPE_POPUP_WITH_HANDLE, contactList, adapter, QuickScroll.STYLE_HOLO);
		quickscroll.setFixedSize(2);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
		quickscroll.setPopupColor(this, theme.getColor4(), theme.getColor3(),1, Color.WHITE, 150, 150, 0);
		quickscroll.setHandlebarColor(theme.getColor3(), theme.getColor3(), theme.getColor4());
		adapter.updateTheme();
		adapter.notifyDataSetChanged();
		
		/** Theme the action bar here **/
		ColorDrawable colorDrawable = new ColorDrawable(theme.getColor1());
		actionBar.setBackgroundDrawable(colorDrawable);
		
		
		// The custom back arrow is set only above JELLY_BEAN_MR2. Older builds keep the default up
		// indicator.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public int compare(ContactEntity o1, ContactEntity o2) {
		String cmp1 = o1.getName();
		String cmp2 = o2.getName();

		// compareTo is case-sensitive, so "Zed" sorts before "bob". A null name would throw.
		return cmp1.compareTo(cmp2);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		// unmute first unmutes and drops each selected row. Both unmute and unscreen then reach
		// the screened-removal loop below, which after unmute finds no selected rows left. Any
		// other item returns false and leaves the mode open.
		switch(item.getItemId()){
		case R.id.unmute:
			for(int i=0;i<listData.size();i++){
				if(listData.get(i).isSelected()){
					database.unMuteNumber(Helper.getTrimmedNumber(listData.get(i).getNumber()));
					listData.remove(i);
					// Steps back so the element that shifted into index i is checked too.
					i--;
				}
			}
			break;
		case R.id.unscreen:
			break;
		default:
			return false;
		}
		// remaining selected entries are removed from the screened list
		for(int i=0;i<listData.size();i++){
			if(listData.get(i).isSelected()){
				database.deleteRowFromScreenNum(listData.get(i).getNumber());
				// The number is also removed from the FileIO screen directory store.
				FileIO.removeNumber(listData.get(i).getNumber(), FileIO.ScreenDirectoy);
				listData.remove(i);
				i--;
			}
		}
		adapter.notifyDataSetChanged();
		mode.finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The adapter is flagged as in action mode until onDestroyActionMode clears the flag.
		adapter.setActionbarActive(true);
		// The mute list gets the unmute menu, and any other list gets the unscreen menu.
		if(settingsType == Yelo.SettingsContactType.MUTE)
			mode.getMenuInflater().inflate(R.menu.settings_contacts_unmute, menu);
		else
			mode.getMenuInflater().inflate(R.menu.settings_contacts_unscreen, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		adapter.setActionbarActive(false);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// false reports that the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
            long id, boolean checked) {
		// The title counts the rows the ListView holds as checked, and the adapter toggles its own
		// mark for the row at position.
		int checkedCount = contactList.getCheckedItemCount();
		mode.setTitle(checkedCount + " Selected");
		adapter.toggleSelection(position);
	}

}
