package com.lanmenex.yelo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of the static typefaces of android.graphics.Typeface (DEFAULT, MONOSPACE, SERIF,
 * SANS_SERIF) with a font from the assets, so every view using that face draws in it.
 */
public class FontsOverride {

	private static final String TAG = "FontsOverride";

	/**
	 * For example setDefaultFont(context, "MONOSPACE", "calibril.ttf"). The field is set by
	 * reflection; when the font or the field can't be had, the failure is logged and the system
	 * face stays.
	 */
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		try {
			Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, regular);
		} catch (Exception e) {
			Log.e(TAG, "Could not set " + staticTypefaceFieldName + " to " + fontAssetName, e);
		}
	}
}
