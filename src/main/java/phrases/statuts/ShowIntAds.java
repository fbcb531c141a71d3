/*
 * Static helpers for interstitial ads. A launch counter decides when an ad is due, a setup step
 * configures and loads an InterstitialAd, and a display step allows at most one show per ten
 * minutes. show_ads keeps its counters in the private "intads" preferences file, while
 * displayInterstitial stores its last-shown time in the default shared preferences.
 */
package phrases.statuts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/* class for iads */
public class ShowIntAds {

	/**
	 * With 5 launches and 0 days, a stored count of 4 becomes 5 on the next call. The time check
	 * always passes because the delay is zero, so the count is saved as 0 and true is returned.
	 */
	private final static int LAUNCHES_UNTIL_PROMPT = 5;
	private final static int DAYS_UNTIL_PROMPT = 0;

	public static boolean show_ads(Context mContext, int typeAds) {
		
		SharedPreferences prefs = mContext.getSharedPreferences("intads", Context.MODE_PRIVATE);		
	    SharedPreferences.Editor editor = prefs.edit();
	    long launch_count = prefs.getLong("intads_launch_count", 0);
	    launch_count = launch_count + 1;
	    // first launch time
	    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		boolean res = false;
	    // The first-launch time is saved only on the very first call and is later compared against
	    // the day delay.
	    if (date_firstLaunch == 0) {
	        date_firstLaunch = System.currentTimeMillis();
	        editor.putLong("date_firstlaunch", date_firstLaunch);
	    }	    
	    if ( launch_count >= LAUNCHES_UNTIL_PROMPT) {
	        if (System.currentTimeMillis() >= date_firstLaunch + 
	        			(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
	        	launch_count = 0;
	        	res = true;
	        }
	    }
	    editor.putLong("intads_launch_count", launch_count);
	    editor.commit();
		return res;
	}
	// Create iads
	public static void create_iads(final Context mContext,
								   final InterstitialAd interstitial) {

		// Sets the unit id and an empty close listener, then starts loading the first ad.
		interstitial.setAdUnitId(mContext.getString(R.string.admob_publisher_id_inter));

		interstitial.setAdListener(new AdListener() {
			public void onAdClosed() {
			}
		});
		
		requestNewInterstitial(interstitial);
	}

	private static void requestNewInterstitial(InterstitialAd interstitial) {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}
	
	public static void displayInterstitial(final Context mContext, InterstitialAd interstitial) {
		 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		long inter_ads_time = (prefs.getLong("inter_ads_time", 0));
		long currentTime = System.currentTimeMillis();
		// Seconds since the last show; with no stored time the value is huge, so the first loaded
		// ad shows. An ad shown 599 seconds ago blocks this one, while 600 allows it and stores
		// the new time.
		long expireTime_iads = ((currentTime - inter_ads_time)/1000);
		
		// if it is shown in the last 10 minutes don't show ads
		if (interstitial.isLoaded() && expireTime_iads >= 600) {
			interstitial.show();
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putLong("inter_ads_time", currentTime);
			prefEditor.commit();
	    }
	} 
}
