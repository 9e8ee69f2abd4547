/*
 * Lets the user pick a country from the list Helper.getCountries builds and hands the choice back
 * to the calling activity as a result. A tap returns RESULT_OK with the entry's code, name and
 * local name in the extras COUNTRY_CODE, COUNTRY_NAME and COUNTRY_LOCAL. The Up button returns
 * RESULT_CANCELED. onCreate must load the theme before the views, because the action bar and the
 * background are coloured from it.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmenex.yelo.adapters.CountriesAdapter;
import com.lanmenex.yelo.model.CountryCode;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

import java.util.ArrayList;

public class CountriesActivity extends Activity {

	private ListView list;
	private Database database;
	private Helper.YeloTheme theme;
	private ArrayList<CountryCode> countries;
	private int fontSize;
	private RelativeLayout parentLayout;
	private ActionBar actionBar;

	private void initiallizeVariables() {
		database = Database.getInstance(this);
		theme = Helper.YeloTheme.getTheme(this);
		fontSize = database.getFontSize();
	}

	@SuppressLint("NewApi")
	private void initiallizeViews() {
		parentLayout = (RelativeLayout) findViewById(R.id.parent);
		list = (ListView) findViewById(R.id.countryList);
		actionBar = getActionBar();

		ColorDrawable colorDrawable = new ColorDrawable(theme.getColor1());

		actionBar.setBackgroundDrawable(colorDrawable);

		// Only API 19 and above get the custom back arrow; older versions keep the platform's
		// default Up indicator.
		if (Build.VERSION.SDK_INT > 18)
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void styleActivity() {
		// Any mode other than DAY_MODE gets the night background.
		if (theme.getThemeMode() == Yelo.ThemeMode.DAY_MODE) {

			parentLayout.setBackgroundResource(R.color.rowNormalDay);

		} else
			parentLayout.setBackgroundResource(R.color.rowNormalNight);
		
			
	

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countries);
		initiallizeVariables();
		initiallizeViews();
		styleActivity();

		// Kept in a field so the click listener can read the entry at the tapped position; the
		// adapter shows this same list, so the positions match.
		countries = Helper.getCountries(this);
		CountriesAdapter adapter = new CountriesAdapter(this,
				R.layout.countries_row, countries);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent data = new Intent();
				data.putExtra("COUNTRY_CODE", countries.get(position).Code);
				data.putExtra("COUNTRY_NAME", countries.get(position).Name);
				data.putExtra("COUNTRY_LOCAL",countries.get(position).LocalName);
				setResult(RESULT_OK, data);
				finish();
				
			}

		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED, null);
			finish();//finishing activity
			// Runs after finish so that the closing transition uses these animations instead of
			// the default ones.
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
