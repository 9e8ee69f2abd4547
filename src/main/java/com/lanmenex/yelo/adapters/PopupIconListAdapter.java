/*
 * Renders popup menu rows, each an icon glyph next to a text label. The glyph is drawn with the
 * fontello.ttf asset font in the theme's first colour. Theme, font size and typeface are read once
 * in the constructor, so rows reflect the settings that held when the adapter was built.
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
import com.lanmenex.yelo.model.PopupListViewData;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

import java.util.ArrayList;

public class PopupIconListAdapter extends ArrayAdapter<PopupListViewData>
{
	private Context context;
	private ArrayList<PopupListViewData> data;
	private int resource;
	private int textSize;
	private Helper.YeloTheme theme;
    private Typeface font;
	public PopupIconListAdapter(Context context, int resource,ArrayList<PopupListViewData> objects)
	{
		super(context, resource, objects);
		this.context 	= context;
		this.resource   = resource;
		data 			= objects;
		theme 			= Helper.YeloTheme.getTheme(context);
		textSize 		= Database.getInstance(context).getFontSize();
        // Loaded once here and shared by every row rather than created per getView call.
        font    = Typeface.createFromAsset(context.getAssets() , "fontello.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView            = inflater.inflate(resource, parent, false);
		TextView text           = (TextView)rowView.findViewById(R.id.option_text);
		TextView icon           = (TextView)rowView.findViewById(R.id.option_icon);
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
		{
			text.setTextColor(context.getResources().getColor(R.color.textColorNight_H1));
		}
		else
		{
			text.setTextColor(context.getResources().getColor(R.color.textColorDay_H1));
		}
		
		// setTextSize with one argument uses scaled-pixel units, so the model's icon size is in
		// sp. The label below is in dip, two units above the stored font size.
		icon.setTextSize(data.get(position).getIconSize());
        icon.setTypeface(font);
		icon.setTextColor(theme.getColor1());
		icon.setText(data.get(position).getIconText());
		text.setText(data.get(position).getText());
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize + 2);
		
		return rowView;
	}

}
