/*
 * Picks the most recent last known fix across the enabled providers, once, in the constructor.
 * canGetLocation tells whether a fix was found, and only then may the getters be read.
 * showSettingsAlert opens the system location settings from a dialog.
 */
package com.synoza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.synoza.appdialog.R;

/**
 * The newest last known location of the enabled location providers, taken when it is created.
 */
public class GPSTracker {

	private final Context context;
	private Location location;

	public GPSTracker(Context context) {
		this.context = context;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				// Keeps the newer fix by timestamp; e.g. a provider fix at time 1000 followed by
				// one at 2000 leaves the second.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			// Without permission the loop stops here, and any fix taken from an earlier provider
			// stays.
			Log.w("GPSTracker", "No location permission");
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Call only after canGetLocation returned true; location is null otherwise and this throws.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** Offers the system's location settings. */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context, R.style.myAlertDialogStyle)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.location_permission_rationale)
				.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel_btn, null)
				.show();
	}
}
