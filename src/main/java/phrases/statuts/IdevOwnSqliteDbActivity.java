/*
 * Loads the status texts of one category from a locale-specific SQLite database into a list, and
 * lets the user share, copy, post, edit, photo-post, favorite or bookmark them. onCreate turns the
 * "mId" extra, or a saved bookmark when it is 1000, into a header title, an icon and a category
 * number. It picks the database name and starts StatusDataLoad, which reads rows off the UI thread
 * and then calls setUpList on it. The statuses list is indexed by row position, and every
 * long-press menu item carries that position as its group id so onContextItemSelected can find the
 * text again. Category keeps the last loaded category for bookmarks and favorites.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.FacebookActivity;
import phrases.statuts.moimir.MMActivity;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.newpopupmenu.PopupMenu;
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

public class IdevOwnSqliteDbActivity extends ListActivity implements PopupMenu.OnItemSelectedListener {
	/**
	 * Favorites database, opened only by the IDM_FVR action.
	 */
	private static final String DB_MY = "mystatuses";
	private static final String DB = "statuses";
	private static final String TABLE_NAME = "statuses";
	static final String KEY_STATUS = "status";
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	/**
	 * Item ids of the popup menu; BOOKMARK doubles as the value of mark that makes the list scroll
	 * to the saved position.
	 */
	private static final int SEARCH = 0;
	private static final int BOOKMARK = 1;
	public static final int IDM_VK = 201;
	public static final int IDM_MAILRU = 202;
	public static final int IDM_COPY = 203;
	public static final int IDM_SEND = 204;
	public static final int IDM_VKs = 205;
	public static final int IDM_OKs = 206;
	public static final int IDM_FBs = 207;
	public static final int IDM_TWs = 208;
	public static final int IDM_MMs = 209;
	public static final int IDM_EDIT_SEND = 210;
	public static final int IDM_FVR = 211;// FAVORITE STATUSES
	public static final int IDM_PH = 212;// PHOTO STATUS

	/**
	 * Set in onCreate before the load task starts and read by doInBackground: "statuses_" plus the
	 * language code.
	 */
	String DB_NAME;
	
	/**
	 * Reassigned by each load and by the favorites action; each helper that opens it is closed
	 * right after use.
	 */
	private SQLiteDatabase database;
	PopupMenu menu;
	ProgressDialog pDialog;
	
	/**
	 * Category number actually queried. For "ru" it is one below menuIndex, and it is what a
	 * bookmark saves as "mId".
	 */
	private int Category = 1;
	private int mark = 0;
	/**
	 * Undecremented menu index, sent to RandomStatus as "mId".
	 */
	private int menuIndex;
	private String lang;
	private ImageButton ibOperationMore;
	private ListView listView;
	/**
	 * Parallel lists filled in the same cursor order, so index i of each describes the same row.
	 */
	private ArrayList<String> statuscode;
	private ArrayList<String> statuses;

	@SuppressLint("Recycle")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences MyDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.smslist);
		
		// Create an ad.
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this,adView));
		adView.loadAd(adRequest);

		lang = Locale.getDefault().getLanguage();
		// The launching intent must carry extras holding "mId". The value 1000 reopens the
		// bookmark, for example "ru" with saved Category 4 gives mId 5 here, which is decremented
		// back to 4 before loading.
		int mId = getIntent().getExtras().getInt("mId");
		if (mId == 1000) {
			mark = BOOKMARK;
			int newmId = MyDefaultPrefs.getInt("mId", 0);
			if ("ru".equals(lang)) {
				mId = newmId + 1;
			} else {
				mId = newmId;
			}

		}
		// Returns "" when mId is outside the array, so a bad index yields an empty title rather
		// than a crash.
		String senderText = getStringFromArray(R.array.senderMenu, mId);
		TypedArray array = getResources().obtainTypedArray(R.array.sender_icons);		
		ImageView img = findViewById(R.id.option_icon1);
		TextView mTextView = findViewById(R.id.hello);

		img.setImageResource(array.getResourceId(mId, -1));
		// The TypedArray is recycled as soon as the one icon id is read.
		array.recycle();
		mTextView.setText(senderText);

		// Both items are routed to onItemSelected with SEARCH or BOOKMARK as their id.
		menu = new PopupMenu(this);
		menu.setHeaderTitle("Menu");
		// The listener you want will be notified with the selected menu item.
		menu.setOnItemSelectedListener(this);

		// Add some items.
		menu.add(SEARCH, R.string.search).setIcon(getResources().getDrawable(R.drawable.search32));
		menu.add(BOOKMARK, R.string.bookmark).setIcon(getResources().getDrawable(R.drawable.bookmark));

		ibOperationMore = findViewById(R.id.more);
		ibOperationMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.show(v);
			}
		});
		ImageView oneStatusIcon = findViewById(R.id.sms_sender2);
		oneStatusIcon.setImageResource(R.drawable.oneline);
		// The icon is hidden, but its listener stays attached. A click opens RandomStatus for
		// menuIndex with sId 0 and closes this list.
		oneStatusIcon.setVisibility(View.GONE); // Attention -  GONE & VISIBLE
		menuIndex = mId;
		oneStatusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOneStatus(menuIndex, 0);
				finish();

			}
		});

		// The "ru" database numbers its categories one below the menu index, so only that locale
		// decrements. menuIndex keeps the undecremented value, because it also picks the sender title
		// and icon.
		if ("ru".equals(lang)) {			
			DB_NAME = "statuses_ru";
			mId--;
		} else {
			DB_NAME = "statuses_" + lang;
		}		

		// Passes the possibly decremented category. DB_NAME must already be set, since the task
		// reads it.
		new StatusDataLoad().execute(mId);
		
	}
	
	/**
	 * Creates the dialog once and reuses it. It is not cancelable, so the user waits until
	 * onPostExecute dismisses it.
	 */
	private void showProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	}

	/**
	 * Dismisses only a visible dialog. onDestroy calls this so a dialog still showing does not
	 * outlive the window.
	 */
	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}



	/**
	 * Both ids are narrowed to int for the extras, and RandomStatus is started with request code
	 * 1.
	 */
	private void showOneStatus(long mId, long id) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) mId);
		bundle.putInt("sId", (int) id);

		Intent mIntent = new Intent(this, RandomStatus.class);
		mIntent.putExtras(bundle);
		this.startActivityForResult(mIntent, 1);
	}

	/**
	 * Must run on the UI thread after fillStatuses. In bookmark mode it scrolls to the saved
	 * "pos". Row clicks pass the adapter id, which for an ArrayAdapter equals the position.
	 */
	private void setUpList() {
		setListAdapter(new ArrayAdapter<String>(this, R.layout.my_list_row2, statuses));	
		listView = getListView();
		if (mark == BOOKMARK) {
			
			SharedPreferences MyDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			int pos = MyDefaultPrefs.getInt("pos", 0);
			listView.setSelection(pos);
			Toast.makeText(getApplicationContext(), R.string.your_bookmark, Toast.LENGTH_SHORT).show();
		}
		registerForContextMenu(getListView());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showOneStatus(menuIndex, id);
			}
		});
	}

	/**
	 * Selects rows whose category column is LIKE the number. With no wildcards, category 3 builds
	 * "category like '3'", which matches only that value. The "sortst" preference becomes the
	 * ORDER BY clause, and null leaves the order unspecified.
	 */
	private void fillStatuses(int category) {
		Category = category;

		SharedPreferences MyDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sort = MyDefaultPrefs.getString("sortst", null);
		statuscode = new ArrayList<String>();
		statuses = new ArrayList<String>();

		// Preparing a sql statement.
		String WHERE_COL = STATUS_CATEGORY;
		Cursor mCursor = database.query(TABLE_NAME, new String[] { STATUS_ID, STATUS_CATEGORY, STATUS_TEXT }, WHERE_COL + " like '" + Category + "'", null, null, null, sort);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and both lists stay empty.
		mCursor.moveToFirst();
		if (!mCursor.isAfterLast()) {
			do {

				// Column 0 is the code and column 2 the text, following the projection order
				// above.
				String id = mCursor.getString(0);
				statuscode.add(id);

				String name = mCursor.getString(2);
				statuses.add(name);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Adapter adapter = getListAdapter();
		// ArrayAdapter ids equal positions, so item is the tapped row's index. It is stored as
		// each entry's group id.
		int item = (int) adapter.getItemId((int) info.id);
		String status = statuses.get(item);
		String nets_chk;
		SharedPreferences MyDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if ("ru".equals(Locale.getDefault().getLanguage())) {
			nets_chk = "vk,ok,mm,fb,tw";
		} else {
			nets_chk = "fb,tw";
		}
		String selections = MyDefaultPrefs.getString("nets_checked", nets_chk);
		Boolean vk_chk;
		Boolean ok_chk;
		Boolean mm_chk;
		Boolean fb_chk;
		Boolean tw_chk;
		vk_chk = selections.contains("vk");
		ok_chk = selections.contains("ok");
		mm_chk = selections.contains("mm");
		fb_chk = selections.contains("fb");
		tw_chk = selections.contains("tw");

		if (vk_chk) {
			menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms);
		}
		if (ok_chk) {
			menu.add(item, IDM_OKs, 0, R.string.menu_okrus);
		}
		if (mm_chk) {
			menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);
		}
		if (fb_chk) {
			menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);
		}
		// Twitter is offered only up to 140 characters, photo and edit-send only up to 250. A
		// 200-character status therefore gets photo and edit but no Twitter entry.
		if (status.length() < 141) {
			if (tw_chk) {
				menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
			}
		}
		if (status.length() < 251) {
			if (vk_chk | fb_chk | tw_chk) {
				menu.add(item, IDM_PH, 0, R.string.menu_photos);
			}
			menu.add(item, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
		}
		menu.add(item, IDM_COPY, 0, R.string.menu_copy);
		menu.add(item, IDM_FVR, 0, R.string.menu_fvr);

		menu.add(item, IDM_SEND, 0, R.string.menu_send);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group id set in onCreateContextMenu, i.e. the row position in statuses.
		int row = item.getGroupId();
		String status = statuses.get(row);
		CharSequence t = "";

		switch (item.getItemId()) {

		case IDM_COPY:
			t = getString(R.string.send_copy);
			// Below Honeycomb only the older text clipboard exists; later versions store a
			// ClipData.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clippy = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clippy.setText(status);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData.newPlainText("simple text", status);
				clipboard.setPrimaryClip(clip);
			}
			break;

		case IDM_SEND:
			t = getString(R.string.send_share);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));
			break;

		case IDM_VKs:
			// Each network action checks connectivity first. Offline it starts nothing and shows
			// the no-internet toast instead.
			if (isOnline()) {
				t = getString(R.string.send_vk);
				Intent mIntent = new Intent(this, VkontakteActivity.class);
				mIntent.putExtra(KEY_STATUS, status);
				startActivity(mIntent);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;

		case IDM_FBs:
			if (isOnline()) {
				t = getString(R.string.send_fb);
				Intent mIntent = new Intent(this, FacebookActivity.class);
				mIntent.putExtra(KEY_STATUS, status);
				startActivity(mIntent);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;

		case IDM_OKs:
			if (isOnline()) {
				t = getString(R.string.send_ok);
				Intent mIntent = new Intent(this, OKActivity.class);
				mIntent.putExtra(KEY_STATUS, status);
				startActivity(mIntent);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;

		case IDM_TWs:
			if (isOnline()) {
				t = getString(R.string.send_tw);
				Intent mIntent = new Intent(this, TwitterActivity.class);
				mIntent.putExtra(KEY_STATUS, status);
				startActivity(mIntent);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;

		case IDM_MMs:
			if (isOnline()) {
				t = getString(R.string.send_mailru);
				Intent mIntent = new Intent(this, MMActivity.class);
				mIntent.putExtra(KEY_STATUS, status);
				startActivity(mIntent);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;

		case IDM_EDIT_SEND:

			if (isOnline()) {
				t = getString(R.string.send_edit);
				Intent mIntent = new Intent(this, MyStatusActivity.class);
				mIntent.putExtra(KEY_STATUS, status);
				startActivity(mIntent);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		
		// Unlike the network posts, the photo action starts without a connectivity check.
		case IDM_PH:
		
			t = getString(R.string.send_ph);
			Intent mIntent = new Intent(this, PhotoStatus.class);
			mIntent.putExtra(KEY_STATUS, status);
			startActivity(mIntent);
		
		break;
		
		// Opens the favorites database into the shared database field and stores the status under
		// the current Category. The helper is closed afterwards.
		case IDM_FVR:
			
			t = getString(R.string.send_fvr);
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
			database = dbOpenHelper.openDataBase();
			ExternalDbOpenHelper.addFVR(this,database, status, Category);
			dbOpenHelper.close();
			
			break;

		default:
			// если пункт обработан не был, вызываем метод родительского класса
			super.onContextItemSelected(item);
			break;
		}
		// создаем "тост" для всплывающей подсказки,
		// который можно отобразить на экране
		Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		// устанавливаем всплывающую подсказку по центру экрана
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		// Reports the item as handled for every id, including those passed to the superclass.
		return true;
	}

	// A custom method to fetch a string from an array of strings
	private String getStringFromArray(int arrayId, int stringId) {
		// Any failure, such as a missing array or an index out of range, leaves the empty default.
		String str = "";
		try {
			String[] array = getResources().getStringArray(arrayId);
			str = array[stringId];
		} catch (Exception e) {

		}
		return str;
	}

	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void showActivity(Class<?> cls) {
		Intent mIntent = new Intent(this, cls);
		startActivity(mIntent);
	}

	@Override
	public void onItemSelected(phrases.statuts.newpopupmenu.MenuItem item) {
		menu.dismiss();
		switch (item.getItemId()) {

		case SEARCH:
			showActivity(AdvancedSearchActivity.class);
			break;

		case BOOKMARK:
			super.onPause();

			// Saves Category, not menuIndex, with the first visible row. A later launch with mId
			// 1000 undoes the "ru" offset. commit writes synchronously before the toast.
			int position = listView.getFirstVisiblePosition();

			SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = dPrefs.edit();
			prefEditor.putInt("mId", Category);
			prefEditor.putInt("pos", position);
			prefEditor.commit();
			Toast.makeText(getApplicationContext(), R.string.set_bookmark, Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs the database read off the UI thread. st is set only after the load completes, so
	 * setUpList runs only after a finished read.
	 */
	public class StatusDataLoad extends AsyncTask<Integer, Void, Void> {
		private boolean st;
		private String result;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Integer... mId) {

			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB_NAME);
			// This runs off the UI thread. fillStatuses only builds lists, and setUpList hands them
			// to the adapter later on the UI thread.
			database = dbOpenHelper.openDataBase();
			fillStatuses(mId[0]);
			dbOpenHelper.close();
			st = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Skips building the list when the activity is already finishing. onDestroy then
			// dismisses the dialog.
			if (!IdevOwnSqliteDbActivity.this.isFinishing()) {
				if (st) {
					setUpList();
				} else {
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				}
				dismissProgressDialog();
			}
		}
	}

}
