package com.synoza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Tells a fast line (Wi-Fi, Ethernet, or a mobile line of 3G speed or more) from a slow one.
 */
public class Connectivity {

	/** The lowest 3G (UMTS) downstream rate; EDGE, GPRS and 1xRTT stay below it. */
	private static final int FAST_KBPS = 384;

	public static boolean isConnectedFast(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
				|| nc.getLinkDownstreamBandwidthKbps() >= FAST_KBPS);
	}
}
