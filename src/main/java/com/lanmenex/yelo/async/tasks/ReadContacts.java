package com.lanmenex.yelo.async.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lanmenex.yelo.Home;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;

/**
 * First run, behind the splash screen: imports the phone's contacts into the app database, stores
 * the built-in themes and marks the app used, then opens Home in place of the splash screen.
 */
public class ReadContacts extends AsyncTask<Void, Void, Void> {

	/**
	 * The themes Settings treats as built-in: its theme grid keeps the first 21 from deletion and
	 * names the first custom theme "Theme 22".
	 */
	private static final int BUILT_IN_THEMES = 21;

	private Activity activity;

	public ReadContacts(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The first getInstance imports the phone's contacts into the app's contact table.
		ContactHash.getInstance(activity);

		Database database = Database.getInstance(activity);
		Resources res = activity.getResources();
		// Stored in order, so "Theme n" gets THEME_ID n and the default selection 1 is Theme 1.
		for (int i = 0; i < BUILT_IN_THEMES; i++) {
			database.insertTheme(res.getColor(Yelo.Themes.themeColors[i][0]),
					res.getColor(Yelo.Themes.themeColors[i][1]),
					res.getColor(Yelo.Themes.themeColors[i][2]),
					res.getColor(Yelo.Themes.themeColors[i][3]),
					"Theme " + (i + 1));
		}

		database.setAppUsed();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Intent home = new Intent(activity, Home.class);
		activity.startActivity(home);
		activity.finish();
	}
}
