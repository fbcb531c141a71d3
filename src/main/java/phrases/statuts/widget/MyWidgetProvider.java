/*
 * Home-screen widget that shows one status text taken from a local SQLite database. onUpdate hands
 * each widget id to UpdateService. The service reads that widget's settings from the "widget_pref"
 * preferences, picks a random text or the latest history entry, builds the RemoteViews and pushes
 * them through AppWidgetManager. Settings keys are a prefix plus the widget id, and onDeleted
 * removes them. The refresh button reruns the service for the same id. Tapping the text opens
 * MyStatusActivity with that text, or Main when none was found.
 */
package phrases.statuts.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Locale;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.Main;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;

public class MyWidgetProvider extends AppWidgetProvider 
{

	/**
	 * Static and overwritten on each buildUpdate. Category selects the source: 0 is the whole
	 * statuses table, 101 is the user's own table, 100 is the latest history entry, -1 is the list
	 * in Cat_Select, and any other value is a single category.
	 */
	static int Category = 0;
	static String Cat_Select;
    static String DB_NAME;
    static final String LOG_TAG = "myLogs";

    private static final String DB = "statuses";
    private static final String TABLE_NAME = "statuses";
	private static final String DB_MY = "mystatuses";
    private static final String TABLE_MY = "mystatuses";
    private static final String TABLE_LOG = "statuslog";
	
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	private static final String STATUS_TIME = "data";
	private static final String NET_VK = "vk";
	private static final String NET_OK = "ok";
	private static final String NET_MM = "mm";
	private static final String NET_FB = "fb";
	private static final String NET_TW = "tw";
	static final String KEY_STATUS = "status";
	static final String KEY_ACT = "act";

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));

	    SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
	      
        for (int widgetID : appWidgetIds) {
	    updateWidget(context, appWidgetManager, sp, widgetID);
	}	    
    }
	    
	/**
	 * Drawing happens entirely in UpdateService; this only starts it with the widget id as an
	 * extra.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) 
	{
	    Log.d(LOG_TAG, "updateWidget " + widgetID);
	    Intent intent = new Intent(context, UpdateService.class);
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		context.startService(intent);
	}
	
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) 
  {
	super.onDeleted(context, appWidgetIds);
	Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
	  
	// удаляем Preferences
  	SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sp.edit();
	// These keys match the ones buildUpdate reads, including "widget_shape_flag", which has no
	// underscore before the id.
	for (int widgetID : appWidgetIds) {
	editor.remove("widget_theme_" + widgetID);
	editor.remove("widget_theme_select_" + widgetID);
	editor.remove("widget_color_" + widgetID);
	editor.remove("widget_shape_" + widgetID);
	editor.remove("widget_shape_flag" + widgetID);
	editor.remove("widget_textsize_" + widgetID);
	}
	// commit writes synchronously, so the keys are gone before this callback returns.
	editor.commit();
  }


	
  
public static class UpdateService extends Service 
{

    /**
     * Static and shared, and buildUpdate reads it instead of taking a parameter, so onStartCommand
     * must set it first. If the extra is absent, the previous id is kept.
     */
    private static int WidgetId = 0;
    private Cursor cursor;
	/**
	 * Loop flag for the query loops; buildUpdate resets it to 0 at its end so the next update
	 * queries again.
	 */
	private int wflag = 0;
	private String status; 
	private boolean hasStatus;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        super.onStartCommand(intent, flags, startId);
        
        Bundle bundle = intent.getExtras();
        WidgetId = bundle.getInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);

    	RemoteViews updateViews = buildUpdate(this);

    	AppWidgetManager wm = AppWidgetManager.getInstance(this);
    	wm.updateAppWidget(WidgetId, updateViews);

   	    // stopSelf with startId stops the service only if no newer start request has arrived.
   	    stopSelf(startId);
   	    return Service.START_REDELIVER_INTENT;
    }
      
	@SuppressWarnings("deprecation")
	public RemoteViews buildUpdate(Context context) 
    {  
    	RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
    	
	    SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
	    // Defaults apply to widgets with no saved settings: category 0, selection "1", text size
	    // 14.
	    Category = sp.getInt("widget_theme_" + WidgetId, 0);
	    Cat_Select = sp.getString("widget_theme_select_" + WidgetId, "1");
	    int widgetColor = sp.getInt("widget_color_" + WidgetId,Color.parseColor("#0101A1"));
	    float widgetTextSize = sp.getFloat("widget_textsize_" + WidgetId, 14);
	    
	    updateViews.setFloat(R.id.update_text, "setTextSize", widgetTextSize);
	    updateViews.setTextColor(R.id.update_text, widgetColor);
	    
 		if (Build.VERSION.SDK_INT > 7) 
	    {
	    // When the flag is 0, widgetShape is a drawable resource id; otherwise it is applied as a
	    // color value.
	    int widgetShapeFlag = sp.getInt("widget_shape_flag" + WidgetId, 0);
	    int widgetShape = sp.getInt("widget_shape_" + WidgetId, R.drawable.appwidget_v14_bg);
	    	
	    if(widgetShapeFlag==0)updateViews.setInt(R.id.layout, "setBackgroundResource", widgetShape);
	    else updateViews.setInt(R.id.layout, "setBackgroundColor", widgetShape);
	    }

 		String lang = Locale.getDefault().getLanguage();
	    // Categories 100 and 101 use the "mystatuses" database; any other category picks a
	    // per-language file such as "statuses_en" for an English locale.
	    if (Category==100 || Category==101) DB_NAME = DB_MY; 
	    else DB_NAME = "statuses_" + lang;

		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(),DB_NAME);  
		SQLiteDatabase database = dbOpenHelper.openDataBase();        
		
   	if (Category==0||Category==101){
   		String tablename = TABLE_NAME;
   		if(Category==101)tablename=TABLE_MY;
	    // The query returns only rows under 141 characters, so the loop ends with one or with none.
	    while (wflag==0) {
		cursor = database.query(tablename, new String[] {STATUS_ID,STATUS_CATEGORY,STATUS_TEXT}, "length(" + STATUS_TEXT + ") < 141",
				null, null, null,"RANDOM() LIMIT 1");
		hasStatus = cursor.moveToFirst();
		if (hasStatus){
		if(cursor.getString(2).length()<141)
		{
			wflag=1;
			status = cursor.getString(2);
		}
		 }else wflag=1;
		cursor.close();
	    }
   	}
  	else if (Category!=100){
	    // Both queries already filter to fewer than 141 characters, so the length check below
	    // accepts any returned row and the loop ends after one pass.
	    while (wflag==0) {
	    	if (Category==-1){
	    	String myQuery = "SELECT " + STATUS_ID + ", " + STATUS_CATEGORY + ", " + STATUS_TEXT + " FROM " +  TABLE_NAME + " WHERE " + STATUS_CATEGORY + " IN (" + Cat_Select + ") AND length(" + STATUS_TEXT + ") < 141 ORDER BY RANDOM() LIMIT 1";
	    	cursor = database.rawQuery(myQuery, null);
	    	}
	    	else {
	    	cursor = database.query(TABLE_NAME, new String[] {STATUS_ID,STATUS_CATEGORY,STATUS_TEXT}, STATUS_CATEGORY + " like '" + Category + "' and length(" + STATUS_TEXT + ") < 141",
		    				null, null, null,"RANDOM() LIMIT 1");
	    	}
	    	
		hasStatus = cursor.moveToFirst();
		if (hasStatus){
		if(cursor.getString(2).length()<141)
		{
		wflag=1;
		status = cursor.getString(2);
		}
		}else wflag=1;
	    cursor.close();
	    }

    }
    else{
    	// History mode takes the row with the highest code, so it shows the most recently inserted
    	// entry.
    	cursor = database.query(TABLE_LOG, new String[] {STATUS_ID,STATUS_TEXT,NET_VK,NET_OK,NET_MM,NET_FB,NET_TW,STATUS_TIME}, null,
				null, null, null,"code DESC LIMIT 1");
		
		hasStatus = cursor.moveToFirst();
		if(hasStatus) status = cursor.getString(1);
		cursor.close();
    }
     // History text gets a label prefix. When nothing is found, history shows the nohistory string
     // and other modes show nofvr.
     if (Category==100){
		  if(!hasStatus)updateViews.setTextViewText(R.id.update_text, getString(R.string.nohistory));
		  else updateViews.setTextViewText(R.id.update_text, getString(R.string.widget_mystatus) + " " +status);
     }else
     {
    	if(!hasStatus)updateViews.setTextViewText(R.id.update_text, getString(R.string.nofvr));
		else updateViews.setTextViewText(R.id.update_text, status);
     }
   
     dbOpenHelper.close();
        
  	Intent intent = new Intent(context, UpdateService.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
    // Using WidgetId as the request code keeps each widget's PendingIntent separate, so
    // FLAG_UPDATE_CURRENT does not replace another widget's extras.
    PendingIntent pending = PendingIntent.getService(context,
            WidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    updateViews.setOnClickPendingIntent(R.id.refresh, pending);
    
   	
    // The history branch never sets wflag, so in category 100 a tap opens Main even when a history
    // text is shown.
    if (wflag != 0 && hasStatus){
    	intent = new Intent(this,MyStatusActivity.class);
    	intent.putExtra(KEY_STATUS, status);
    	intent.putExtra(KEY_ACT, 1);
    }else intent  = new Intent(context, Main.class);
   
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
    pending = PendingIntent.getActivity(context,
                   WidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    updateViews.setOnClickPendingIntent(R.id.update_text, pending);
    wflag = 0;
        
	return updateViews;
    }

	/**
	 * Only started, never bound.
	 */
	public IBinder onBind(Intent intent)
	{
		return null;
	}

  }

}
