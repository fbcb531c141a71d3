/*
 * Application that runs before any screen. onCreate applies the saved "lang" setting to both the
 * default locale and the app resources. getTracker creates one analytics tracker per TrackerName
 * on first use and keeps it for the life of the process.
 */
package phrases.statuts;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

/**
 * The application: keeps the analytics trackers and, at start, applies the language chosen in the
 * settings ("lang"; SetPreferences saves it and ends the process).
 */
public class MyStatuses extends Application {

	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", null);
		// With no saved language the device locale stays in force.
		if (lang != null) {
			setLocale(lang);
		}
	}

	@SuppressWarnings("deprecation")
	private void setLocale(String lang) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Both Locale.setDefault and the resource configuration are set, so loaded strings and
		// Locale.getDefault agree. AppStUpdate relies on the latter for the language it sends to
		// the server.
		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * Synchronized so two callers cannot both create a tracker for the same name; every later call
	 * returns the stored one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
