/*
 * Holds one process-wide flag. It is volatile, so a change made on one thread is seen by readers
 * on any other.
 */
package com.tornelio.milindgaba;

import android.content.Context;

/**
 * Switch for anonymous usage tracking. AndromoApplication.configureTracking sets it and the About
 * screen shows its notice while it is on.
 */
public class Tracking {
	private static volatile boolean enabled;

	public static void enable() {
		enabled = true;
	}

	public static void disable(Context context) {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
