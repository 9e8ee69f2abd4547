package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Creates a group (extra GROUP_ID -1) or edits one (its id): a name, members chosen in
 * SelectContacts and an optional picture. Done stores it and returns RESULT_OK with the group's
 * int GROUP_ID; back returns RESULT_CANCELED. The picture is saved under
 * FileIO.formatPicNameForGroup(name, created), the name Database.getGroups reads it back by.
 */
@SuppressLint("NewApi")
public class CreateNewGroupActivity extends Activity implements View.OnClickListener {

	private int groupId;
	/**
	 * The group being edited; null when creating.
	 */
	private GroupEntity group;
	private Database database;
	private Helper.YeloTheme theme;
	private ActionBar actionBar;
	private FontelloTextView backToHome;
	private FontelloTextView done;
	private TextView title;
	private LinearLayout parentLayout;
	private EditText groupName;
	private ImageView groupPicture;
	private TextView addMembers;
	private ListView membersList;
	/**
	 * Trimmed numbers of the members, the form SelectContacts takes and returns.
	 */
	private ArrayList<String> memberNumbers;
	private ArrayList<ContactEntity> members;
	private ContactAdapter membersAdapter;
	private Bitmap picture;
	private boolean pictureChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group);
		database = Database.getInstance(this);
		theme = Helper.YeloTheme.getTheme(this);
		groupId = getIntent().getExtras().getInt("GROUP_ID");

		// custom action bar: back, title and a tick that stores the group
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.gen_actionbar, null);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		actionBarView.setLayoutParams(new ViewGroup.LayoutParams(size.x, Helper.dpToPix(this, 60)));
		backToHome = (FontelloTextView) actionBarView.findViewById(R.id.backToHome);
		title = (TextView) actionBarView.findViewById(R.id.title);
		done = (FontelloTextView) actionBarView.findViewById(R.id.menu);
		done.setText(getResources().getString(R.string.icon_tick));
		done.setOnClickListener(this);
		backToHome.setOnClickListener(this);
		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayShowCustomEnabled(true);

		parentLayout = (LinearLayout) findViewById(R.id.parent);
		groupName = (EditText) findViewById(R.id.group_name);
		groupPicture = (ImageView) findViewById(R.id.group_picture);
		addMembers = (TextView) findViewById(R.id.add_members);
		membersList = (ListView) findViewById(R.id.group_members_list);

		memberNumbers = new ArrayList<String>();
		members = new ArrayList<ContactEntity>();
		membersAdapter = new ContactAdapter(this, R.layout.contact_list_row, members, false, ContactAdapter.GROUP);
		membersList.setAdapter(membersAdapter);

		if (groupId == -1) {
			title.setText("Create Group");
		} else {
			title.setText("Edit Group");
			group = database.getSingleGroup(groupId);
			groupName.setText(group.getName());
			picture = group.getImage();
			if (picture != null)
				groupPicture.setImageBitmap(picture);
			ArrayList<ContactEntity> groupMembers = group.getMembers();
			for (int i = 0; i < groupMembers.size(); i++) {
				memberNumbers.add(Helper.getTrimmedNumber(groupMembers.get(i).getNumber()));
			}
			showMembers();
		}

		groupPicture.setBackgroundColor(theme.getColor1());
		addMembers.setTextColor(theme.getColor1());
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			parentLayout.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			groupName.setTextColor(getResources().getColor(R.color.textColorNight_H1));
			membersList.setDivider(getResources().getDrawable(R.drawable.list_divider_night));
		} else {
			parentLayout.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			groupName.setTextColor(getResources().getColor(R.color.textColorDay_H1));
			membersList.setDivider(getResources().getDrawable(R.drawable.list_divider_day));
		}
		membersList.setDividerHeight(1);

		groupPicture.setOnClickListener(this);
		addMembers.setOnClickListener(this);
	}

	/**
	 * Rebuilds the member rows from memberNumbers: the contact where there is one, else the bare
	 * number.
	 */
	private void showMembers() {
		members.clear();
		for (int i = 0; i < memberNumbers.size(); i++) {
			ContactEntity contact = ContactHash.getContact(this, memberNumbers.get(i));
			if (contact != null)
				members.add(new ContactEntity(contact));
			else
				members.add(new ContactEntity(memberNumbers.get(i), memberNumbers.get(i), null));
		}
		membersAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == done) {
			saveGroup();
		} else if (v == backToHome) {
			onBackPressed();
		} else if (v.getId() == R.id.group_picture) {
			startActivityForResult(Helper.getCallGalleryIntent(1, 1, 300, 300), Yelo.RequestCodes.GET_GALLERY_PIC);
		} else if (v.getId() == R.id.add_members) {
			Intent select = new Intent(this, SelectContacts.class);
			// No extra is sent while there are no members; SelectContacts then starts with none
			// selected.
			if (memberNumbers.size() > 0) {
				String selected = "";
				for (int i = 0; i < memberNumbers.size(); i++) {
					selected += memberNumbers.get(i) + ",";
				}
				select.putExtra("selected", selected.substring(0, selected.length() - 1));
			}
			startActivityForResult(select, Yelo.RequestCodes.SELECT_CONTACTS);
		}
	}

	/**
	 * A group needs a name and one member. Creating stores the group, its members and its picture
	 * under the creation time; editing renames it, replaces its members and saves the picture
	 * again when the name or the picture changed (the file name holds the name).
	 */
	private void saveGroup() {
		String name = groupName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, "Please enter a group name", Toast.LENGTH_LONG).show();
			return;
		}
		if (memberNumbers.size() == 0) {
			Toast.makeText(this, "Please add at least one member", Toast.LENGTH_LONG).show();
			return;
		}

		if (groupId == -1) {
			long created = new Date().getTime();
			groupId = database.createGroup(name, created);
			for (int i = 0; i < memberNumbers.size(); i++) {
				database.addMemberToGroup(groupId, memberNumbers.get(i));
			}
			if (picture != null)
				FileIO.saveBitmapToSorage(this, picture, FileIO.formatPicNameForGroup(name, created));
		} else {
			database.updateGroup(groupId, name);
			database.clearGroupMembers(groupId);
			for (int i = 0; i < memberNumbers.size(); i++) {
				database.addMemberToGroup(groupId, memberNumbers.get(i));
			}
			if (picture != null && (pictureChanged || !name.equals(group.getName())))
				FileIO.saveBitmapToSorage(this, picture, FileIO.formatPicNameForGroup(name, group.getDate()));
			// FragmentGroups and FragmentSelectGroupContacts refresh this group on resume.
			State.SystemData.getInstance().updateGroupID = groupId;
		}

		Intent result = new Intent();
		result.putExtra("GROUP_ID", groupId);
		setResult(RESULT_OK, result);
		finish();
	}

	private void setPicture(Bitmap bitmap) {
		picture = bitmap;
		pictureChanged = true;
		groupPicture.setImageBitmap(picture);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick keeps the members and the picture as they are.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case Yelo.RequestCodes.SELECT_CONTACTS:
				// The result is the whole selection, the members passed in included.
				String[] numbers = data.getStringExtra("result").split(",");
				memberNumbers.clear();
				for (int i = 0; i < numbers.length; i++) {
					memberNumbers.add(numbers[i]);
				}
				showMembers();
				break;

			case Yelo.RequestCodes.GET_GALLERY_PIC:
				// The gallery returns the cropped picture as "data"; one that returns only the
				// picked image's Uri gets it cropped first.
				Bitmap bitmap = null;
				if (data.getExtras() != null)
					bitmap = (Bitmap) data.getExtras().getParcelable("data");
				if (bitmap != null) {
					setPicture(bitmap);
				} else {
					Intent crop = new Intent("com.android.camera.action.CROP");
					crop.setDataAndType(data.getData(), "image/*");
					crop.putExtra("crop", "true");
					crop.putExtra("aspectX", 1);
					crop.putExtra("aspectY", 1);
					crop.putExtra("outputX", 300);
					crop.putExtra("outputY", 300);
					crop.putExtra("return-data", true);
					startActivityForResult(crop, Yelo.RequestCodes.CROP_IMAGE);
				}
				break;

			case Yelo.RequestCodes.CROP_IMAGE:
				setPicture((Bitmap) data.getExtras().getParcelable("data"));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
