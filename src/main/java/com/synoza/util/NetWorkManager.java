/*
 * Two checks over AppdialogApplication.getNetworkState: any state but offline counts as available,
 * and only the Wi-Fi state counts as Wi-Fi.
 */
package com.synoza.util;

import android.content.Context;

import com.synoza.appdialog.AppdialogApplication;

/**
 * Network state from the ConnectivityManager, as AppdialogApplication.getNetworkState reads it.
 */
public class NetWorkManager {

	public static boolean isNetworkAvailable(Context context) {
		return AppdialogApplication.getNetworkState(context) != AppdialogApplication.NETWORKSTATE_OFFLINE;
	}

	public static boolean isWifiConnected(Context context) {
		return AppdialogApplication.getNetworkState(context) == AppdialogApplication.NETWORKSTATE_WIFI;
	}
}
