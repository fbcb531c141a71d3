/*
 * Lets the user replace the local statuses database with one of several published on a server, or
 * restore the default one. On start, UserDataLoad posts the device language to the server, parses
 * the XML answer into basesList, and setUpList shows that list. Tapping an entry asks for
 * confirmation, then DownloadFileFromURL saves the zip and opens it through UpdateZipDb; the
 * main-base button instead runs StatusDataLoad to restore the default. Both paths record the
 * active base in the stbase preference and reset mId and pos. The three AsyncTasks share one
 * progress dialog field, pDialog, and the activity ends either directly or once an interstitial ad
 * closes.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import phrases.statuts.newpopupmenu.GoogleAdListener;

public class Download extends ListActivity {

	private ListView listView;

	private static final String DB = "statuses";
	private SimpleAdapter adapter;
	ArrayList<HashMap<String, String>> basesList;
	String result;
	String loadError;
	private String stbase;
	TextView my_image;
	Button btnShowProgress;
	private String base;
	String DB_NAME;
	private SharedPreferences prefs;
	private String lang;
	private InterstitialAd interstitial;
	
	static final String KEY_RESULT = "result"; 
	static final String KEY_NUM = "num";
	static final String KEY_BASE = "base";
	static final String KEY_BASENAME = "basename";
	static final String KEY_ADDTIME = "addtime";
	static final String KEY_LANG = "lang";
	static final String KEY_PATH = "path";
	static final String KEY_ANS = "answer";
	static final String KEY_ITEM = "item";

	public static final int progress_bar_type = 0;
	public static final int progress_rolling = 1;
	private ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baselist);
			
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Name of the active base. StatusDataLoad sets it to stbase0 for the default base, and a
		// download sets it to the chosen base.
		stbase = prefs.getString("stbase", "");	
		lang = Locale.getDefault().getLanguage();
		// Joins DB and the language code, so an English device gives statuses_en. The same name is
		// used for the downloaded zip and for the database handed to UpdateZipDb.
		DB_NAME = DB + '_' + lang;
		
		AdView adView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.setAdListener(new GoogleAdListener(this, adView));
    adView.loadAd(adRequest);
    
    interstitial = new InterstitialAd(this);
    interstitial.setAdUnitId(getString(R.string.admob_publisher_id_inter)); //Admob interstitial ID
    // Closing the interstitial ends the activity, so displayInterstitial leaves the screen
    // whichever branch it takes.
    interstitial.setAdListener(new AdListener() {
       public void onAdClosed() {
    	 finish();
       }
    });	
		// Requested at start so it may be loaded by the time an update finishes;
		// displayInterstitial shows it only when isLoaded is true.
		requestNewInterstitial();
		
		
		TextView mTextView = findViewById(R.id.hello);
		mTextView.setText(getString(R.string.update_db));

		Button btMainBase = findViewById(R.id.mainBase);
		btMainBase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the default base is already active, a toast says so and nothing is
				// restored.
				if (stbase.equals("stbase0")) {
					result = getString(R.string.set_db);
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				} else {
					AlertDialog.Builder added_bld = new AlertDialog.Builder(
							Download.this);
					added_bld
							.setMessage(getString(R.string.restore_defdb))
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// The restore runs only after the user confirms;
											// cancelling does nothing.
											new StatusDataLoad(Download.this).execute();

										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = added_bld.create();
					alert.setTitle(R.string.update_db);
					alert.show();
				}
			}
		});

		ProgressDialog progress = new ProgressDialog(Download.this);
		progress.setMessage(getString(R.string.making));

		// The base list is fetched as soon as the screen opens, and setUpList runs only if that
		// task succeeds.
		new UserDataLoad(this).execute();

	}

	/**
	 * Binds each map in basesList to the row layout, showing basename and num, and installs the
	 * click handler. basesList must already have been filled by UserDataLoad.
	 */
	private void setUpList() {
		adapter = new SimpleAdapter(getApplicationContext(), basesList,
				R.layout.list_bases,
				new String[] { KEY_BASENAME, KEY_NUM }, new int[] { R.id.title,
						R.id.num });
		setListAdapter(adapter);
		listView = getListView();

		// ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {


				// getting values from selected ListItem
				HashMap<String, String> selected = new HashMap<String, String>();
				selected = basesList.get(position);
				base = selected.get(KEY_BASE);
				String basename = selected.get(KEY_BASENAME);
				String addtime = selected.get(KEY_ADDTIME);
				// The download address is the item's path with the base name and .zip appended;
				// for example, path dir/ and base b2 give dir/b2.zip.
				String path = selected.get(KEY_PATH) + base + ".zip";

				// Choosing the base that is already active only shows a toast.
				if (base.equals(stbase)) {
					result = getString(R.string.set_db);
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				} else {
					AlertDialog.Builder added_bld = new AlertDialog.Builder(listView.getContext());
					added_bld
							.setMessage(getString(R.string.download_db) + ": "
									+ basename + " (" + addtime + ")")
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// The base field still holds the chosen name, so the
											// download task can store it as the new stbase after
											// success.
											new DownloadFileFromURL(Download.this).execute(path); // Перезагрузка базы
										}
									})
							.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = added_bld.create();
					alert.setTitle(R.string.update_db);
					alert.show();
				}

			}
		});

	}

	/**
	 * Both dialog kinds are stored in the single pDialog field, so dismissProgressDialog closes
	 * only the most recent one. The horizontal style has a max of 100 to match the percentages
	 * published during download, while progress_rolling shows only a message. Unknown ids return
	 * null and show nothing.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog showProgressDialog(int id) {

		switch (id) {
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.downloading));
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);
			pDialog.show();
			return pDialog;
		case progress_rolling:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	protected void dismissProgressDialog() {
		// Handles calls made before any dialog exists and calls made after it has already closed.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	protected void onDestroy() {
		// Dismissed before destruction so a visible dialog is not left attached to a window that
		// is going away.
		dismissProgressDialog();
		super.onDestroy();
	}
	
	public boolean isOnline(){
		String connectionStatus = Context.CONNECTIVITY_SERVICE;
		ConnectivityManager cm  = (ConnectivityManager) getSystemService(connectionStatus);
		NetworkInfo netInfo     = cm.getActiveNetworkInfo();
		// True only when there is an active network that is connected or connecting. It decides
		// which error text is shown when the list fails to load.
		if (netInfo != null && netInfo.isConnectedOrConnecting() ) {
			return true;
		}else{
			return false;
		}
	}
	
	private void requestNewInterstitial() {
	   AdRequest adRequest = new AdRequest.Builder().build();     
	   interstitial.loadAd(adRequest);	
	}
	
	public void displayInterstitial() {
	// Show the interstitial at most once every 10 minutes, otherwise just close
	   long inter_ads_time = prefs.getLong("inter_ads_time", 0);
	   long currentTime = System.currentTimeMillis();
	   // Seconds since the last interstitial was shown. For example, a stored time 300000 ms ago
	   // gives 300, which is below 600, so the activity just finishes. With no stored time the
	   // start is 0, so the first call passes the time check.
	   long expireTime_iads = (currentTime - inter_ads_time) / 1000;
	   // The single & evaluates both sides, and the ad shows only when both hold. The show time is
	   // then saved, so the next ad waits at least 600 seconds.
	   if(expireTime_iads >= 600 & interstitial.isLoaded()) {
	     interstitial.show();
		   SharedPreferences.Editor prefEditor = prefs.edit();
	     prefEditor.putLong("inter_ads_time", currentTime);
	     prefEditor.commit();
	   }else{
		   finish();
	   }
	}	
	
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		
		/**
		 * Held weakly so a finished activity can be collected while the task runs; each use checks
		 * get for null first.
		 */
		private final WeakReference<Download> mainActivityWeakRef;

	  public DownloadFileFromURL(Download mainActivity){
	       mainActivityWeakRef = new WeakReference<Download>(mainActivity);
	  }
		
		/**
		 * Stays null on success and becomes non on any exception; onPostExecute tests this field
		 * to choose between the two outcomes.
		 */
		String xml = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(progress_bar_type);
		}

		@SuppressLint("SdCardPath")
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();

				// Used as the divisor for the percentage; for example, 250000 bytes read of
				// 1000000 publishes 25.
				int lenghtOfFile = conection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),8192);
				// The zip goes to a fixed path on external storage named after DB_NAME,
				// overwriting any earlier download for the same language.
				OutputStream output = new FileOutputStream("/sdcard/" + DB_NAME	+ ".zip");
				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
				xml="non";
	  	}
			return xml;			
		}
		
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread and moves the horizontal dialog to the percentage string
			// published in doInBackground.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {

      if("non".equals(xml)){
      	result = getString(R.string.no_source);
      	Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
      	dismissProgressDialog();
      }else{
		
				// The helper is opened and closed straight away. This call passes 1, while
				// StatusDataLoad passes 0.
				UpdateZipDb dbOpenHelper = new UpdateZipDb(getApplicationContext(), DB_NAME, 1);
				dbOpenHelper.openDataBase();
				dbOpenHelper.close();
					
				dismissProgressDialog();
					
				// The new base is recorded and mId and pos are reset to 0 even if the activity is
				// finishing; only the confirmation dialog depends on the activity still being
				// alive.
				SharedPreferences.Editor prefEditor = prefs.edit();				
				prefEditor.putString("stbase", base);
				prefEditor.putInt("mId", 0);
				prefEditor.putInt("pos", 0);
				prefEditor.commit();			
						
				if (mainActivityWeakRef.get() != null)
			    if (!mainActivityWeakRef.get().isFinishing()) {
						AlertDialog.Builder added_bld = new AlertDialog.Builder(listView.getContext());
						added_bld.setMessage(getString(R.string.updated))
								.setCancelable(false)
								.setPositiveButton("OK",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,	int id) {
												// Pressing OK either shows the interstitial or
												// finishes, so the screen always closes after a
												// successful update.
												displayInterstitial();
											}
										});
						AlertDialog alert = added_bld.create();
						alert.setTitle(R.string.update_db);
						alert.show();
					}
			}
		}
	}

	class StatusDataLoad extends AsyncTask<Integer, Void, Void> {
		
		private final WeakReference<Download> mainActivityWeakRef;
		
	  public StatusDataLoad(Download mainActivity){
	       mainActivityWeakRef = new WeakReference<Download>(mainActivity);
	  }
		
		/**
		 * Set in doInBackground and read in onPostExecute; it stays false unless doInBackground
		 * reaches its end.
		 */
		private boolean st;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(progress_rolling);
		}

		@Override
		protected Void doInBackground(Integer... mId) {
				
				UpdateZipDb dbOpenHelper = new UpdateZipDb(getApplicationContext(), DB_NAME, 0);
				dbOpenHelper.openDataBase();
				dbOpenHelper.close();				
				st = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (mainActivityWeakRef.get() != null)
		    if (!mainActivityWeakRef.get().isFinishing()) {
				dismissProgressDialog();
				if (st){
					SharedPreferences.Editor prefEditor = prefs.edit();				
					// Marks the default base, which the main-base button checks before offering
					// another restore.
					prefEditor.putString("stbase", "stbase0");				
					prefEditor.putInt("mId", 0);
					prefEditor.putInt("pos", 0);
					prefEditor.commit();
					Toast.makeText(getApplicationContext(),	getString(R.string.restored), Toast.LENGTH_LONG).show();
					finish();				
				} else {
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();	
				}
			}
		}
	}

	public class UserDataLoad extends AsyncTask<Void, Void, Void> {
		
		private String result;
		
		private final WeakReference<Download> mainActivityWeakRef;
		
		protected UserDataLoad(Download mainActivity) {
		      mainActivityWeakRef = new WeakReference<Download>(mainActivity);
		    }

		@Override
		protected void onPreExecute() {
			showProgressDialog(progress_rolling);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			
			final String URL = "http://statuses.example/cgi-bin/apps/update.cgi";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The only POST parameter sent to the server is the device language.
			params.add(new BasicNameValuePair(KEY_LANG, lang));
					
			// Created before the request, so setUpList always gets a list, which is empty when the
			// answer holds no items.
			basesList = new ArrayList<HashMap<String, String>>();

			String xmlPost = null;
			XMLParserPost parser = new XMLParserPost();
			xmlPost = parser.getXmlFromUrlPost(URL, params); // загружаем xml-файл с сервера

			// A response of non, one containing 404 Not Found, or an empty one counts as a load
			// error, and result becomes the no-source message.
			if ("non".equals(xmlPost) | xmlPost.contains("404 Not Found") | "".equals(xmlPost)) {
				loadError = "Error";	
				result = getString(R.string.no_source);
			} else {

				Document doc = parser.getDomElement(xmlPost); // загружаем в парсер

				// result is read from the first answer element, and only the exact text OK leads
				// to parsing the item elements.
				NodeList nl1 = doc.getElementsByTagName(KEY_ANS);
				Element e1 = (Element) nl1.item(0);
				result = parser.getValue(e1, KEY_RESULT);
				// Обработка результата
				if ("OK".equals(result)) {

					loadError = null;
					// looping through the listed bases
					NodeList nl = doc.getElementsByTagName(KEY_ITEM);
					// Each item becomes one map, in server order, keyed by the same names the
					// adapter and click handler read.
					for (int i = 0; i < nl.getLength(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						Element e = (Element) nl.item(i);
						// add child node to HashMap key => value
						map.put(KEY_BASE, parser.getValue(e, KEY_BASE));
						map.put(KEY_BASENAME, parser.getValue(e, KEY_BASENAME));
						map.put(KEY_LANG, parser.getValue(e, KEY_LANG));
						map.put(KEY_ADDTIME, parser.getValue(e, KEY_ADDTIME));
						map.put(KEY_NUM, parser.getValue(e, KEY_NUM));
						map.put(KEY_PATH, parser.getValue(e, KEY_PATH));

						// adding HashList

						basesList.add(map);
					}

				} else {
					loadError = "Error";

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) { 
			
			if (mainActivityWeakRef.get() != null)
		    if (!mainActivityWeakRef.get().isFinishing()) {
			// On error, the dialog shows the no-source message when a network is present and the
			// no-internet text otherwise; its OK button finishes the activity.
			if ("Error".equals(loadError)) {
				String t;
				if(isOnline()){
					t = result;
				}else{
					t = getString(R.string.send_noinet);	
				}
				listView = getListView();
				AlertDialog.Builder added_bld = new AlertDialog.Builder(
						listView.getContext());
				added_bld.setMessage(t)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								});
				AlertDialog alert = added_bld.create();
				alert.setTitle(R.string.update_db);
				alert.show();
			} else {
				setUpList();
			}
			// The rolling dialog is dismissed in both cases.
			dismissProgressDialog();
		}
		}
	}

}
