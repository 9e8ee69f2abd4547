/*
 * Shows the groups from Database in a grid, with a round button that opens CreateNewGroupActivity
 * and item taps that open GroupDetailsActivity. The list is read once in onCreateView. Later
 * changes arrive through onActivityResult or through group ids left in State.SystemData, which
 * onResume applies and resets to -1. After merging, onResume shows either the grid or the empty
 * message, depending on the list size.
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
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class FragmentGroups extends Fragment  implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	private String TAG = getClass().getSimpleName();

	private ViewGroup root;
	private GridView groupView;
	private ArrayList<GroupEntity> groupsList;
	private GroupsAdapter adapter;
	private Database database;
	private Helper.YeloTheme theme;
	private GradientDrawable captionBg;
	private FontelloTextView createNewGroup;
	private TextView emptyMessage;
	private int fontSize;

	/**
	 * Static cache shared by newInstance, so at most one FragmentGroups is created per process.
	 */
	private static FragmentGroups frag = null;
	static Context mContext;

	/**
	 * Single cached instance; only the first context's application context is kept.
	 */
	public static Fragment newInstance(Context context) {
		if (frag == null) {
			mContext = context.getApplicationContext();
			frag = new FragmentGroups();
			return frag;
		}
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		super.onCreate(bundle);
		root = (ViewGroup) inflater.inflate(R.layout.groups_activity, null);
		createNewGroup = (FontelloTextView) root.findViewById(R.id.createNewGroup);
		emptyMessage = (TextView) root.findViewById(R.id.emptyMessage);
		groupView = (GridView) root.findViewById(R.id.gridview);
		database=Database.getInstance(getActivity());
		theme = Helper.YeloTheme.getTheme(getActivity());
		createNewGroup.setOnClickListener(this);
		groupsList = new ArrayList<GroupEntity>();
		groupsList = database.getGroups();
		// The adapter holds the same list object as groupsList, so in-place edits appear after
		// notifyDataSetChanged.
		adapter=new GroupsAdapter(getActivity(), R.layout.group_entity, groupsList);
		groupView.setAdapter(adapter);
		groupView.setOnItemClickListener(this);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
		setTheme();
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// -1 means no pending update. Only the first entry with a matching id is replaced, and the
		// id is reset so the update is applied once.
		if(State.SystemData.getInstance().updateGroupID!=-1){
			GroupEntity group = database.getSingleGroup(State.SystemData.getInstance().updateGroupID);
			for(int i=0;i<groupsList.size();i++)
			{
				if(group.getId()==groupsList.get(i).getId()){
					groupsList.remove(i);
					groupsList.add(i, group);
					break;
				}
			}
			 adapter.notifyDataSetChanged();
			 State.SystemData.getInstance().updateGroupID=-1;
		}
		// A newly added group goes to index 0, and its id is then reset to -1 so it is not
		// inserted twice.
		if(State.SystemData.getInstance().newlyAddedGroupID!=-1){
			GroupEntity group = database.getSingleGroup(State.SystemData.getInstance().newlyAddedGroupID);
			groupsList.add(0, group);
			adapter.notifyDataSetChanged();
			 State.SystemData.getInstance().newlyAddedGroupID=-1;
		}
		// Runs after both merges, so a group added while away hides the empty message on this
		// resume.
		if(groupsList.size()==0){
			emptyMessage.setVisibility(View.VISIBLE);
			groupView.setVisibility(View.GONE);
		}
		else{
			groupView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	public void setTheme(){
		// The empty message uses the stored font size plus 6 dip, so a size of 14 gives 20.
		fontSize = Database.getInstance(getActivity()).getFontSize();
		RelativeLayout parent=(RelativeLayout) root.findViewById(R.id.parent);
		 if(theme.getThemeMode()==Yelo.ThemeMode.NIGHT_MODE){
			 parent.setBackgroundColor(getResources().getColor(R.color.rowDarkNight));
		}
		 else{
			 parent.setBackgroundColor(getResources().getColor(R.color.rowDarkDay));
		 }
		 
		captionBg = new GradientDrawable();
		captionBg.setShape(GradientDrawable.OVAL);
		captionBg.setColor(theme.getColor1());
		emptyMessage.setTextColor(theme.getColor1());
		emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 6);
		// setBackground exists only from Jelly Bean on, so older devices use setBackgroundDrawable
		// for the oval caption.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			createNewGroup.setBackgroundDrawable(captionBg);
		else 
			createNewGroup.setBackground(captionBg);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.v("GROUP","RESULT");
		if (resultCode == Activity.RESULT_OK) {
			Log.v("GROUP","RESULT_OK");
			// Every OK result must carry GROUP_ID in its extras. CREATE_GROUP is a new group;
			// UPDATE_GROUP replaces every entry with the matching id, since the loop does not break.
			int createdGroupId=data.getExtras().getInt("GROUP_ID");
			GroupEntity group = database.getSingleGroup(createdGroupId);
			if(requestCode == Yelo.RequestCodes.CREATE_GROUP){
				Log.v(TAG,"GROUP_ID:"+createdGroupId );
				groupsList.add(0,group);
			}
			else if (requestCode == Yelo.RequestCodes.UPDATE_GROUP){
				Log.v("GROUP","RESULT_UPDATE");
				for(int i=0;i<groupsList.size();i++){
					if(groupsList.get(i).getId()==group.getId()){
						groupsList.remove(i);
						groupsList.add(i,group);	
					}
				}
			}
			// Refreshes the grid for either request code, even when neither branch changed the
			// list.
			adapter.notifyDataSetChanged();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
			Intent groupDetails=new Intent(getActivity(),GroupDetailsActivity.class);
			// Only the group id is passed; GroupDetailsActivity receives it under GROUP_ID.
			groupDetails.putExtra("GROUP_ID", groupsList.get(position).getId());
			startActivity(groupDetails);
			getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.zoom_out);
		
	}
	
	@Override
	public void onClick(View v) {
		Intent createNewGroupIntent = new Intent(getActivity(), CreateNewGroupActivity.class);
		createNewGroupIntent.putExtra("GROUP_ID", -1);
		// CREATE_GROUP makes onActivityResult insert the created group at the top.
		startActivityForResult(createNewGroupIntent, Yelo.RequestCodes.CREATE_GROUP);
		// Custom slide animations replace the default transition for the create screen.
		getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}

}
