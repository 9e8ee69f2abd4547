/*
 * Renders each CountryCode as a row with its name, dialing code and local name, sized from the
 * stored font size and colored for day or night mode. Theme mode and font size are read once in
 * the constructor, so a settings change shows only in a new adapter.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.CountryCode;
import com.lanmenex.yelo.utils.Database;

import java.util.ArrayList;

public class CountriesAdapter extends ArrayAdapter<CountryCode> {

	private Context context;
	private ArrayList<CountryCode> countries;
	private int resource;
	private int themeMode;
	private int fontsize;
	
	private Database database;

	public CountriesAdapter(Context context, int textViewResourceId, ArrayList<CountryCode> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		// Layout inflated for every row; it must contain the views country_name, country_code and
		// country_name_local.
		this.resource = textViewResourceId;
		countries = objects;

		themeMode = Database.getInstance(context).getThemeMode();
		
		database = Database.getInstance(context);
		fontsize = database.getFontSize();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(resource, parent, false);

		TextView countryName = (TextView) rowView.findViewById(R.id.country_name);
		TextView countryCode = (TextView) rowView.findViewById(R.id.country_code);
		TextView countryNameLocal = (TextView) rowView.findViewById(R.id.country_name_local);

		countryName.setText(countries.get(position).Name);
		// The code gets a plus sign in front, so 44 shows as +44.
		countryCode.setText("+" + countries.get(position).Code);
		countryNameLocal.setText(countries.get(position).LocalName);

		// The name is the largest line: with a font size of 14, the name is 18dp, the code 16dp
		// and the local name 14dp.
		countryNameLocal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		countryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize +4);
		countryCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 2);
		
		// Only DAY_MODE gets the day colors; any other mode value falls through to the night
		// colors.
		if (themeMode == Yelo.ThemeMode.DAY_MODE) {
			countryName.setTextColor(context.getResources().getColor(R.color.textColorDay_H1));
			countryCode.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
			countryNameLocal.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
		}
		else {
			countryName.setTextColor(context.getResources().getColor(R.color.textColorNight_H1));
			countryCode.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
			countryNameLocal.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
		}

		return rowView;
	}
}
