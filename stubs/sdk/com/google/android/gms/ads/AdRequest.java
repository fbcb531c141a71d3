/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: ads are not rebuilt here; a request carries
 * nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
	/** The code a listener gets when no ad is served, which is always the case here. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
