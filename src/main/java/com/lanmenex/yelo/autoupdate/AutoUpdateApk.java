package com.lanmenex.yelo.autoupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Observable;

/**
 * Asks the update server whether a newer version of this app exists and fetches it. Observers get
 * "autoupdate_have_update" when the server's version is newer than the installed one, then
 * "autoupdate_got_update" once its apk is stored in the app's files as
 * {@code <package>.apk}. The same or an older version notifies nothing.
 * <p>
 * The server is the setting {@link #PREF_SERVER} in the preferences {@link #PREFS_NAME}, e.g.
 * "http://host:port"; with none set there is nothing to ask. It answers
 * {@code GET {server}/version?package=P&versionCode=N} with its newest versionCode as text and
 * {@code GET {server}/apk?package=P} with that version's apk.
 * <p>
 * The check starts when the object is made and runs off the main thread; observers are told on
 * the main thread, so one added right after construction hears both answers.
 */
public class AutoUpdateApk extends Observable {

	public static final String PREFS_NAME = "autoupdate";
	public static final String PREF_SERVER = "server";

	public static final String HAVE_UPDATE = "autoupdate_have_update";
	public static final String GOT_UPDATE = "autoupdate_got_update";

	private static final String TAG = "AutoUpdateApk";

	private Context context;

	public AutoUpdateApk(Context context) {
		this.context = context;
		new CheckUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void notifyUpdate(String what) {
		setChanged();
		notifyObservers(what);
	}

	/**
	 * Publishes HAVE_UPDATE as progress and returns GOT_UPDATE once the apk is stored; returns
	 * null when there is no server, no newer version, or the server can't be reached.
	 */
	private class CheckUpdateTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {
			String server = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_SERVER, null);
			if (server == null || server.length() == 0)
				return null;

			String packageName = context.getPackageName();
			try {
				int installed = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
				String query = "?package=" + URLEncoder.encode(packageName, "UTF-8");

				HttpURLConnection versionConnection = (HttpURLConnection) new URL(server + "/version" + query + "&versionCode=" + installed).openConnection();
				int newest;
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(versionConnection.getInputStream(), "UTF-8"));
					newest = Integer.parseInt(reader.readLine().trim());
					reader.close();
				} finally {
					versionConnection.disconnect();
				}
				Log.v(TAG, "installed " + installed + ", newest " + newest);
				if (newest <= installed)
					return null;

				publishProgress(HAVE_UPDATE);

				HttpURLConnection apkConnection = (HttpURLConnection) new URL(server + "/apk" + query).openConnection();
				File apk = new File(context.getFilesDir(), packageName + ".apk");
				try {
					InputStream in = apkConnection.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					in.close();
				} finally {
					apkConnection.disconnect();
				}
				Log.v(TAG, "stored " + apk.getAbsolutePath());
				return GOT_UPDATE;

			} catch (IOException e) {
				Log.e(TAG, "update check failed: " + e);
			} catch (NumberFormatException e) {
				Log.e(TAG, "update check failed: " + e);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "update check failed: " + e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			notifyUpdate(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				notifyUpdate(result);
		}
	}
}
