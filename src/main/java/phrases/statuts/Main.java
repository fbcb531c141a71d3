/*
 * Sets up the app's main screen, which lists status categories with icons and routes each tap to a
 * browsing, photo or favourites activity. onCreate does most of the work in one pass: it starts
 * analytics, restarts the status service when enabled, launches weekly automatic backups, builds
 * the popup menu and the language-filtered "our apps" menu, loads a banner ad, and wires the
 * bookmark and "My Statuses" buttons. The field lang is read once from the default locale and
 * later decides which menu entries exist, which store package opens, and how showSubList routes
 * list positions. Popup and options menu selections both open the same search and settings
 * activities.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import phrases.statuts.backup.BackupFilesGDrive;
import phrases.statuts.backup.BackupFilesSD;
import phrases.statuts.effphoto.IconContextMenu;
import phrases.statuts.effphoto.PhotoStatusView;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.newpopupmenu.PopupMenu;
import phrases.statuts.service.Preferences;
import phrases.statuts.service.StatusBroadcastReceiver;

/**
 * List activity that also receives popup menu selections through onItemSelected.
 */
@SuppressWarnings("deprecation")
public class Main extends ListActivity implements PopupMenu.OnItemSelectedListener {

	/**
	 * Intent extra key under which an empty status string is passed to MyStatusActivity.
	 */
	static final String KEY_STATUS = "status";
	private final int MENU_APP = 1;
	PopupMenu menu;
	private ImageButton ibOperationMore;
	private String lang;
	/**
	 * Item ids for the popup menu; onItemSelected switches on these same values, so they must stay
	 * distinct.
	 */
	private static final int SEARCH = 0;
	private static final int SETTINGS = 1;
	private static final int PLUS = 2;
	private static final int APP = 3;
	/**
	 * Built in onCreate and shown only from the APP popup entry.
	 */
	private IconContextMenu iconContextMenu = null;
	/**
	 * Package name chosen by the last click in the apps menu; case 2 or 4 leave it unchanged when
	 * lang matches neither branch.
	 */
	private String mApp;

	@SuppressLint("Recycle")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		MyStatuses application = (MyStatuses) getApplication();
		// Advertising ID collection is turned on for the shared app tracker.
		Tracker mTracker = application.getTracker(MyStatuses.TrackerName.APP_TRACKER);
		mTracker.enableAdvertisingIdCollection(true);

