/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks an ad view or interstitial
 * makes; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
