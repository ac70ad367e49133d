package com.synoza.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.util.HashMap;
import java.util.Locale;

/**
 * The process's uncaught-exception handler. It reports crashes and the errors given to sendError to the
 * app's server (action=crashlog), then hands the crash on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String LOG_TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private AppdialogApplication app;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		app = (AppdialogApplication) context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(LOG_TAG, "Uncaught exception in " + thread.getName(), ex);
		try {
			send("Crash:\n" + Log.getStackTraceString(ex)).join(5000);
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "Crash report interrupted");
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/** Sends the log on its own thread; returns at once. */
	public void sendError(String log) {
		send(log);
	}

	private Thread send(final String log) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				ServerXMLInfo info = app.getServerXMLInfo();
				// Without the server info the app does not know its server yet.
				if (info == null) {
					Log.w(LOG_TAG, "No server known, error not sent: " + log);
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(Config.PARAM_ACTION, Config.PARAM_ACTION_CRASHLOG);
				params.put(Config.PARAM_APP, info.getAppId());
				params.put(Config.PARAM_UUID, info.getUuid());
				params.put(Config.PARAM_APP_VERSION, Config.APP_VERSION);
				params.put(Config.PARAM_OS_VERSION, Config.VALUE_OS_VERSION);
				params.put(Config.PARAM_OS_LANG, Locale.getDefault().getLanguage());
				params.put(Config.PARAM_MANUFACTURER_MODEL, Build.MANUFACTURER + " " + Build.MODEL);
				params.put(Config.PARAM_LOG, log);
				try {
					new JSONParser().makeHttpRequest(app.getServerRequestUrl(), "POST", params);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Could not send error: " + e.getLocalizedMessage());
				}
			}
		}, "crashlog");
		thread.start();
		return thread;
	}
}
