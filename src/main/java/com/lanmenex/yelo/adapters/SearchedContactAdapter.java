/*
 * Renders search results as rows with a contact's name, number and, when present, photo, sized
 * from the stored font size. The font size is read from the database on every getView call. A
 * changed setting therefore shows on the next bind without rebuilding the adapter.
 */
package com.lanmenex.yelo.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.Database;

import java.util.ArrayList;

public class SearchedContactAdapter extends ArrayAdapter<ContactEntity> 
{
	Context context;
	ArrayList<ContactEntity> data;
	Database database;
	
	public SearchedContactAdapter(Context context, int resource,ArrayList<ContactEntity> objects) 
	{
		super(context, resource, objects);
		
		this.context = context;
		data = objects;
		database = Database.getInstance(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.searched_contact_list_row, parent, false);
		
		TextView fullName = (TextView) rowView.findViewById(R.id.contact_name);
		TextView number = (TextView) rowView.findViewById(R.id.contact_number);
		int fontsize=database.getFontSize();
		number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		// The name is six units above the number, so a stored size of 14 gives 14 and 20 dip.
		fullName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 6);
		ImageView icon = (ImageView) rowView.findViewById(R.id.contactIcon);
		fullName.setText(data.get(position).getName());
		number.setText(data.get(position).getNumber());
		
		// Without a bitmap, the icon keeps the layout's default image.
		if(data.get(position).getBitmap() != null)
		{
			icon.setImageBitmap(data.get(position).getBitmap());
		}
		
		return rowView;
	}
}
