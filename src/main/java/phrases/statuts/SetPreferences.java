/*
 * Hosts one of three preference screens, chosen from the data URI of the launching intent, and
 * reacts to changed preferences. onCreate stores the chosen XML resource and a flag in static
 * fields. It then either adds the resource directly on old platforms or hands it to the nested PF
 * fragment, which reads the same statics. Both paths hook an about dialog and a multi-select
 * listener on the main screen (flag 0) and a ringtone summary on the notification screen (flag 2).
 * While the activity lives, it listens for shared-preference changes and acts on the changed key:
 * it starts, stops or restarts the status service, resets list positions, records auto-backup
 * times or checks connectivity.
 */
package phrases.statuts;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;

import phrases.statuts.newpopupmenu.MultiSelectListPreference;
import phrases.statuts.service.Preferences;
import phrases.statuts.service.StatusBroadcastReceiver;

public class SetPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 *  Preference keys used throughout the project to store and retrieve the service
	 *  and notification settings
	 */
	
	public static final String UPDATE_TIME = "updateTime";
	/**
	 * Preference keys; onSharedPreferenceChanged compares against ACTIVATE_SERVICE and
	 * UPDATE_TIME.
	 */
	public static final String ACTIVATE_SERVICE = "activateService";
	public static final String SOUND_NOTIFICATION = "notificationWithSound";
	public static final String VIBRATION_NOTIFICATION = "notificationWithVibration";
	public static final String HIDE_NOTIFICATION = "hideNotificationAfterConfirmation";	
	public static final String DAYS_BEFORE_REMINDER = "daysBeforeReminder";
	
	/**
	 * Assigned in onCreate and later used by setLocale and the "lang" branch of the change
	 * listener.
	 */
	static SharedPreferences prefs;
	static PendingIntent intent;

	
	/**
	 * xml_prefs and flag are static so the static nested PF fragment can read them; they keep the
	 * last screen's values until the next onCreate overwrites them.
	 */
	private static int xml_prefs = R.xml.mainpref;
	static int flag = 0;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);       
		setContentView(R.layout.prefwindow);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		// The URI is compared as a whole string: activity1 selects mainpref with flag 0, activity2
		// backup_pref with flag 1, activity3 notify_pref with flag 2; any other URI leaves the
		// previous static values in place.
		if(getIntent().getData().toString().equals("preferences://activity1"))	{		
			xml_prefs = R.xml.mainpref;
			flag = 0;
			}
		if(getIntent().getData().toString().equals("preferences://activity2"))	{
			xml_prefs = R.xml.backup_pref;
			flag = 1;
		}
		if(getIntent().getData().toString().equals("preferences://activity3"))	{
			xml_prefs = R.xml.notify_pref;
			flag = 2;
		}
		
		  // getFragmentManager exists only since Honeycomb; if it is missing,
		  // fall back to the old preference API.
		
		try   
	    {
	      // getMethod throws NoSuchMethodException when the method does not exist, which is what
	      // routes execution to the pre-fragment path.
	      getClass().getMethod("getFragmentManager"); // Api >= 11
	      AddResourceApi11AndGreater();
	    }
	    catch (NoSuchMethodException e) {AddResourceApiLessThan11();} // Api < 11
        
		// Set up a listener whenever a key changes            
  	    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so changes made after this screen is gone no longer
		// reach it.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	protected void AddResourceApiLessThan11() {

		addPreferencesFromResource(xml_prefs);
		setContentView(R.layout.prefwindow);
		
		// Only the main screen (flag 0) gets the about and network hooks; the backup screen (flag
		// 1) gets none.
		if (flag == 0) {		
			Preference about_app = findPreference("about_app");
			about_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
		
		    public boolean onPreferenceClick(Preference preference) {
		    	AboutDialog about = new AboutDialog(SetPreferences.this);
            	String about2 = getString(R.string.about1);
    			about.setTitle(about2);
    			about.show(); 
		        return true;
		    }
		});

		MultiSelectListPreference netsSelect = (MultiSelectListPreference)findPreference("nets_checked");                
		// instanceof is false for null, so a screen without this key skips the listener setup.
		if (netsSelect instanceof MultiSelectListPreference) setMultiSelect(SetPreferences.this, netsSelect);            
		}
		
		if (flag == 2) {		
			RingtonePreference ringtone = (RingtonePreference)findPreference("ringtone");                
			if (ringtone instanceof RingtonePreference) setRingtone(SetPreferences.this, ringtone);	
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void AddResourceApi11AndGreater() {
	// Replaces the whole content area with a new PF. PF reads xml_prefs and flag, so onCreate must
	// assign them before this runs.
	getFragmentManager()
	  .beginTransaction()
	  .replace(android.R.id.content, new PF())
	  .commit();
	} 

	/**
	 * 
	 * @param sharedPreferences :- which has the key value pair which has been changed
	 * @param key :- is the value of the key whose value has been changed     
	 */
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// With no stored value the service counts as active (default true), so it is started.
		if (key.equals(ACTIVATE_SERVICE)) {
			// Select value of activateservice from shared preferences			
			boolean activateService = sharedPreferences.getBoolean(
					ACTIVATE_SERVICE, true);
			
			/*
			 *  If the service is set to true then start the service else
			 *  stop it
			 */
			
			if (activateService)
				StatusBroadcastReceiver.start(getApplicationContext());
			else
				StatusBroadcastReceiver.stop(getApplicationContext());
			}
		
		else 
			/*
			 *  If the value of updateTime is changed and the service is active then restart
			 *  the service with the new time
			 */
			if(key.equals(UPDATE_TIME)) {
				
				// This local shadows the static prefs; the service is restarted with the new
				// interval only when it is already active.
				Preferences prefs = Preferences.getInstance(getApplicationContext());
				if(prefs.getActivateService())
					StatusBroadcastReceiver.restart(getApplicationContext());			
			}
			else
				if (key.equals("lang")) {
					// Rewrites "lang" with its stored value (default "en") and zeroes mId and pos.
					// commit() writes synchronously, so the values are persisted before the
					// process is killed below.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("lang", prefs.getString("lang","en"));
					editor.putInt("mId", 0);
					editor.putInt("pos", 0);
					editor.commit();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} else
					if (key.equals("sortst")) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor prefEditor = prefs.edit();
						// The keys written here match no branch of this listener, so the change
						// callbacks they trigger do nothing.
						prefEditor.putInt("mId", 0);
				    	prefEditor.putInt("pos", 0);
						prefEditor.commit();
					} else
					if (key.equals("backup_db_sd_auto")) {
						// actual time
						long currentTime = System.currentTimeMillis();
						// Stores the current time in milliseconds whenever the SD auto-backup
						// switch changes, whether it was turned on or off.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor prefEditor = prefs.edit();
						prefEditor.putLong("time_sd_auto", currentTime);
						prefEditor.commit();
					} else
						if (key.equals("backup_db_drive_auto")) {
							// actual time
							long currentTime = System.currentTimeMillis();
							// Same timestamp handling as the SD branch, but under time_drive_auto
							// for the Drive switch.
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor prefEditor = prefs.edit();
							prefEditor.putLong("time_drive_auto", currentTime);
							prefEditor.commit();
						} else
							if (key.equals("update_db")) {
								// When online the screen just closes; offline, a centred toast
								// with send_noinet appears and the screen stays.
								if (isOnline()) finish();
								else {
									String t = getString(R.string.send_noinet);									
									Toast toast = Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							}
		}

	@SuppressWarnings("deprecation")
	public void setLocale(String lang) {
	    // Relies on the static prefs set in onCreate. It switches the resources' locale, persists
	    // "lang", then starts a fresh SetPreferences and finishes this one so the screen is
	    // rebuilt.
	    SharedPreferences.Editor editor = SetPreferences.prefs.edit();
		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		editor.putString("lang", lang);
		editor.commit();
	    Intent refresh = new Intent(this, SetPreferences.class);
	    startActivity(refresh);
	    finish();
	}

	
	/**
	 * The listener only logs and returns true, so every change is accepted and saved.
	 */
	public static void setMultiSelect(final Context c, final MultiSelectListPreference multiSelect) {

        Log.i("***","MultiSelectListPreference " + multiSelect.getKey());                
        multiSelect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	
                Log.i("***","Changed " + newValue.toString());
              
                // newValue is treated as a CharSequence array, and the only extra effect of
                // finding the literal "[]" among its entries is a second log line.
                if (Arrays.asList((CharSequence[]) newValue).contains("[]")) {
	                Log.i("***","Changed " + newValue.toString());
                }
                return true;
           }
        });
}	

	/**
	 * On change, the summary shows the chosen ringtone's title, or the choose_ringtone text when
	 * no ringtone resolves, for example for a silent choice. Returning true lets the new value be
	 * saved.
	 */
	public static void setRingtone(final Context c, final RingtonePreference ringtone) {

        Log.i("***","RingtonePreference " + ringtone.getKey());                
        final RingtonePreference ringPref = ringtone;
        ringPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.i("***","Changed " + newValue.toString());
                final Ringtone ringtone = RingtoneManager.getRingtone(c, Uri.parse((String) newValue));
                if ( ringtone == null ) {
                        //means user has chosen to have a silent ringtone or Uri is invalid
                        ringPref.setSummary(c.getResources().getString(R.string.choose_ringtone));
                } else { 
                    ringPref.setSummary(ringtone.getTitle(c));
                }
                return true;
           }
        });

        // The fallback is the choose_ringtone text itself, parsed as a URI; when it or the stored
        // value resolves to no ringtone, the summary is left unchanged.
        String ringtonePath = ringtone.getSharedPreferences().getString(
        		ringtone.getKey(),  
                c.getResources().getString(R.string.choose_ringtone));
       
        Uri uri = Uri.parse(ringtonePath);                        
        Ringtone rtone = RingtoneManager.getRingtone(c, uri);

        
        if (rtone == null) {
            Log.d("Debug","ringtone is null");
        } else {
            ringPref.setSummary(rtone.getTitle(c));                
        } 
	}
	
	/**
	 * Same connectivity test as the one in SendStatus: false when there is no active network.
	 */
	public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }
	
	/**
	 * Fragment used on API 11 and above; it mirrors AddResourceApiLessThan11 but passes
	 * getActivity() as the context.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)   
	public static class PF extends PreferenceFragment {

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads whichever resource the host activity's onCreate stored in the static field before
		// committing this fragment.
		addPreferencesFromResource(xml_prefs);
		
	if (flag == 0) {
		Preference about_app = findPreference("about_app");
		about_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	AboutDialog about = new AboutDialog(getActivity());
            	String about2 = getString(R.string.about1);
    			about.setTitle(about2);
    			about.show(); 
		        return true;
		    }
		});

		MultiSelectListPreference netsSelect = (MultiSelectListPreference)findPreference("nets_checked");                
		if (netsSelect instanceof MultiSelectListPreference) setMultiSelect(getActivity(), netsSelect);		
	  }

	  if (flag == 2) {
		RingtonePreference ringtone = (RingtonePreference)findPreference("ringtone");                
		if (ringtone instanceof RingtonePreference) setRingtone(getActivity(), ringtone);
	  }	  
	} 
  }
}
