/*
 * Shows the stored groups in a grid inside the SelectContacts activity and marks each group whose
 * every member is already among that activity's selected numbers. onCreateView loads the groups
 * from Database, gives that list to the adapter and keeps the list returned by the activity's
 * getSelected. onResume reloads the group named by State.SystemData.updateGroupID, reruns the
 * selection check, and shows either the grid or the empty message. Tapping a group opens
 * GroupDetailsActivity. The create icon opens CreateNewGroupActivity for a result, and
 * onActivityResult puts the returned group into groupsList. Each change to groupsList here is
 * followed by notifyDataSetChanged, because the adapter shows that same list.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.adapters.GroupsAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class FragmentSelectGroupContacts extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ViewGroup root;
	private GridView groupView;
	private ArrayList<GroupEntity> groupsList;
	private String TAG=this.getClass().getSimpleName();
	private Database database;
	private  GroupsAdapter adapter;
	private TextView emptyMessage;
	private ArrayList<String> selectedContacts;
	private  SelectContacts parentInstace;
	//new group icon
	private FontelloTextView createNewGroup;
	//theme
	private Helper.YeloTheme theme;
	private int fontSize;
	private GradientDrawable captionBg; 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		root = (ViewGroup) inflater.inflate(R.layout.groups_activity, null);
		createNewGroup=(FontelloTextView)root.findViewById(R.id.createNewGroup);
		emptyMessage = (TextView) root.findViewById(R.id.emptyMessage);
		groupView=(GridView) root.findViewById(R.id.gridview);
		// The host activity must be SelectContacts, or this cast throws ClassCastException. The
		// selection list it returns is read again each time updateSelectedContacts runs.
		parentInstace=(SelectContacts)getActivity();
		selectedContacts=parentInstace.getSelected();
		 database = Database.getInstance(getActivity());
		 
		 createNewGroup.setOnClickListener(this);
		 
		 groupsList=new ArrayList<GroupEntity>();
			// The adapter receives this list object itself, so the later replacements and inserts
			// into groupsList reach the grid once notifyDataSetChanged is called.
			groupsList=database.getGroups();
		adapter=new GroupsAdapter(getActivity(), R.layout.group_entity,groupsList,true);
		groupView.setAdapter(adapter);
		groupView.setOnItemClickListener(this);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);	
			setTheme();
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//check if group was changed
		if(State.SystemData.getInstance().updateGroupID!=-1){
			GroupEntity group=database.getSingleGroup(State.SystemData.getInstance().updateGroupID);
			for(int i=0;i<groupsList.size();i++){
				// Removing and re-adding at index i keeps the group's place in the grid. For
				// example, with [A, B, C] and an edited B, the new B goes back at index 1. If no
				// entry has the id, the list stays as it was.
				if(group.getId()==groupsList.get(i).getId()){
					groupsList.remove(i);
					groupsList.add(i, group);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
		
		// This runs after the refresh so that a changed member list is checked against the current
		// selection.
		updateSelectedContacts();
		
		if(groupsList.size()==0){
			emptyMessage.setVisibility(View.VISIBLE);
			groupView.setVisibility(View.GONE);
		}else{
			groupView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("NewApi")
	public void setTheme() {
		theme = Helper.YeloTheme.getTheme(getActivity());
		fontSize = Database.getInstance(getActivity()).getFontSize();
		
		//setting background of listed layout
		RelativeLayout parent = (RelativeLayout) root
				.findViewById(R.id.parent);
		// NIGHT_MODE takes the night background; any other value takes the day one.
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			parent.setBackgroundColor(getResources().getColor(
					R.color.rowDarkNight));
		} else {
			parent.setBackgroundColor(getResources().getColor(
					R.color.rowDarkDay));
		}
		// Gives the create icon an oval background in the theme's first colour.
		captionBg = new GradientDrawable();
		captionBg.setShape(GradientDrawable.OVAL);
		captionBg.setColor(theme.getColor1());
		
		emptyMessage.setTextColor(theme.getColor1());
		emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize + 6);
		
		// View.setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			createNewGroup.setBackgroundDrawable(captionBg);
		}else{
			createNewGroup.setBackground(captionBg);
		}
		
	}
	
	
	/**
	 * Returns one shared instance. The first call creates it and stores the application context;
	 * later calls return that instance and ignore their argument.
	 */
	public static Fragment newInstance(Context context) {
		
		if(frag==null){
			mContext = context.getApplicationContext();
		    frag=new FragmentSelectGroupContacts();
			return frag;
		}else{
			return frag;
		}
	  }
	static Context mContext;
	/**
	 * The static field keeps the single instance that newInstance hands out.
	 */
	private static FragmentSelectGroupContacts frag=null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("GROUP","RESULT");
		// CREATE_GROUP comes from onClick: the new group goes to the top and its id is recorded
		// in newlyAddedGroupID. UPDATE_GROUP replaces every entry with the same id. A RESULT_OK reply
		// must carry GROUP_ID in its extras.
		if (resultCode == Activity.RESULT_OK) {
			Log.v("GROUP","RESULT_OK");
			int createdGroupId=data.getExtras().getInt("GROUP_ID");
			GroupEntity group=database.getSingleGroup(createdGroupId);
		    if(requestCode==Yelo.RequestCodes.CREATE_GROUP){
		    	groupsList.add(0, group);
		    	State.SystemData.getInstance().newlyAddedGroupID=createdGroupId;
		    }else if(requestCode==Yelo.RequestCodes.UPDATE_GROUP){
		    	Log.v("GROUP","RESULT_UPDATE");
		    	for(int i=0;i<groupsList.size();i++){
		    		if(groupsList.get(i).getId()==group.getId()){
		    			groupsList.remove(i);
		    			groupsList.add(i, group);
		    		}
		    	}
		    }
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
		Intent groupDetails=new Intent(getActivity(),GroupDetailsActivity.class);
		// The grid's position indexes groupsList directly, because the adapter was built on this
		// same list.
		groupDetails.putExtra("GROUP_ID", groupsList.get(position).getId());
		startActivity(groupDetails);
		getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.zoom_out);
	}

	@Override
	public void onClick(View v) {
		
		Intent createNewGroupIntent=new Intent(getActivity(),CreateNewGroupActivity.class);
		// GroupDetailsActivity opens the same activity with a real group id for editing. Here the
		// id -1 is sent instead.
		createNewGroupIntent.putExtra("GROUP_ID", -1);
		// The fragment's own startActivityForResult is used so that the reply comes back to this
		// fragment's onActivityResult with request code CREATE_GROUP.
		startActivityForResult(createNewGroupIntent, Yelo.RequestCodes.CREATE_GROUP);
		getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}
	
	
	/**
	 * Flags a group as selected when every member's trimmed number equals some entry of
	 * selectedContacts, and clears the flag otherwise. A group with no members has
	 * nothing that can fail the check, so it is flagged too. Work grows with groups × members ×
	 * selected numbers.
	 */
	public void updateSelectedContacts(){
		
		
		for(int gi=0;gi<groupsList.size();gi++){
			
		
		ArrayList<ContactEntity> members=groupsList.get(gi).getMembers();
		
		// The flag starts true and the first unmatched member clears it. For example, with members
		// X and Y and a selection of [X], Y finds no match, so the group is not selected.
		boolean groupSelected=true;
		for(int i=0;i<members.size();i++){
			boolean exist=false;
			for(int j=0;j<selectedContacts.size();j++){
				if(selectedContacts.get(j).equals(Helper.getTrimmedNumber(members.get(i).getNumber()))){
					exist=true;
					break;
				}
			}
			if(!exist){
				groupSelected=false;
				break;
			}
		}
		
		groupsList.get(gi).setSelected(groupSelected);
		
	}
		
		adapter.notifyDataSetChanged();

	}

}
