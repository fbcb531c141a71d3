/*
 * Lists previously published statuses from the statuslog table of the "mystatuses" database,
 * highest code first. StatusDataLoad reads the table into parallel lists off the UI thread behind
 * a progress dialog, and setUpList then binds the texts to the list. Tapping a row toasts the
 * networks it was sent to and its time. Long-pressing opens a context menu, built from the saved
 * network choices and the text length, that copies, shares, resends to a network, opens the edit
 * or photo screens, or deletes the whole log.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.FacebookActivity;
import phrases.statuts.moimir.MMActivity;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

public class History extends ListActivity {

	/**
	 * Extra key under which every launched screen receives the status text.
	 */
	static final String KEY_STATUS = "status";
	/**
	 * Context menu item ids; onContextItemSelected switches on them.
	 */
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
	public static final int IDM_DELALL = 212;
	public static final int IDM_PH = 214;
	/**
	 * Parallel lists: index i in every list is the same log row. They are filled together in
	 * fillStatuses and read by list position.
	 */
	private ArrayList<String> statuscode, statuses;
	private ArrayList<Integer> vkFlags, okFlags, mailruFlags,
			facebookFlags, twitterFlags;
	private ArrayList<Long> times;
	private ListView listView;
	private static final String DB = "mystatuses";
	private static final String TABLE_LOG = "statuslog";
	private static final String STATUS_ID = "code";
	private static final String STATUS_TEXT = "statustext";
	private static final String NET_VK = "vk";
	private static final String NET_OK = "ok";
	private static final String NET_MM = "mm";
	private static final String NET_FB = "fb";
	private static final String NET_TW = "tw";
	private static final String STATUS_TIME = "data";

	private SQLiteDatabase database;

	/**
	 * Created lazily by showProgressDialog and reused for later shows.
	 */
	ProgressDialog pDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslist);

		// Google ADs
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(History.this, adView));
		adView.loadAd(adRequest);

		String mHello = getString(R.string.history);

		ImageView img = findViewById(R.id.option_icon1);
		TextView mTextView = findViewById(R.id.hello);

		img.setImageResource(R.drawable.history);
		mTextView.setText(mHello);

		ImageButton more = findViewById(R.id.more);
		more.setVisibility(View.INVISIBLE);
		more.setClickable(false);

		// The list and its listeners are set up only when the load finishes, in onPostExecute.
		new StatusDataLoad().execute();
	}

	private void showProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	}

	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog from outliving the activity window.
		dismissProgressDialog();
		super.onDestroy();
	}

	private void setUpList() {
		// The adapter shows only the texts; the other parallel lists are read by position in the
		// listeners.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.my_list_row2,
				statuses));
		listView = getListView();
		registerForContextMenu(this.getListView());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Builds a " -- " separated list of the networks whose flag is 1 for this row, in
				// the order vk, ok, mm, fb, tw.
				String nets = "";
				int vk2 = vkFlags.get(position);
				int ok2 = okFlags.get(position);
				int mm2 = mailruFlags.get(position);
				int fb2 = facebookFlags.get(position);
				int tw2 = twitterFlags.get(position);
				if (vk2 == 1)
					nets = getString(R.string.vk) + " -- ";
				if (ok2 == 1)
					nets += getString(R.string.ok) + " -- ";
				if (mm2 == 1)
					nets += getString(R.string.mm) + " -- ";
				if (fb2 == 1)
					nets += getString(R.string.fb) + " -- ";
				if (tw2 == 1)
					nets += getString(R.string.tw) + " -- ";
				// When no flag is 1, nets still holds the initial empty literal, so the favourites
				// label is shown instead.
				if (nets == "")
					nets = getString(R.string.fvr) + " -- ";
				String pubdata = getFormattedDate(times.get(position));
				Toast.makeText(
						getApplicationContext(),
						nets + pubdata + " -- -- "
								+ getString(R.string.adv_context), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	// load the status log
	private void fillStatuses() {
		statuscode = new ArrayList<String>();
		statuses = new ArrayList<String>();
		vkFlags = new ArrayList<Integer>();
		okFlags = new ArrayList<Integer>();
		mailruFlags = new ArrayList<Integer>();
		facebookFlags = new ArrayList<Integer>();
		twitterFlags = new ArrayList<Integer>();
		times = new ArrayList<Long>();
		// Sorting descending by code puts the highest codes first. The eight columns are then read
		// by index in exactly this order.
		Cursor cursor = database.query(TABLE_LOG, new String[] {
				STATUS_ID, STATUS_TEXT, NET_VK, NET_OK, NET_MM,
				NET_FB, NET_TW, STATUS_TIME }, null, null, null,
				null, STATUS_ID + " DESC");
		// moveToFirst followed by isAfterLast skips the loop on an empty table, leaving every list
		// empty.
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
			do {
				String code = cursor.getString(0);
				statuscode.add(code);
				String name = cursor.getString(1);
				statuses.add(name);
				Integer vk = cursor.getInt(2);
				vkFlags.add(vk);
				Integer ok = cursor.getInt(3);
				okFlags.add(ok);
				Integer mm = cursor.getInt(4);
				mailruFlags.add(mm);
				Integer fb = cursor.getInt(5);
				facebookFlags.add(fb);
				Integer tw = cursor.getInt(6);
				twitterFlags.add(tw);
				// The time is read as an int and widened to long; getFormattedDate treats it as
				// seconds.
				long data = cursor.getInt(7);
				times.add(data);
			} while (cursor.moveToNext());
		cursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Adapter adapter = getListAdapter();
		// For an ArrayAdapter the item id is the position, so item is the row index into statuses.
		// It is passed as the group id of every entry, so onContextItemSelected can recover the
		// row.
		int item = (int) adapter.getItemId((int) info.id);
		String status = statuses.get(item);

		// The default network selection is fb and tw, or all five when the device language is
		// Russian. The nets_checked preference overrides it when set.
		String nets_chk = "fb,tw";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String lang = Locale.getDefault().getLanguage();
		if ("ru".equals(lang))
			nets_chk = "vk,ok,mm,fb,tw";

		String selections = prefs.getString("nets_checked", nets_chk);

		// Substring tests on the comma list; for example, "vk,fb" enables only vk and fb.
		Boolean vk = selections.contains("vk");
		Boolean ok = selections.contains("ok");
		Boolean mm = selections.contains("mm");
		Boolean fb = selections.contains("fb");
		Boolean tw = selections.contains("tw");

		if (vk)
			menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms);
		if (ok)
			menu.add(item, IDM_OKs, 0, R.string.menu_okrus);
		if (mm)
			menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);
		if (fb)
			menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);
		// The Twitter entry appears only for texts of at most 140 characters.
		if (status.length() < 141) {
			if (tw)
				menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
		}
		// Photo and edit-send appear for texts of up to 250 characters, and photo also needs vk,
		// fb or tw. For example, a 200-character text with "fb,tw" gets photo and edit but no
		// Twitter entry.
		if (status.length() < 251) {
			if (vk | fb | tw)
				menu.add(item, IDM_PH, 0, R.string.menu_photos);
			menu.add(item, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
		}
		menu.add(item, IDM_COPY, 0, R.string.menu_copy);
		menu.add(item, IDM_DELALL, 0, R.string.menu_delall);
		menu.add(item, IDM_SEND, 0, R.string.menu_send);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id is the row index set in onCreateContextMenu.
		int row = item.getGroupId();
		String status = statuses.get(row);
		// Message for the toast shown after the switch; it stays empty for unhandled ids.
		CharSequence t = "";

		switch (item.getItemId()) {
		case IDM_COPY:
			t = getString(R.string.send_copy);
			// Below Honeycomb only the older android.text clipboard is used; newer versions take a
			// ClipData.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clippy = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clippy.setText(status);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData
						.newPlainText("simple text", status);
				clipboard.setPrimaryClip(clip);
			}
			break;
		case IDM_MMs:
			// Network screens open only when a connection is active or starting; otherwise only
			// the no-internet toast is shown.
			if (isOnline()) {
				t = getString(R.string.send_mailru);
				Intent intent = new Intent(this, MMActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;
		case IDM_VKs:
			if (isOnline()) {
				t = getString(R.string.send_vk);
				Intent intent = new Intent(this, VkontakteActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;
		case IDM_FBs:
			if (isOnline()) {
				t = getString(R.string.send_fb);
				Intent intent = new Intent(this, FacebookActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;
		case IDM_TWs:
			if (isOnline()) {
				t = getString(R.string.send_tw);
				Intent intent = new Intent(this, TwitterActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;

		case IDM_OKs:
			if (isOnline()) {
				t = getString(R.string.send_ok);
				Intent intent = new Intent(this, OKActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;
		case IDM_SEND:
			t = getString(R.string.send_share);
			// Sharing goes through the system chooser and has no connectivity check.
			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);

			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.send_share2)));
			break;
		case IDM_EDIT_SEND:
			if (isOnline()) {
				t = getString(R.string.send_edit);
				Intent intent = new Intent(this, MyStatusActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;
		case IDM_PH:
			if (isOnline()) {
				t = getString(R.string.send_ph);
				Intent intent = new Intent(this, PhotoStatus.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			}
			t = getString(R.string.send_noinet);
			break;
		case IDM_DELALL:
			t = getString(R.string.send_del);
			AlertDialog.Builder added_bld = new AlertDialog.Builder(this);
			added_bld
					.setMessage(R.string.delall)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
											History.this, DB);
									database = dbOpenHelper.openDataBase();
									// A null where clause deletes every row of the log.
									database.delete(TABLE_LOG, null, null);
									dbOpenHelper.close();
									// Finishing and starting a new History instance reloads the
									// now empty list.
									finish();
									Intent intent = new Intent(History.this,
											History.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alert = added_bld.create();
			alert.setTitle(R.string.menu_delall);
			alert.show();
			break;
		default:
			super.onContextItemSelected(item);
			break;
		}
		// A toast is shown for every selection, and for delete-all it appears as soon as the
		// prompt opens, before confirmation.
		Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return true;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Online means an active network exists and is connected or still connecting.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getFormattedDate(long time) {
		// Converts seconds to milliseconds; for example, 60 becomes 60000 ms, one minute after the
		// epoch. It is formatted in the default time zone as day, short month, year and hour 1–24
		// (kk).
		Date myDate = new Date(time * 1000);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"d MMM yyyy kk:mm:ss");
		String dateAsString = simpleDateFormat.format(myDate);
		return dateAsString;
	}

	/**
	 * Runs the log query off the UI thread; onPreExecute and onPostExecute run on the UI thread
	 * before and after it.
	 */
	public class StatusDataLoad extends AsyncTask<Void, Void, Void> {

		private boolean loaded;

		private String result;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {

			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
					getApplicationContext(), DB);
			// Assigns the activity's database field, which fillStatuses reads. The connection is
			// closed as soon as the lists are filled.
			database = dbOpenHelper.openDataBase();
			fillStatuses();

			dbOpenHelper.close();
			loaded = true;
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Nothing is touched, not even the dialog, if the activity is already finishing when
			// the load completes.
			if (!isFinishing()) {
				if (loaded) {
					setUpList();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							result, Toast.LENGTH_LONG);
					toast.show();
				}
				dismissProgressDialog();
			}
		}

	}

}