		AppBrain.initApp(this);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.main);
		lang = Locale.getDefault().getLanguage();

		final Preferences pref = Preferences.getInstance(this);
		// The broadcast receiver is restarted on every launch while the service preference is on.
		if (pref.getActivateService()) {
			StatusBroadcastReceiver.restart(this);
		}

		// check if it is time to make automatic backup
		Boolean backup_db_sd_auto = prefs.getBoolean("backup_db_sd_auto", false);
		// A missing timestamp reads as 0, so the elapsed time is huge and the first launch with
		// auto backup on runs a backup at once.
		long time_sd_auto = prefs.getLong("time_sd_auto", 0);
		Boolean backup_db_drive_auto = prefs.getBoolean("backup_db_drive_auto", false);
		long time_drive_auto = prefs.getLong("time_drive_auto", 0);

		long currentTime = System.currentTimeMillis();
		// Elapsed time is converted from milliseconds to seconds to compare against 604800, which
		// is 7 × 24 × 3600, one week.
		long expireTime_sd = (currentTime - time_sd_auto) / 1000;
		long expireTime_drive = (currentTime - time_drive_auto) / 1000;

		// The timestamp is saved before the backup activity starts, so later launches in the next
		// seven days skip it even if that backup fails.
		if (expireTime_sd >= 604800 & backup_db_sd_auto) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putLong("time_sd_auto", currentTime);
			prefEditor.commit();
			Intent intent = new Intent(this, BackupFilesSD.class);
			intent.setData(Uri.parse("noDialog"));
			startActivity(intent);
		}

		// With the non-short-circuit &, isOnline() is evaluated even when the Drive option is off.
		if (expireTime_drive >= 604800 & backup_db_drive_auto & isOnline()) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putLong("time_drive_auto", currentTime);
			prefEditor.commit();
			Intent intent = new Intent(this, BackupFilesGDrive.class);
			intent.setData(Uri.parse("noDialog"));
			startActivity(intent);
		}

		Resources resources = getResources();
		// Entries added below use ids 1 to 8, matching the cases in the click listener; which ones
		// appear depends on lang.
		iconContextMenu = new IconContextMenu(this, 1);

		if("ru".equals(lang) || "en".equals(lang) || "es".equals(lang) || "de".equals(lang) || "pt".equals(lang)) {
			iconContextMenu.addItem(resources, getString(R.string.app_everifit), R.drawable.everifit, null, 16, 1);
		}
		if("ru".equals(lang) || "en".equals(lang)) {
			iconContextMenu.addItem(resources, getString(R.string.app_quotes), R.drawable.quotes, null, 16, 2);
		}
		if("ru".equals(lang)) {
			iconContextMenu.addItem(resources, getString(R.string.app_proverbs), R.drawable.proverbs, null, 16, 3);
			iconContextMenu.addItem(resources, getString(R.string.app_znakosha), R.drawable.znakosha, null, 16, 5);
		}
		if("ru".equals(lang) || "de".equals(lang)) {
			iconContextMenu.addItem(resources, getString(R.string.app_lovesms), R.drawable.lovesms, null, 16, 4);
		}

		iconContextMenu.addItem(resources, getString(R.string.app_multipost), R.drawable.multipost, null, 16, 6);

		iconContextMenu.addItem(resources, getString(R.string.app_bdreminder), R.drawable.bdrem, null, 16, 7);
		if("ru".equals(lang) || "en".equals(lang) || "de".equals(lang)) {
			iconContextMenu.addItem(resources, getString(R.string.app_fff), R.drawable.fff, null, 16, 8);
		}

		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

			// Maps the clicked id to a package name, then opens its store page, in the store app
			// if one can handle it, otherwise in a browser.
			public void onClick(int menuId) {
				switch (menuId) {
				case 1:
					mApp = "com.everifit.demo";
					break;
				case 2:
					if ("en".equals(lang)) {
						mApp = "com.wordshow.en";
					}
					if ("ru".equals(lang)) {
						mApp = "com.wordshow";
					}
					break;
				case 3:
					mApp = "com.proverbs.all";
					break;
				case 4:
					if ("de".equals(lang)) {
						mApp = "com.lovesmslist.de";
					}
					if ("ru".equals(lang)) {
						mApp = "com.lovesmslist";
					}
					break;
				case 5:
					mApp = "com.znakosha.ru";
					break;
				case 6:
					mApp = "com.multipost";
					break;
				case 7:
					mApp = "my.birthdayreminder";
					break;
				case 8:
					mApp = "com.evados.fishing";
					break;
				}
				final String url = getGooglePlayStoreUrl(mApp);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		// Create the adView
		AdView adView = this.findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		// The listener gets both the activity and the view so it can react to ad load events.
		adView.setAdListener(new GoogleAdListener(this, adView));
		// Load ads into Banner Ads
		adView.loadAd(adRequest);

		// initialize statuses buttons
		Button btMyStatus = findViewById(R.id.btMyStatus);
		ImageButton markButton = findViewById(R.id.bookmark);
		// Set menu
		menu = new PopupMenu(this);
		menu.setHeaderTitle("Title");
		menu.setOnItemSelectedListener(this);
		// The popup menu entries use the SEARCH, SETTINGS, PLUS and APP ids that onItemSelected
		// dispatches on.
		menu.add(SEARCH, R.string.search).setIcon(getResources().getDrawable(R.drawable.search32));
		menu.add(SETTINGS, R.string.options).setIcon(getResources().getDrawable(R.drawable.settings32));
		menu.add(PLUS, R.string.sendstatus).setIcon(getResources().getDrawable(R.drawable.plus));
		menu.add(APP, R.string.ourapps).setIcon(getResources().getDrawable(R.drawable.app));
		ibOperationMore = findViewById(R.id.plus);
		ibOperationMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menu.show(v);
			}
		});

		// initialize sender main menu
		Context ctx = getApplicationContext();
		Resources res = ctx.getResources();
		// Rows come from two parallel resource arrays; a row's position is its index in both and
		// is later passed to showSubList as its id.
		String[] options = res.getStringArray(R.array.senderMenu);
		TypedArray icons = res.obtainTypedArray(R.array.sender_icons);
		setListAdapter(new ImageAndTextAdapter(ctx, R.layout.my_list_row, options, icons));

		// Button "My Statuses" onClick
		btMyStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opening the user's statuses requires a network, otherwise only a centred toast
				// is shown.
				if (isOnline()) {
					Intent intent = new Intent(getApplicationContext(), MyStatusActivity.class);
					intent.putExtra(KEY_STATUS, "");
					startActivity(intent);
				} else {
					String t = getString(R.string.send_noinet);
					Toast toast = Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		// Button for bookmarks
		markButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A stored mId of 0, including when none was ever saved, means there is no
				// bookmark.
				int id = prefs.getInt("mId", 0);
				if (id == 0) {
					String t = getString(R.string.no_bookmark);
					Toast toast = Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// 1000 is not one of the special cases in showSubList, so a bookmark always
					// opens IdevOwnSqliteDbActivity with mId 1000.
					int mark = 1000;
					showSubList(mark);
				}
			}
		});

		// Check online app update
		if (isOnline()) {
			// The update check runs only when a network is available at creation time.
			AppStUpdate.app_stupdate(this);
		}

	}

	// Handle click on specific item
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list position, not the row id, selects the category.
		showSubList(position);
	}

	// handles lists with statuses
	private void showSubList(long id) {
		// Routes a category index to an activity: 0 opens favourites with mId1 -1, 1 in Russian
		// opens user statuses (online only), 13, or 12 outside Russian, opens photo statuses,
		// anything else opens the database list. For example, 12 with lang "ru" reaches
		// IdevOwnSqliteDbActivity, while 12 with "en" reaches PhotoStatusView with mId1 12.
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) id);
		Intent intent;
		if (id == 0) {
			bundle.putInt("mId1", -1);
			intent = new Intent(Main.this, FVRStatuses.class);
		} else {
			if ((id == 1) & "ru".equals(lang)) {
				if (!isOnline()) {
					String t = getString(R.string.send_noinet);
					Toast toast = Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Returns before building an intent, so nothing starts while offline.
					return;
				}
				intent = new Intent(Main.this, UserStatuses.class);
			} else {
				if ((id == 13) | ((id == 12) & !"ru".equals(lang))) {
					bundle.putInt("mId1", (int) id);
					intent = new Intent(this, PhotoStatusView.class);
				} else {
					intent = new Intent(Main.this, IdevOwnSqliteDbActivity.class);
				}
			}
		}
		intent.putExtras(bundle);
		// Started for a result with request code 1, though this class defines no onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.search:
			showActivity(AdvancedSearchActivity.class);
			result = true;
			break;

		case R.id.options:
			intent = new Intent(this, SetPreferences.class);
			// The settings screen is told which page to show through the data URI; the popup
			// SETTINGS entry sends the same one.
			intent.setData(Uri.parse("preferences://activity1"));
			startActivity(intent);
			result = true;
			break;

		case R.id.viewhistory:
			showActivity(History.class);
			result = true;
			break;

		case R.id.about:
			AboutDialog about = new AboutDialog(this);
			String about1 = getString(R.string.about1);
			about.setTitle(about1);
			about.show();
			result = true;
			break;

		case R.id.update:
			if (isOnline()) {
				showActivity(Download.class);
			} else {
				String t = getString(R.string.send_noinet);
				Toast toast = Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			// Returns true even when offline, since the toast counts as handling the item.
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// check network
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private void showActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// maybeShow returns true when an exit interstitial is shown; default back handling runs
		// only when none was shown.
		if (!InterstitialBuilder.create().setAdId(AdId.EXIT).setFinishOnExit(this).maybeShow(this)) {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemSelected(phrases.statuts.newpopupmenu.MenuItem item) {
		// The popup is dismissed before any handling so it does not remain over the next screen.
		menu.dismiss();
		switch (item.getItemId()) {
		case SEARCH:
			showActivity(AdvancedSearchActivity.class);
			break;
		case SETTINGS:
			Intent intent = new Intent(this, SetPreferences.class);
			intent.setData(Uri.parse("preferences://activity1"));
			startActivity(intent);
			break;
		case PLUS:
			showActivity(SendStatus.class);
			break;
		case APP:
			iconContextMenu.createMenu(getString(R.string.ourapps)).show();
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report activity start to Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public String getGooglePlayStoreUrl(String mApp) {
		PackageManager packageManager = getApplicationContext().getPackageManager();
		// resolveActivity checks whether any installed app handles the market scheme; e.g. with no
		// store app installed the https page URL is returned instead.
		Uri marketUri = Uri.parse("market://details?id=" + mApp);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		if (marketIntent.resolveActivity(packageManager) != null) {
			return "market://details?id=" + mApp;
		}
		return "https://play.google.com/store/apps/details?id=" + mApp;
	}
}
