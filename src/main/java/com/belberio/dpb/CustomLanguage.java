/*
 * Reads the stored language, falls back to the device's and stores it, publishes it in
 * MainMenu.csettings_language, and switches the screen's resource locale to it.
 */
package com.belberio.dpb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language stored under csettings_language to a screen's resources. Called first in
 * every onCreate, before any layout is inflated.
 */
public class CustomLanguage {

	public static void updateLanguage(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("csettings_language", Context.MODE_PRIVATE);
		String language = mPref.getString("csettings_language", "");
		// Nothing chosen yet: the device's language is taken and kept.
		if (language.length() < 2) {
			// Fewer than two letters, an empty value included, counts as not chosen.
			language = Locale.getDefault().getLanguage();
			mPref.edit().putString("csettings_language", language).commit();
		}
		MainMenu.csettings_language = language;

		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		// Only the first two letters count, lower-cased: a stored "pt_BR" becomes the locale "pt".
		config.locale = new Locale(language.substring(0, 2).toLowerCase());
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
