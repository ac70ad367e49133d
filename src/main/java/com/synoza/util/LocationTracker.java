/*
 * Location source contract: start, optionally with a listener that gets the old and new locations
 * with timestamps, stop, and read a current or possibly stale fix.
 */
package com.synoza.util;

import android.location.Location;

public interface LocationTracker {
	void start(LocationUpdateListener lUpdateListener);
	void start();
	void stop();
	public boolean hasLocation();
	public boolean hasPossiblyStaleLocation();
	public Location getLocation();
	public Location getPossiblyStaleLocation();


	public interface LocationUpdateListener {
		void onUpdate(Location oldLoc, long oldTS, Location newLoc, long newTS);
	}
}
