/*
 * Lists recent contacts for the SelectContacts activity and lets the user toggle each one in or
 * out of that activity's selection. onCreateView reads the recent contacts from Database, passing
 * in the selection list, and marks those already selected. It then starts a CallHistoryAsyncTask,
 * which delivers rows one at a time through onCallHistoryRowFetched; each row gets the same
 * selection check before it is appended to the adapter. Tapping a row reports its trimmed number
 * and current flag to the activity, then flips the flag. onResume passes the images waiting in
 * State.SystemData to the adapter and to the message data, and then clears that waiting list.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.async.tasks.CallHistoryAsyncTask;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.scroller.QuickScroll;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class FragmentSelectRecentContacts extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener,CallHistoryAsyncTask.CallHistorysRowFetchedListener{
	private ContactAdapter adapter;
	private ViewGroup root;
	private ListView list;
	private Typeface font;
	private TextView emptyMessage;
	private ArrayList<ContactEntity> contacts;
	private Map<String, Integer> mapIndex;
	private ArrayList<String> selectedContacts;
	private QuickScroll quickscroll;
	private SelectContacts parentInstace;
	private String TAG=this.getClass().getSimpleName();
	//theme
		private Helper.YeloTheme theme;
		private int fontSize;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.v(TAG,"onCreateView");
		root = (ViewGroup) inflater.inflate(R.layout.contact_list_witout_scroller_activity, null);
		list = (ListView) root.findViewById(R.id.contact_list);
		emptyMessage = (TextView) root.findViewById(R.id.emptyMessage);
		
		
		// The host activity must be SelectContacts, or this cast throws ClassCastException.
		parentInstace=(SelectContacts)getActivity();
		
		selectedContacts=parentInstace.getSelected();
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
		//adapter
		contacts=Database.getInstance(getActivity()).getRecentContacts(selectedContacts);
		adapter=new ContactAdapter(getActivity(), R.layout.contact_list_row,contacts,false);
		adapter.setActionbarActive(true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	
		registerForContextMenu(list);
		
		// Rows that are already chosen are marked before the list is first drawn.
		updateSelectedContacts();
		setTheme();
		
		// This fragment is passed in as the listener, so each fetched row arrives in
		// onCallHistoryRowFetched.
		CallHistoryAsyncTask callHistoryTask=new CallHistoryAsyncTask(getActivity(), this);
		callHistoryTask.execute(15,0);
	
		
		return root;
	}
	
	public void setTheme() {
		theme = Helper.YeloTheme.getTheme(getActivity());
		fontSize = Database.getInstance(getActivity()).getFontSize();
		
		//setting background of listed layout
		RelativeLayout actlay = (RelativeLayout) root
				.findViewById(R.id.contactlistlayout);
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			actlay.setBackgroundColor(getResources().getColor(
					R.color.rowNormalNight));
			
			//list divider
			list.setDivider(getResources().getDrawable(R.drawable.list_divider_night));
			list.setDividerHeight(1);
			
			
		} else {
			actlay.setBackgroundColor(getResources().getColor(
					R.color.rowNormalDay));
			
			list.setDivider(getResources().getDrawable(R.drawable.list_divider_day));
			list.setDividerHeight(1);
			
			
		}
		emptyMessage.setTextColor(theme.getColor1());
		emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize + 6);
		// Lets the adapter pick up the theme too, and then redraws the rows.
		adapter.updateTheme();
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Returns one shared instance. The first call creates it and stores the application context;
	 * later calls return that instance and ignore their argument.
	 */
	public static Fragment newInstance(Context context) {
		
		if(frag==null){
			mContext = context.getApplicationContext();
		    frag=new FragmentSelectRecentContacts();
			return frag;
		}else{
			return frag;
		}
	  }
	static Context mContext;
	private static FragmentSelectRecentContacts frag=null;
	
	
	
	
	@Override
	public void onResume() {
		
		ArrayList<ContactEntity> latestimageUri = State.SystemData.getInstance()
				.getImageListDataForContact();
		// check if the list is not empty
		if (!latestimageUri.isEmpty()) {
			// The pending images are walked from last to first. With a pending list [a, b, c], the
			// adapter receives c, then b, then a.
			for (int x = latestimageUri.size() - 1; x >= 0; x--) {
				adapter.AddnewImageToData(latestimageUri.get(x));

				State.SystemData.getInstance().AddnewImageToMessgeListData(getActivity(),latestimageUri.get(x));
			}
			// and clear the list after image is added to view 
			//so on resuming activity. it will not duplicate 
			State.SystemData.getInstance().clearImageListDataForContact();
		} 
		
		super.onResume();
	}
		
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
		// The flag passed here is the row's state before the toggle on the next line. For example,
		// an unselected row reports false and then becomes selected.
		parentInstace.addNumber(Helper.getTrimmedNumber(contacts.get(position).getNumber()),contacts.get(position).isSelected());
		contacts.get(position).setSelected(!contacts.get(position).isSelected());
		adapter.notifyDataSetChanged();
		
	
		
	}

	
	
	public void updateSelectedContacts(){
		
		// This only ever sets the flag to true. A contact whose trimmed number matches no selected
		// entry keeps whatever flag it already had.
		for(int i=0;i<contacts.size();i++){
			for(int j=0;j<selectedContacts.size();j++){
				if(selectedContacts.get(j).equals(Helper.getTrimmedNumber(contacts.get(i).getNumber()))){
					contacts.get(i).setSelected(true);
					break;
				}
			}
		}

		adapter.notifyDataSetChanged();

	}

	@Override 
	public void onClick(View v) {
		TextView selectedIndex = (TextView) v;
		list.setSelection(mapIndex.get(selectedIndex.getText()));
	}

	@Override
	public void onCallHistoryRowFetched(ContactEntity contactObj) {
		// This is the same match as in updateSelectedContacts, applied to one row as it arrives
		// from the call history.
		for(int j=0;j<selectedContacts.size();j++){
			if(selectedContacts.get(j).equals(Helper.getTrimmedNumber(contactObj.getNumber()))){
				contactObj.setSelected(true);
				break;
			}
		}
		adapter.add(contactObj);
	}
}
