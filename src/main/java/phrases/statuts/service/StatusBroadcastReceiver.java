/*
 * Shows a daily reminder notification with a status phrase drawn from a local database, and keeps
 * a one-shot wall-clock alarm armed that delivers the next broadcast back to this receiver. start
 * computes the next occurrence of the configured hour and minute and sets the alarm. onReceive
 * decides whether a reminder is due, calls notifyDayStatus, records the time in the
 * alarm_on_reboot preference, and then calls start again so the chain continues. stop and restart
 * cancel and re-arm the same PendingIntent, which createPendingIntent rebuilds identically on each
 * call.
 */
package phrases.statuts.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;

// Service class for notification pop-up
public class StatusBroadcastReceiver extends BroadcastReceiver {
	

	String status;
	/**
	 * These are static, so all receiver instances share them; notifyDayStatus overwrites all three
	 * from preferences before it reads them.
	 */
	static String Cat_Select;
	
	static int Category=0;
	static String DB_NAME;
	
	static final String KEY_STATUS = "status";
	static final String KEY_SELECT = "selectItem";
	static final String KEY_ACT = "act";
	 // Log
	static final String LOG_TAG = "myLogs";
	
	 // DB constants
	  private static final String DB = "statuses"; // name of DB
	  private static final String TABLE_NAME = "statuses"; // Table name
	  private static final String DB_MY = "mystatuses";	  
	  private static final String TABLE_MY = "mystatuses"; // Favorites table
	  private static final String TABLE_LOG = "statuslog"; // Table log
	  // Parameters of the table of favorites
	  private static final String STATUS_ID = "code";
	  private static final String STATUS_CATEGORY = "category";
	  private static final String STATUS_TEXT = "statustext";
	  private static final String STATUS_TIME = "data";
	  private static final String NET_VK = "vk"; 
	  private static final String NET_OK = "ok";
	  private static final String NET_MM = "mm";
	  private static final String NET_FB = "fb";
	  private static final String NET_TW = "tw";

