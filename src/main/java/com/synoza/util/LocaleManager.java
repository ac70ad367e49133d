package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.synoza.appdialog.R;

import java.util.Locale;

public class LocaleManager {
	private static final String LOG_TAG = "LocaleManager";


	/**
	 * Adjust Resource by current language
	 * @param mContext
	 * @return context
	 */
	public static Context setLocale(Context mContext) {		
		// The saved language takes priority; when nothing is saved, the device's default language
		// is used.
		SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
		String lang = sharedPreferences.getString(Config.PREFTAG_LANG, Locale.getDefault().getLanguage());
		return updateResources(mContext, lang);
	}

	/**
	 * Save current language
	 * @param mContext
	 * @param language
	 */
	public static void saveLang(Context mContext, String language) {
		SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(Config.PREFTAG_LANG, language);
		editor.apply();

	}

	/**
	 * Adjust Resource by parameter language
	 * @param context
	 * @param language
	 * @return context
	 */
	public static Context updateResources(Context context, String language) {

		Locale locale = new Locale(language);
		// Changes the JVM-wide default Locale, which affects formatting everywhere in the process,
		// not only this context.
		Locale.setDefault(locale);

		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());

		config.setLocale(locale);
		// Returns a new context; callers have to use it, because the passed-in context stays
		// unchanged.
		return context.createConfigurationContext(config);
	}


	/**
	 * Returns a localized string for the requested Resource ID
	 *
	 * @param mContext
	 * @param resource
	 * @return localized string, or a fallback text if it can't be resolved
	 */
	public static String getResourceString(Context mContext, int resource) {
		try {
			// Applies the saved language, then builds a context from that configuration to look up
			// the string.
			Configuration conf = LocaleManager.setLocale(mContext).getResources().getConfiguration();
			Context localizedContext  = mContext.createConfigurationContext(conf);

			return localizedContext.getText(resource).toString();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not get localized message "+resource);
			try {
				// When the resource cannot be resolved, a fixed string resource is returned
				// instead, and "***" if that fails too.
				return mContext.getResources().getString(R.string.js_title_message);
			} catch (Exception e2) {
				return "***";
			}
		}
	}	
}
