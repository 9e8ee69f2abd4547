package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

public class YeloThreadsActivity extends Activity {

	private ActionBar actionBar;
	private Database database;
	private Helper.YeloTheme theme;
	private int fontSize;
	private LinearLayout parentLayout;

	/**
	 * <p>
	 * This method initialize all the variables of the activity
	 * </p>
	 * 
	 */

	private void initiallizeVariables() {
		// This must run before initiallizeViews and styleActivity, because both read theme.
		database = Database.getInstance(this);
		theme = Helper.YeloTheme.getTheme(this);
		fontSize = database.getFontSize();
	}

	/**
	 * <p>
	 * This method initialize all the views of the activity
	 * </p>
	 * 
	 */

	@SuppressLint("NewApi")
	private void initiallizeViews() {
		parentLayout = (LinearLayout) findViewById(R.id.parent);

		actionBar = getActionBar();

		ColorDrawable colorDrawable = new ColorDrawable(theme.getColor1());
		actionBar.setBackgroundDrawable(colorDrawable);

		// The custom up arrow is applied only above API 18. On 18 and below the platform indicator
		// stays.
		if (Build.VERSION.SDK_INT > 18)
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);

		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * <p>
	 * This method stylize the UI of the activity
	 * </p>
	 * 
	 */

	private void styleActivity() {
		// Any mode other than DAY_MODE gets the night background.
		if (theme.getThemeMode() == Yelo.ThemeMode.DAY_MODE) {
			parentLayout.setBackgroundResource(R.color.rowNormalDay);
		} else {
			parentLayout.setBackgroundResource(R.color.rowNormalNight);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yelo_threads);

		initiallizeVariables();

		initiallizeViews();

		styleActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// The exit animation is set right after finish so it replaces the default close
			// transition.
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
			break;
		}
		// The home item still falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.yelo_threads, menu);
		return true;
	}

}
