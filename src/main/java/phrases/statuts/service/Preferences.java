/*
 * Reads the service settings from the app's default shared preferences: whether the service is on
 * (default off) and its daily time.
 */
package phrases.statuts.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.sql.Time;

/**
 * Reads the notification settings (notify_pref) from the default shared preferences.
 * updateTime is stored as "HH:MM".
 */
public class Preferences {

	private static final String DEFAULT_TIME = "09:00";

	private SharedPreferences prefs;

	private Preferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Preferences getInstance(Context context) {
		// Wraps the application context, so no activity is held; each call makes a new object.
		return new Preferences(context.getApplicationContext());
	}

	public boolean getActivateService() {
		return prefs.getBoolean("activateService", false);
	}

	/**
	 * The daily time; a value that is not "HH:MM" gives the default 09:00.
	 */
	public Time getUpdateTime() {
		String value = prefs.getString("updateTime", DEFAULT_TIME);
		try {
			// Appends seconds for Time.valueOf, e.g. "07:30" becomes 07:30:00.
			return Time.valueOf(value.trim() + ":00");
		} catch (IllegalArgumentException e) {
			return Time.valueOf(DEFAULT_TIME + ":00");
		}
	}
}
