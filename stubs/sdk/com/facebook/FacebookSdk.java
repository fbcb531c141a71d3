/*
 * Stand-in for the Facebook SDK's FacebookSdk: Facebook sign-in is not rebuilt here. Initialising
 * reads back the token a stand-in login kept in this app's preferences, as the SDK does on start.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	public static void sdkInitialize(Context context) {
		AccessToken.load(context.getApplicationContext());
	}
}
