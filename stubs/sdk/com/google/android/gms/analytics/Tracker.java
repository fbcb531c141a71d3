/*
 * Stand-in for Google Analytics' Tracker: analytics are not rebuilt here; its calls record
 * nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}
}
