/*
 * Renders each saved contact group as a list row with its name, image and up to five member names,
 * styled by the current day or night theme and font size. updateTheme caches the theme, the font
 * size, one oval image background and the tick and circle glyphs. getView only reads those cached
 * values, so updateTheme has to run again after the theme or font changes. In selection mode a
 * tick toggles the group's selected flag and passes its members to the hosting SelectContacts
 * screen. Every row also has a menu that, after confirmation, deletes the group from the database
 * and from the list.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.SelectContacts;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

public class GroupsAdapter extends ArrayAdapter<GroupEntity>
{
	private Context context;
	private ArrayList<GroupEntity> data;
	private int resource;
	private Database database;
	private Helper.YeloTheme theme;
	private int textSize;
	private GradientDrawable imageLayoutBg;
	/**
	 * False unless set by the four-argument constructor or by activateSelectionMode. getView reads
	 * it only at bind time, so rows already drawn keep their look until they are bound again.
	 */
	private boolean selectionMode = false;
	private String tickString;
	private String circleString;
	
	public GroupsAdapter(Context context, int resource,ArrayList<GroupEntity> objects)
	{
		super(context, resource, objects);
		this.context 		= context;
		this.resource 		= resource;
		this.data	   		= objects;
		this.database       = Database.getInstance(context);
		updateTheme();
	}

	public GroupsAdapter(Context context, int resource, ArrayList<GroupEntity> objects,boolean activeSelectionMode)
	{
		super(context, resource, objects);
		this.context 		= context;
		this.resource 		= resource;
		this.data	   		= objects;
		this.database       = Database.getInstance(context);
		this.selectionMode  = activeSelectionMode;
		updateTheme();
	}

	public void activateSelectionMode()
	{
		this.selectionMode = true;
	}

	public void disableSelectionMode()
	{
		this.selectionMode = false;
	}

	/**
	 * The stroke is 3 pixels wide in the current mode's divider colour over a transparent fill, so
	 * only a ring shows around the group image. One drawable instance is built here and set as the
	 * background of every row's image layout.
	 */
	public void updateTheme()
	{
		theme           = Helper.YeloTheme.getTheme(context);
		textSize        = database.getFontSize();
		imageLayoutBg   = new GradientDrawable();
		imageLayoutBg.setShape(GradientDrawable.OVAL);
		imageLayoutBg.setColor(Color.TRANSPARENT);
		tickString		= context.getResources().getString(R.string.icon_tick);
		circleString	= context.getResources().getString(R.string.icon_circle);

		if(theme.getThemeMode() == Yelo.ThemeMode.DAY_MODE)
		{
			imageLayoutBg.setStroke(3, context.getResources().getColor(R.color.dividerColorDay));
		}
		else
		{
			imageLayoutBg.setStroke(3, context.getResources().getColor(R.color.dividerColorNight));
		}
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final int finalPosition = position;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so no view state
		// carries over from an earlier row.
		View rowView            = inflater.inflate(resource, parent, false);
		ImageView image         = (ImageView)rowView.findViewById(R.id.groupImage);
		TextView groupTitle     = (TextView)rowView.findViewById(R.id.groupTitle);
		TextView membersName    = (TextView)rowView.findViewById(R.id.membersNames);
		FontelloTextView groupMenu = (FontelloTextView)rowView.findViewById(R.id.groupMenu);
		FontelloTextView tick 	= (FontelloTextView)rowView.findViewById(R.id.tick);
		View divider            = rowView.findViewById(R.id.divider);
		LinearLayout rowParent  = (LinearLayout)rowView.findViewById(R.id.parent);
		LinearLayout groupImaLayout = (LinearLayout)rowView.findViewById(R.id.groupImageLayout);
		// The tick is made visible only in selection mode; outside it, the tick keeps whatever
		// visibility the row layout gives it.
		if(selectionMode)
		{
			tick.setVisibility(View.VISIBLE);
			if(data.get(position).isSelected())
			{
				tick.setText(tickString);
				tick.setTextColor(theme.getColor1());
			}
			else
			{
				tick.setText(circleString);
				if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
				{
					tick.setTextColor(context.getResources().getColor(R.color.dividerColorNight));
				}
				else
				{
					tick.setTextColor(context.getResources().getColor(R.color.dividerColorDay));
				}
			}
			// The hosting context must be a SelectContacts activity, or the cast throws
			// ClassCastException. Selecting passes the group's members to addGroup and deselecting
			// passes them to removeGroup. notifyDataSetChanged then rebinds the row so the glyph
			// switches between tick and circle.
			tick.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					data.get(finalPosition).setSelected(!data.get(finalPosition).isSelected());
					if(data.get(finalPosition).isSelected())
					{
						((SelectContacts)context).addGroup(data.get(finalPosition).getMembers());
					}
					else
					{
						((SelectContacts)context).removeGroup(data.get(finalPosition).getMembers());
					}
					notifyDataSetChanged();
				}
			});
		}
		groupMenu.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				// set dialog message
				alertDialogBuilder
						.setMessage("Are you sure you want to delete?")
						.setCancelable(false)
						.setPositiveButton("Yes",new DialogInterface.OnClickListener()
						{
							// The group and its member rows are both deleted by group id before
							// the entity leaves the list. notifyDataSetChanged then rebinds every
							// row, so each listener picks up the shifted positions.
							public void onClick(DialogInterface dialog,int id)
							{
								database.deleteGroup(data.get(finalPosition).getId());
								database.clearGroupMembers(data.get(finalPosition).getId());
								data.remove(finalPosition);
								notifyDataSetChanged();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});

		ArrayList<ContactEntity> members = data.get(position).getMembers(); //get member list for this group
		Log.v("GroupsAdapter", "" + members.size());
		// An empty member list makes get(0) throw, and the catch swallows it. The row then keeps
		// the member text the layout started with, and the loop below does nothing.
		try
		{
			membersName.setText(membersName.getText().toString() + Helper.getTrimmedName(members.get(0).getName()));
		}
		catch(Exception e)
		{
			//ignore
		}
		// list at most five member names, then the count of the rest
		for(int i = 1; i < 5 && i < members.size(); i++)
		{
			membersName.setText(membersName.getText().toString() +", " + Helper.getTrimmedName(members.get(i).getName()));
		}
		// Example: with 8 members, the loop adds names 2 to 5 after the first, and this appends ",
		// 3+" for the remaining three.
		if(members.size() > 5)
		{
			membersName.setText(membersName.getText().toString() +", " + (members.size() - 5) + "+");
		}
		// The title is two units above the stored font size and the member names two below, so 14
		// gives 16 and 12 dip.
		groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
		membersName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize - 2);
		// setBackground exists only from API 16 (Jelly Bean), so older devices take the deprecated
		// setBackgroundDrawable. That guard is why the method carries @SuppressLint("NewApi").
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			groupImaLayout.setBackgroundDrawable(imageLayoutBg);
		}else{
			groupImaLayout.setBackground(imageLayoutBg);
		}

		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
		{
			groupMenu.setTextColor(context.getResources().getColor(R.color.dividerColorNight));
			rowParent.setBackgroundResource(R.drawable.group_entity_night_selector);
			divider.setBackgroundColor(context.getResources().getColor(R.color.dividerColorNight));
			membersName.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
			groupTitle.setTextColor(context.getResources().getColor(R.color.textColorNight_H1));			
		}
		else
		{
			groupMenu.setTextColor(context.getResources().getColor(R.color.dividerColorDay));
			rowParent.setBackgroundResource(R.drawable.group_entity_day_selector);
			divider.setBackgroundColor(context.getResources().getColor(R.color.dividerColorDay));
			membersName.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
			groupTitle.setTextColor(context.getResources().getColor(R.color.textColorDay_H1));
		}

		groupTitle.setText(data.get(position).getName());
		// Without an image, the ImageView keeps whatever the row layout sets.
		if(data.get(position).getImage() != null)
		{
			image.setImageBitmap(data.get(position).getImage());
		}
		return rowView;
	}

}