  @Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Convert value from preferences from string to integer
		int days = Integer.valueOf(settings.getString("daysBeforeReminder", "1"));
		// This is the number of seconds since the last reminder was shown. If the key was never
		// written, the stored 0 makes this the whole epoch time in seconds, so the first check
		// passes unless days is very large.
		long time_on_reboot = settings.getLong("alarm_on_reboot", 0);
		long expireTime_rb = (System.currentTimeMillis() - time_on_reboot) / 1000;
		// A reminder fires when the broadcast came from this receiver's own alarm (the TIMED
		// extra) or when days full days have passed, and only while activateService is on.
		// Example: with days = 2 and the last reminder 50 hours ago, 180000 s is at least 172800
		// s, so a broadcast without the extra also fires.
		long currentTime_wk = System.currentTimeMillis();
		// Spent time reverse
		if ((intent.getBooleanExtra(TIMED, false)
				|| (expireTime_rb >= days * (86400)))
				&& settings.getBoolean("activateService", false)) {
			notifyDayStatus(context);
			// Storing the current time restarts the days-based countdown; commit writes
			// synchronously, before start runs.
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putLong("alarm_on_reboot", currentTime_wk);
			prefEditor.commit();
		}
		// This runs on every broadcast, whether or not a reminder was due, so the next alarm is
		// armed again even when nothing was shown.
		start(context);
	}

	//Describes if that should go wake intent
	private final static String TIMED = "timed";

	 /**
	  * Every call builds an intent for this receiver with request code 0, so start and stop
	  * address the same PendingIntent; FLAG_UPDATE_CURRENT keeps the TIMED extra on it.
	  */
	 private static PendingIntent createPendingIntent(Context context) {
	        Intent intent = new Intent(context, StatusBroadcastReceiver.class);
	        intent.putExtra(StatusBroadcastReceiver.TIMED, true);
	        return PendingIntent.getBroadcast(context,
	                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    }
	 
	  //Start the update at the specified time
	 public static void start(Context context) {
	         AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	         PendingIntent pendingIntent = createPendingIntent(context);
	         // Set the alarm to update current time.
	         Preferences prefsMain = Preferences.getInstance(context);
	         // Only the hour and minute of this stored time are used; the date comes from today.
	         Time updateTime = prefsMain.getUpdateTime();
			//creation of the time when you need a notice
	         Calendar cal= Calendar.getInstance();
	         cal.setTime(updateTime);
			/* 
			 * Capture the calendar field value 
			*/
	         Calendar calnow = Calendar.getInstance();
	         calnow.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
	         calnow.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
	         calnow.set(Calendar.SECOND, calnow.getActualMinimum(Calendar.SECOND));
	         calnow.set(Calendar.MILLISECOND, calnow.getActualMinimum(Calendar.MILLISECOND));
	         // A time that has already passed today moves to tomorrow. Example: at 21:30 with an
	         // update time of 09:15, today's 09:15 is before now, so the alarm is set for 09:15
	         // the next day; with an update time of 22:00 it stays today.
	         if (calnow.before(Calendar.getInstance())) 
	        	calnow.add(Calendar.DATE, 1);  
	         // set fires once; the repeat comes from onReceive calling start again. RTC_WAKEUP
	         // uses wall-clock time and wakes the device.
	         alarmMgr.set(AlarmManager.RTC_WAKEUP, calnow.getTimeInMillis(), pendingIntent);
	 }

	  //Update stop
	    public static void stop(Context context) {
	        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        PendingIntent pendingIntent = createPendingIntent(context);
	        // Both the alarm and the PendingIntent token itself are cancelled.
	        alarmMgr.cancel(pendingIntent);
	        pendingIntent.cancel();
	    }
	    
	    public static void restart(Context context) {
	        stop(context);
	        start(context);
	    }
	  
	// notification realization 
	private void notifyDayStatus(Context context) {
		final NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Resources res = context.getResources();
	    /* Begin code for receive values from the preferences*/
	   SharedPreferences prefsNot = PreferenceManager.getDefaultSharedPreferences(context);
	      // Category selects the source. 100 reads the latest history row, 101 the favorites
	      // table, 0 every status, -1 the categories listed in Cat_Select, and any other value
	      // that single category.
	      Category = prefsNot.getInt("notify_theme_", 0);
	      Cat_Select = prefsNot.getString("notify_theme_select_","1");
		  String lang=Locale.getDefault().getLanguage();
	      // Categories 100 and 101 use the mystatuses database; the others use a per-language
	      // database, for example statuses_en for an English locale.
	      if (Category == 100 || Category == 101) DB_NAME = DB_MY; else DB_NAME = DB + '_' + lang;//Table of quotes
	      boolean mValid=false;
	      ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(context, DB_NAME);
	      SQLiteDatabase db = dbHelper.openDataBase();
	      int tri=0;
	      Cursor c = null;
	      // Draws a random row under 141 characters. A table without one ends the loop with mValid
	      // false.
	      if (Category == 0 || Category == 101){  //If you have chosen all the statuses or a user
	          String tableName=TABLE_NAME;
	          if (Category == 101) tableName = TABLE_MY;
	          while ( tri == 0 ) {
	          // Column index 2 read below is STATUS_TEXT, matching the order of the projection
	          // array.
	          c = db.query(tableName, new String[] { STATUS_ID, STATUS_CATEGORY,
	   			  STATUS_TEXT}, "length(" + STATUS_TEXT + ") < 141", null, null, null, "RANDOM() LIMIT 1");
	          mValid = c.moveToFirst();
	          if (mValid) {
	        	  if (c.getString(2).length() < 141) { //ограничение на 140 символов
	          tri=1;
	          status = c.getString(2);
	    	  }
	          } else tri = 1;
	          c.close();
	          }
	    		  } else if (Category != 100){ // If the category with a specific ID
	    		  	while ( tri == 0 ) {
	    		  	// For category -1 the Cat_Select preference text is placed directly inside the
	    		  	// IN list, so it must hold comma-separated category values such as 3,7,12; the
	    		  	// default is 1.
	    		  	if (Category == -1) c = db.rawQuery("SELECT "+STATUS_ID+", "+STATUS_CATEGORY+", "+STATUS_TEXT+" FROM statuses WHERE category IN ("+Cat_Select+") AND length("+STATUS_TEXT+") < 141 ORDER BY RANDOM() LIMIT 1", null); else
			        c = db.query(TABLE_NAME, new String[] { STATUS_ID, STATUS_CATEGORY,
			   			  STATUS_TEXT}, STATUS_CATEGORY + " like '" + Category
			   				+ "' and length(" + STATUS_TEXT + ") < 141", null, null, null, "RANDOM() LIMIT 1");
			        mValid = c.moveToFirst();
			        if (!mValid) tri = 1; else if (c.getString(2).length() < 141) { //ограничение на 140 символов
		          tri=1;
		          status = c.getString(2);
		    	  }
			        c.close();
			        }
	    		  } else  { //Select the quotes from the history
			       // Ordering by code descending with LIMIT 1 yields the most recently logged
			       // entry; its text is column index 1 in this projection.
			       c = db.query(TABLE_LOG, new String[] { STATUS_ID, STATUS_TEXT, NET_VK, NET_OK,
			    			NET_MM,NET_FB,NET_TW,STATUS_TIME}, null, null, null, null, STATUS_ID+" DESC LIMIT 1");
			        mValid = c.moveToFirst();
			        if (mValid) status = c.getString(1);
			        c.close();
	    		  }
	      // A history entry gets the widget_mystatus prefix. An empty result falls back to the
	      // nohistory text for category 100 and to nofvr for every other category.
	      if (Category == 100) { 
	    	  if (!mValid) status = res.getString(R.string.nohistory); else {
	         status = res.getString(R.string.widget_mystatus) +" "+status;
	    		  } 
	    	   } else  if (!mValid) status = res.getString(R.string.nofvr);
	      		dbHelper.close();
	/* end of the prefs code*/
	    // Put the status in the form of an array
	      List<String> list = new ArrayList<String>(); 
	      list.add(status); 
	      boolean toShow = list.size() > 0;
	      
	    	  //This clears all previous notifications
	    	  manager.cancelAll();
	    	  // cancelAll, called just before this, removes every notification this app posted, so
	    	  // together with the fixed id 0 only one reminder is visible at a time.
	    	  if (toShow) {
	    		    int drawable = R.drawable.icon;
	    			// when you click
	    		    Intent notificationIntent = new Intent(context, MyStatusActivity.class);
	    		    // MyStatusActivity receives the status text, selectItem 0 and act 1. Request
	    		    // code 10 with FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
	    		    // intent, so a tap opens the newest status.
	    		    notificationIntent.putExtra(KEY_STATUS, status);
	    		    notificationIntent.putExtra(KEY_SELECT, 0);
	    		    notificationIntent.putExtra(KEY_ACT, 1);
	    		    PendingIntent contentIntent = PendingIntent.getActivity(context,
	    		            10, notificationIntent,
	    		            PendingIntent.FLAG_UPDATE_CURRENT);
	    			// create notification
	    		 NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    		 
	    		    Uri alarmSound = null;
	    		   SharedPreferences prefs=null;
	    		   prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    		   // The stored value "default ringtone", which is also the fallback, maps to the
	    		   // system notification sound; any other value is parsed as a sound URI.
	    		   String ringName ="default ringtone";
	    		   ringName = prefs.getString("ringtone",ringName);
	    		    if (ringName.equals("default ringtone")) {
	    		    	alarmSound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    		    }else {  
	    		    	alarmSound = Uri.parse(ringName);
	    		    }
	    		    
	    			boolean soundNotify = prefs.getBoolean("notificationWithSound", false);
	    			boolean vibrNotify = prefs.getBoolean("notificationWithVibration", false);
	    			// The sound and vibration flags give four cases. Both on yields vibrate and
	    			// lights with the chosen sound; sound only yields lights with the sound;
	    			// vibration only yields vibrate with no sound; neither yields lights with no
	    			// sound.
	    			int defParam;
	    			// The sound itself is set via setSound, so defaults never include DEFAULT_SOUND
	    			if(soundNotify & vibrNotify) defParam=Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS; else if (soundNotify) defParam=Notification.DEFAULT_LIGHTS; else {defParam=vibrNotify ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS;alarmSound=null;}
	    			// When this is true, setAutoCancel removes the notification as soon as the
	    			// user taps it.
	    			boolean hideNot = prefs.getBoolean("hideNotificationAfterConfirmation", false);
	    			Notification notification = builder.setContentIntent(contentIntent).setSmallIcon(drawable).setTicker(status).setWhen(System.currentTimeMillis()).setAutoCancel(hideNot).setContentTitle(res.getString(R.string.active_rem)).setStyle(new NotificationCompat.BigTextStyle().bigText(status)).setDefaults(defParam).setSound(alarmSound).setContentText(status).build();
	    			//show notifications
	    			manager.notify(0, notification);
	    	  }
	   
	}
}
