/*
 * onCreate reads GROUP_ID from the intent extras, loads that group from Database, and builds a
 * themed custom action bar. Its edit icon opens CreateNewGroupActivity and its back icon runs
 * onBackPressed. The member list, name, round image and cover are filled from that group.
 * onActivityResult reloads all of them after an edit and sets isUpdated, and onBackPressed reads
 * that flag to decide whether to set a result. The round create-message button opens
 * ConversationActivity with the members' numbers joined by commas, plus the group's name, id and
 * thread id.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.stickers.customview.RoundedImageView;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

/**
 * Shows one group's members, name and image, with a blurred copy of the image as the cover. The
 * editor is opened with request code UPDATE_GROUP. After a successful edit, the back press returns RESULT_OK
 * with GROUP_ID.
 */
@SuppressLint("NewApi")
public class GroupDetailsActivity extends Activity implements View.OnClickListener {

	private int groupId;
	private ImageView coverImage;
	private RoundedImageView groupImage;
	private Bundle bundle;
	private Database database;
	private TextView groupName;
	private ActionBar actionBar;
	private FontelloTextView backToHome;
	private TextView title;
	private boolean isUpdated=false;
	private RelativeLayout parentLayout;
	private Helper.YeloTheme theme;
	private GradientDrawable roundBg;
	private int fontSize;
	private FontelloTextView createGroupMessage;
	private ArrayList<ContactEntity> contacts;
	private ContactAdapter contactsAdapter;
	private View divider; 
	private ListView groupContactList;
	private FontelloTextView editGroup;
	private String groupNameText;
	private Long groupThreadId;
	private Bitmap bitmap,converBitmap;
	private LinearLayout gradientLayout;
	private LinearLayout groupImageLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_details);
		bundle=getIntent().getExtras();
		// Bundle.getInt returns 0 when GROUP_ID is missing, and getExtras is null when the intent
		// carries no extras at all.
		groupId=bundle.getInt("GROUP_ID");
		database=Database.getInstance(this);
		// Only the thread id, name and image are taken from this object here. The member list is
		// loaded separately through getGroupMembers.
		GroupEntity group=database.getSingleGroup(groupId);
		groupThreadId=group.getThreadId();
		groupNameText=group.getName();
		Bitmap tmpBitmap=group.getImage();
		fontSize = database.getFontSize();
		//initializing theme
		theme = Helper.YeloTheme.getTheme(this);
		//setting up action bar
		actionBar = getActionBar();
		// With the home icon and title hidden, the inflated custom view becomes the whole content
		// of the bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		ColorDrawable colorDrawable = new ColorDrawable(theme.getColor1());
		actionBar.setBackgroundDrawable(colorDrawable);
		View actionBarView = LayoutInflater.from(this).inflate(
				R.layout.gen_actionbar, null);
		// Adjusting action bar for screen width
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		// The custom action bar view spans the full display width, with its height taken from
		// Helper.dpToPix(this, 60).
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size.x,
				Helper.dpToPix(this, 60));
		actionBarView.setLayoutParams(params);

		backToHome = (FontelloTextView) actionBarView
				.findViewById(R.id.backToHome);
		title = (TextView) actionBarView.findViewById(R.id.title);
		editGroup=(FontelloTextView) actionBarView.findViewById(R.id.menu);
		editGroup.setText(getResources().getString(R.string.icon_edit_group));
		title.setText("Group Details"); 
		editGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent updateGroup=new Intent(GroupDetailsActivity.this,CreateNewGroupActivity.class);
				updateGroup.putExtra("GROUP_ID",groupId);
				// Request code UPDATE_GROUP is the one onActivityResult accepts.
				startActivityForResult(updateGroup, Yelo.RequestCodes.UPDATE_GROUP);		
		}});
		backToHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayShowCustomEnabled(true);
		
		groupImage=(RoundedImageView)findViewById(R.id.groupImage);
		coverImage=(ImageView)findViewById(R.id.coverImage);
		groupName=(TextView)findViewById(R.id.groupName);
		groupImageLayout=(LinearLayout)findViewById(R.id.groupImageLayout);
		parentLayout=(RelativeLayout)findViewById(R.id.parent);
		divider=findViewById(R.id.divider);
		groupContactList=(ListView)findViewById(R.id.groupContactsList);
		createGroupMessage=(FontelloTextView)findViewById(R.id.createGroupMessage);
		contacts=database.getGroupMembers(groupId);
		contactsAdapter=new ContactAdapter(this,R.layout.contact_list_row,contacts,false,ContactAdapter.GROUP);
		groupContactList.setAdapter(contactsAdapter);
		// The group name's size follows the stored font size, 25 dip larger than that setting.
		groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 25);
		groupName.setText(groupNameText);
		//captionBg
		roundBg=new GradientDrawable();
		roundBg.setShape(GradientDrawable.OVAL);
		roundBg.setColor(theme.getColor1());
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			createGroupMessage.setBackgroundDrawable(roundBg);
		} else {
			createGroupMessage.setBackground(roundBg);
		}
		// The cover's background is the theme colour, and it is all that shows when the group has
		// no image.
		coverImage.setBackgroundColor(theme.getColor1());
		// Only DAY_MODE takes the day resources. Any other mode gets the night divider, colours
		// and border.
		if (theme.getThemeMode() == Yelo.ThemeMode.DAY_MODE) {
			groupContactList.setDivider(getResources().getDrawable(R.drawable.list_divider_day));
			divider.setBackgroundColor(getResources().getColor(R.color.dividerColorDay));
			parentLayout.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			groupImageLayout.setBackgroundResource(R.drawable.circle_border_day);
		}
		else{
			groupContactList.setDivider(getResources().getDrawable(R.drawable.list_divider_night));
			divider.setBackgroundColor(getResources().getColor(R.color.dividerColorNight));
			parentLayout.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			groupImageLayout.setBackgroundResource(R.drawable.circle_border_night);
		}
		groupContactList.setDividerHeight(1);
		if(tmpBitmap!=null){
			// Two bitmaps are kept. bitmap is shown as it is in the round view, and converBitmap,
			// a copy of its own, is overwritten by the blur for the cover.
			bitmap=Bitmap.createBitmap(tmpBitmap);
			converBitmap=tmpBitmap.copy(tmpBitmap.getConfig(), true);
			groupImage.setImageBitmap(bitmap);
			//blur
			RenderScript rs=RenderScript.create(this);
			Allocation input=Allocation.createFromBitmap(rs, converBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output=Allocation.createTyped(rs, input.getType());
			ScriptIntrinsicBlur script=ScriptIntrinsicBlur.create(rs,Element.U8_4(rs));
			script.setRadius(4f);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(converBitmap);
			
			coverImage.setImageBitmap(converBitmap);
			
		}
		createGroupMessage.setOnClickListener(this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only replies to the edit started with UPDATE_GROUP are handled.
		if (resultCode == RESULT_OK && requestCode==Yelo.RequestCodes.UPDATE_GROUP) {
			Intent resultIntent=new Intent();
			resultIntent.putExtra("GROUP_ID", groupId);
			
			GroupEntity group=database.getSingleGroup(groupId);
			// The same list object is cleared and refilled, rather than replaced, because
			// contactsAdapter holds this list and must see the new members.
			contacts.clear();
			ArrayList<ContactEntity> groupContacts=group.getMembers();
			for(int i=0;i<groupContacts.size();i++){
				contacts.add(groupContacts.get(i));
			}
			contactsAdapter.notifyDataSetChanged();
			
			// groupNameText is kept in step because onClick sends it as USERNAME.
			groupNameText=group.getName();
			groupName.setText(group.getName());
			Bitmap tmpBitmap=group.getImage();
			if(tmpBitmap!=null){
				bitmap=Bitmap.createBitmap(tmpBitmap);
				converBitmap=tmpBitmap.copy(tmpBitmap.getConfig(), true);
				// Here the round image is scaled to a square of Helper.dpToPix(this, 200) on each
				// side; the cover uses the unscaled copy.
				int res=Helper.dpToPix(this, 200);
				bitmap=Bitmap.createScaledBitmap(bitmap,res,res, true);
				groupImage.setImageBitmap(bitmap);
				RenderScript rs=RenderScript.create(this);
				Allocation input=Allocation.createFromBitmap(rs, converBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
				Allocation output=Allocation.createTyped(rs, input.getType());
				ScriptIntrinsicBlur script=ScriptIntrinsicBlur.create(rs,Element.U8_4(rs));
				script.setRadius(4f);
				script.setInput(input);
				script.forEach(output);
				output.copyTo(converBitmap);
				
				
				coverImage.setImageBitmap(converBitmap);
				
			}
			// Marks that an edit succeeded, so onBackPressed sets RESULT_OK.
			isUpdated=true;
			Toast.makeText(this,"Update",Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		
		// After an edit, the result carries GROUP_ID so the caller can reload that one group from
		// Database.
		if(isUpdated){
		Intent resultIntent=new Intent();
		resultIntent.putExtra("GROUP_ID", groupId);
		
		setResult(RESULT_OK, resultIntent);
		finishActivity(Yelo.RequestCodes.UPDATE_GROUP);
		}else{
			finish();
		}
		// The exit animation is set before super.onBackPressed runs.
		overridePendingTransition(R.anim.zoom_in,R.anim.slide_out_right);
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		Intent compose=new Intent(GroupDetailsActivity.this,ConversationActivity.class);
		compose.putExtra("CONVERSATION_TYPE",Yelo.ConversationType.YELO_GROUPS);
		compose.putExtra("USERNAME",groupNameText);
		// Each number is added with a leading comma, and substring(1) drops the first comma. For
		// example, members 111 and 222 give ",111,222", which becomes "111,222". This needs at
		// least one member, since substring(1) on an empty string throws.
		String numbers="";
		for(int i=0;i<contacts.size();i++){
			numbers=numbers+","+contacts.get(i).getNumber();
		}
		
		numbers=numbers.substring(1);
		compose.putExtra("NUMBER",numbers);
		compose.putExtra("GROUP_ID",groupId);
		// Concatenating with "" sends the thread id as a String extra, for example 42 becomes
		// "42".
		compose.putExtra("THREAD_ID",groupThreadId+"");
		startActivity(compose);
	}
}
