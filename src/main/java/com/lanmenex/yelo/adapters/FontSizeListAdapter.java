/*
 * Lists font size choices, drawing each row's label at its own size plus 2dp, and marks the
 * selected entry with a tick in the theme's first color and a bold label. The theme is read once
 * in the constructor, so a mode change shows only in a new adapter.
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
import com.lanmenex.yelo.model.FontSizeModel;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

public class FontSizeListAdapter extends ArrayAdapter<FontSizeModel>   {
	
	
	private ArrayList<FontSizeModel> data;
	private Context context;
	private int resource;
	private Helper.YeloTheme theme;

	public FontSizeListAdapter(Context context, int textViewResourceId, ArrayList<FontSizeModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		resource = textViewResourceId;
		data = objects;
		
		theme = Helper.YeloTheme.getTheme(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(resource, parent, false);

		int textSize = data.get(position).getSize();

		TextView textview = ((TextView) rowView.findViewById(R.id.text));
		// A model size of 14 draws its label at 16dp and, when selected, its tick at 18dp.
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
		
		// Only NIGHT_MODE takes the night color; every other mode value gets the day color.
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			textview.setTextColor(context.getResources().getColor(R.color.textColorNight_H1));
		}
		else{
			textview.setTextColor(context.getResources().getColor(R.color.textColorDay_H1));
		}
		
		
		// Unselected rows never touch the tick, so it keeps whatever visibility the layout
		// declares.
		if (data.get(position).isSelected()) {
			FontelloTextView tick =  (FontelloTextView) rowView.findViewById(R.id.tick);

			tick.setTextColor(theme.getColor1());			
			tick.setVisibility(View.VISIBLE);
			
			tick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 4);
			
			// Passing the current typeface along with the style keeps the font family and changes
			// only the weight.
			textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
		}
		else{
			textview.setTypeface(textview.getTypeface(), Typeface.NORMAL);
		}
		
		textview.setText(data.get(position).getText());
		
		return rowView;
	
	}

}
