/*
 * Stand-in for the AppBrain SDK's AppBrain: the ad service is not rebuilt here; initialising
 * does nothing.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain {
	public static void initApp(Context context) {
	}
}
