/*
 * Builds the rows of a theme picker list in which every entry but the last shows a theme's three
 * colors as a radial gradient swatch, and the last entry is an add-new tile with a plus icon. The
 * day or night mode is read from Database once in the constructor, so a later mode change shows
 * only in a new adapter. Delete mode is a flag set through toggleDeleteMode or
 * deactivateDeleteMode; both call notifyDataSetChanged, so getView redraws each row with or
 * without the delete cross.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ThemesModel;
import com.lanmenex.yelo.utils.Database;

import java.util.ArrayList;

public class ThemeOptionsAdapter extends ArrayAdapter<ThemesModel> {
	
	/**
	 * The list passed to the constructor; getView never reads the data of its last element,
	 * because that position is drawn as the add-new tile.
	 */
	private ArrayList<ThemesModel> themes;
	private Context context;
	private int resource;
	/**
	 * Captured once at construction; getView compares it with Yelo.ThemeMode.NIGHT_MODE for the
	 * add tile and for every row background.
	 */
	private int themeMode;
	private boolean deleteMode;
	

	public ThemeOptionsAdapter(Context context, int resource,
			ArrayList<ThemesModel> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.themes = objects;
		themeMode = Database.getInstance(context).getThemeMode();
		deleteMode = false;
	}

	public boolean isDeleteModeON() {
		return deleteMode;
	}

	public void toggleDeleteMode(boolean mode) {
		this.deleteMode = mode;
		notifyDataSetChanged();
	}
	
	public void deactivateDeleteMode(){
		this.deleteMode = false;
		notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call and convertView is not reused, so nothing from an
		// earlier row carries over.
		View rowView = inflater.inflate(resource, parent, false);
		RelativeLayout parentLayout = (RelativeLayout) rowView.findViewById(R.id.theme_row_parent);
		TextView icon = (TextView) rowView.findViewById(R.id.theme_name);
		ImageView color1 = (ImageView) rowView.findViewById(R.id.color1);
		
		// Positions 0 to size-2 are themes; with 25 elements, positions 0 to 23 get a swatch and
		// position 24 gets the add tile.
		if (position < themes.size() - 1) {
			
			// The colors are stored in reverse, so the gradient runs from color3 to color1.
			int[] colors = new int[3];
			colors[2] = themes.get(position).color1;
			colors[1] = themes.get(position).color2;
			colors[0] = themes.get(position).color3;

			GradientDrawable gd = new GradientDrawable();

			// setColors and setBackground(Drawable) need SDK 16 and above,
			// older versions get the colors through the constructor and use
			// the deprecated setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

				gd = new GradientDrawable();
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				gd.setGradientRadius(120);
				// mutate gives this drawable its own state, so setColors cannot change other
				// drawables that share the same constant state.
				gd = (GradientDrawable) gd.mutate();
				gd.setColors(colors);
			} else {
				gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				gd.setGradientRadius(120);
			}

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				color1.setBackgroundDrawable(gd);
			} else {
				color1.setBackground(gd);
			}
			
			// The cross appears only from position 21 up, and positions 0 to 20 never get it; with
			// 25 elements only positions 21 to 23 show a cross in delete mode.
			if (deleteMode && position > 20 && position < themes.size() - 1) {
				icon.setVisibility(View.VISIBLE);
				icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
				icon.setText(context.getResources().getString(
						R.string.icon_circle_cross));
				
				// A theme marked for deletion gets the day row color for its cross and the others
				// get the H2 text color, so the two states differ only by color.
				if(themes.get(position).isSelectedForDelete)
					icon.setTextColor(context.getResources().getColor(R.color.rowNormalDay));
				else {
					icon.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
				}
			} else if(themes.get(position).isSelected){
				icon.setVisibility(View.VISIBLE);
			}
			
		} else {
			if (themeMode == Yelo.ThemeMode.NIGHT_MODE){ 
				color1.setBackgroundResource(R.drawable.add_new_theme_night);
				icon.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
			}
			else {
				color1.setBackgroundResource(R.drawable.add_new_theme_day);
				icon.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
			}
			icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
			icon.setText(context.getResources().getString(R.string.icon_plus));
			icon.setVisibility(View.VISIBLE);
		}
		
		// Every row, the add tile included, gets the night or day row background.
		if (themeMode == Yelo.ThemeMode.NIGHT_MODE) {
			parentLayout.setBackgroundColor(context.getResources().getColor(R.color.rowNormalNight));
		}else{
			parentLayout.setBackgroundColor(context.getResources().getColor(R.color.rowNormalDay));
		}

		return rowView;
	}

}
