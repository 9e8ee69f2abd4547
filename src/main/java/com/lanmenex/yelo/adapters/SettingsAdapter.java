/*
 * Renders the settings list from a fixed array of SettingsModel rows, with titles and descriptions
 * styled by the theme and the stored font size. updateSettings must be called before the list is
 * first drawn, since the constructor leaves theme unset and getView reads it for every row.
 * Calling it again and redrawing picks up changed settings. Two sets of positions get special
 * handling: row 4 names the current font size, and rows 6 to 10 show an on/off toggle driven by
 * each model's check value.
 */
package com.lanmenex.yelo.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.SettingsModel;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;
import com.google.android.gms.ads.AdView;

public class SettingsAdapter extends ArrayAdapter
{
	private int layoutid;
	/**
	 * Holds the row most recently inflated by getView; each call overwrites it.
	 */
	private View rowView = null;
	private Context context;
	private SettingsModel[] data;
	/**
	 * Zero until updateSettings runs.
	 */
	private int fontSize;
	private AdView adView;
	private Database database;
	private Helper.YeloTheme theme;

	public SettingsAdapter(Context context, int layoutResourceId, SettingsModel[] data)
	{
		super(context, layoutResourceId, data);
		this.context    = context;
		layoutid        = layoutResourceId;
		this.data       = data;
		this.database   = Database.getInstance(context);

	}

	public void updateSettings()
	{
		fontSize    = database.getFontSize();
		theme       = Helper.YeloTheme.getTheme(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView                 = inflater.inflate(R.layout.settingrow, parent, false);
		TextView settingName    = (TextView)rowView.findViewById(R.id.textViewname);
		TextView settingDesc    = (TextView)rowView.findViewById(R.id.textViewdetail);
		
		// Descriptions use the stored size and titles 4 above it, so 14 gives 14 and 18 dip.
		settingDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		settingName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 4);
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
		{
			settingName.setTextColor(context.getResources().getColor(R.color.textColorNight_H1));
			settingDesc.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
		}
		else
		{
			settingName.setTextColor(context.getResources().getColor(R.color.textColorDay_H1));
			settingDesc.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
		}
		
		settingName.setText(data[position].getSettingTitle());
		settingDesc.setText(data[position].getSettingDesc());
		
		// row 4 shows the current font size by name
		if(position == 4)
		{
			// A font size matching none of the five constants leaves the model's own description
			// in place.
			if(fontSize == Yelo.FontSize.EXTRA_SMALL)
			{
				settingDesc.setText("Extra Small");
			}
			else if(fontSize == Yelo.FontSize.SMALL)
			{
				settingDesc.setText("Small");
			}
			else if(fontSize == Yelo.FontSize.MEDIUM)
			{
				settingDesc.setText("Medium");
			}
			else if(fontSize == Yelo.FontSize.LARGE)
			{
				settingDesc.setText("Large");
			}
			else if(fontSize == Yelo.FontSize.EXTRA_LARGE)
			{
				settingDesc.setText("Extra Large");
			}
		}
		
		// rows 6 to 10 are on/off toggles
		if(position > 5 && position < 11)
		{			
			// These are fixed indices into the data array, so reordering the SettingsModel array
			// changes which settings get a toggle. Positions 5 and 11 get none; 6 through 10 do.
			FontelloTextView toggle = (FontelloTextView)rowView.findViewById(R.id.toggle);
			RelativeLayout toggleLayout = (RelativeLayout)rowView.findViewById(R.id.toggleLayout);
			TextView ON = (TextView)rowView.findViewById(R.id.textON);
			TextView OFF  = (TextView)rowView.findViewById(R.id.textOFF);
			toggleLayout.setVisibility(View.VISIBLE);
			// OFF shows off; any other value shows on in the theme colour.
			if(data[position].getCheck() == Yelo.SwitchToggle.OFF)
			{
				// The off state colours both glyph and label in the mode's secondary text colour;
				// the on state uses the theme's first colour instead.
				OFF.setVisibility(View.VISIBLE);
				ON.setVisibility(View.INVISIBLE);
				if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
				{
					toggle.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
					OFF.setTextColor(context.getResources().getColor(R.color.textColorNight_H2));
				}
				else
				{
					OFF.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
					toggle.setTextColor(context.getResources().getColor(R.color.textColorDay_H2));
				}
				toggle.setText(context.getResources().getString(R.string.icon_toggle_off));
			}
			else 
			{
				OFF.setVisibility(View.INVISIBLE);
				ON.setVisibility(View.VISIBLE);
				ON.setTextColor(theme.getColor1());	

				toggle.setTextColor(theme.getColor1());
				toggle.setText(context.getResources().getString(R.string.icon_toggle_on));
			}
		}
		
		return rowView;
	}
}
