/*
 * Stand-in, not the real thing: a plain View in place of Google Mobile Ads' AdView, compiled with
 * the app so SettingsAdapter, which declares one, builds without the Play services library. It
 * shows and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}
}
