/*
 * Renders a single-choice popup list of text options styled by the theme and the stored font size.
 * The selected option is marked with a tick and a larger bold label. Theme and font size are read
 * once in the constructor, so later setting changes need a new adapter.
 */
package com.lanmenex.yelo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.SingleOptionModel;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

public class PopupListAdapter extends ArrayAdapter<SingleOptionModel>
{
	private Context context;
	private ArrayList<SingleOptionModel> data;
	private int resource;
	private int textSize;
	private Helper.YeloTheme theme;
	public PopupListAdapter(Context context, int resource,ArrayList<SingleOptionModel> objects)
	{
		super(context, resource, objects);
		this.context 	= context;
		this.resource   = resource;
		data 			= objects;
		theme 			= Helper.YeloTheme.getTheme(context);
		textSize 		= Database.getInstance(context).getFontSize();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView            = inflater.inflate(resource, parent, false);
		TextView textview 		= (TextView)rowView.findViewById(R.id.text);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize + 2);
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
		{
			textview.setTextColor(context.getResources().getColor(R.color.textColorNight_H1));
		}
		else
		{
			textview.setTextColor(context.getResources().getColor(R.color.textColorDay_H1));
		}
		
		// Each row is freshly inflated, so only selected rows need to touch the tick; unselected
		// rows keep the tick at the layout's default visibility. Example with font size 14: an
		// unselected label is 16 dip, while a selected label is 18 dip with a 20 dip tick.
		if(data.get(position).isSeleted())
		{
			FontelloTextView tick 	=  (FontelloTextView)rowView.findViewById(R.id.tick);
			tick.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize + 6);
			tick.setTextColor(theme.getColor1());
			tick.setVisibility(View.VISIBLE);
			
			textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize + 4);
			textview.setTypeface(textview.getTypeface(),Typeface.BOLD);
		}
		else
		{
			// Passing the current typeface with NORMAL keeps the font family without asking for
			// bold.
			textview.setTypeface(textview.getTypeface(),Typeface.NORMAL);
		}
		textview.setText(data.get(position).getText());
		
		return rowView;
	}

}
