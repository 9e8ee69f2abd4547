package com.lanmenex.yelo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags of the app's session kept in SharedPreferences. For now one flag: whether the phone's
 * contacts have been copied into the app's contact table (ContactHash sets it after its first
 * import).
 */
public class SessionManager {

	private static final String PREF_NAME = "YeloSession";
	private static final String KEY_CONTACTS_SAVED = "contacts_saved";

	private static SessionManager session = null;
	private SharedPreferences pref;

	private SessionManager() {
	}

	/**
	 * Returns the one instance; the preferences are taken again from the context of every call.
	 */
	public static SessionManager getInstance(Context context) {
		if (session == null)
			session = new SessionManager();

		session.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return session;
	}

	public boolean isContactsSaved() {
		return pref.getBoolean(KEY_CONTACTS_SAVED, false);
	}

	public void setContactsSaved() {
		pref.edit().putBoolean(KEY_CONTACTS_SAVED, true).commit();
	}
}
