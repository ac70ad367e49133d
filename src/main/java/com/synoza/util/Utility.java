package com.synoza.util;

import android.util.Log;

import com.synoza.appdialog.BuildConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {

	/** Debug builds count the start date in minutes, so they keep the time of day. */
	private static SimpleDateFormat format() {
		return new SimpleDateFormat(BuildConfig.DEBUG ? Config.DATE_FORMAT_DEBUG : Config.DATE_FORMAT);
	}

	public static String DateToString(Date date) {
		return format().format(date);
	}

	/** The date the text stands for; now when the text cannot be read. */
	public static Date StringToDate(String text) {
		try {
			return format().parse(text);
		} catch (ParseException e) {
			Log.w("Utility", "Unreadable date " + text);
			return new Date();
		}
	}
}
