/*
 * Stand-in for the AppBrain SDK's InterstitialBuilder: ads are not rebuilt here. maybeShow shows
 * no interstitial and returns false, so the caller goes on as if none was due.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder {
	public static InterstitialBuilder create() {
		return new InterstitialBuilder();
	}

	public InterstitialBuilder setAdId(AdId adId) {
		return this;
	}

	/**
	 * Ignored here, while AppBrain finishes this activity when its interstitial closes.
	 */
	public InterstitialBuilder setFinishOnExit(Activity activity) {
		return this;
	}

	public boolean maybeShow(Context context) {
		return false;
	}
}
