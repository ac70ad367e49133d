package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {

	/**
	 * Seeded from the clock (seconds), so ids stay fresh across process restarts and far above the fixed
	 * ids the app uses (1..50, 1001+, 1234, 9001).
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000000));

	public static int getID() {
		return lastId.incrementAndGet();
	}
}
