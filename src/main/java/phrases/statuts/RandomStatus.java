/*
 * Shows phrases one per page in a swipeable pager, and lets the user copy, share or favourite the
 * current phrase or pass it to a per-network send screen. onCreate picks the data source from the
 * "mId" extra: either a phrase list handed in by the intent (search results with mId 2000, or menu
 * index 1 in Russian) or one category read from a per-language SQLite database by fillStatuses.
 * The index sId tracks the visible page. The pager listener, the next/prev/random buttons, the
 * context menu and showSendActivity all share it and read statuses.get(sId). Bookmarks store
 * category and position in default shared preferences, and they are restored when the activity is
 * started with mId 1000.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.FacebookActivity;
import phrases.statuts.moimir.MMActivity;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.newpopupmenu.PopupMenu;
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

/**
 * Hosts the pager screen and handles the header popup menu, whose item ids are the SEARCH and
 * BOOKMARK constants.
 */
public class RandomStatus extends FragmentActivity implements
		PopupMenu.OnItemSelectedListener {

	static final String TAG = "myLogs";
	private SQLiteDatabase database;
	String DB_NAME;
	private static final String DB = "statuses";
	private static final String TABLE_NAME = "statuses";

	private static final String STATUS_ID = "code";
	private static final String DB_MY = "mystatuses";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	/**
	 * statuscode, catcode, statuses and fvrFlag are parallel lists indexed by pager position, so
	 * entry sId in each describes the phrase on screen.
	 */
	private ArrayList<String> statuscode;
	private ArrayList<String> catcode;
	private ArrayList<String> statuses;
	private ArrayList<Integer> fvrFlag;
	private String selectedStatus;
	/**
	 * Position of the visible page. Page swipes, the navigation buttons and bookmark restore all
	 * keep it in step with the pager.
	 */
	private int sId = 0;
	/**
	 * Database category of the current phrase. It is used when saving a favourite and when writing
	 * a bookmark.
	 */
	private int Category = 1;
	/**
	 * Set to BOOKMARK only when the activity was opened with mId 1000, so that onCreate then jumps
	 * to the stored position.
	 */
	private int mark = 0;
	private String lang;
	/**
	 * BOOKMARK and SEARCH are popup item ids. BOOKMARK is also the request code used when opening
	 * the list screen.
	 */
	private static final int BOOKMARK = 1;
	private static final int SEARCH = 0;
	ViewPager pager;
	PagerAdapter pagerAdapter;
	/**
	 * Number of pages reported by the adapter. It must equal statuses.size(), because getItem
	 * indexes statuses directly.
	 */
	int ST_COUNT = 0;
	private ImageButton ibOperationMore;
	PopupMenu menu;
	/**
	 * Item ids for the long-press context menu, handled in onContextItemSelected.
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
	public static final int IDM_FVR = 211;
	public static final int IDM_PH = 212;
	public static final int IDM_DEL = 214;
	private int mId, menuIndex;
	static final String KEY_STATUS = "status";

	@Override
	@SuppressLint("Recycle")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		setContentView(R.layout.onestatus);
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);
		pager = findViewById(R.id.pager);
		lang = Locale.getDefault().getLanguage();
		// getExtras() is read without a null check, so every caller must supply an "mId" extra.
		mId = getIntent().getExtras().getInt("mId");
		sId = getIntent().getExtras().getInt("sId", 0);
		int savedCategory = 0;
		// Bookmark mode turns the stored category back into a menu index. In Russian the menu
		// index is one higher than the category, for example a saved category 3 gives mId 4, and
		// the later decrement turns it back into 3 before fillStatuses.
		if (mId == 1000) {
			mark = BOOKMARK;
			savedCategory = prefs.getInt("mId", 0);
			if ("ru".equals(lang)) {
				mId = savedCategory + 1;
			} else
				mId = savedCategory;
		}
		// For mId 2000 the index is past the array, so the caught exception leaves the title
		// empty. The header text is replaced below by the search count anyway.
		String senderTitle = getStringFromArray(R.array.senderMenu, mId);
		TypedArray senderIcons = getResources().obtainTypedArray(
				R.array.sender_icons);
		ImageView img = findViewById(R.id.option_icon1);
		menu = new PopupMenu(this);
		menu.setHeaderTitle("Menu");
		menu.setOnItemSelectedListener(this);
		menu.add(SEARCH, R.string.search).setIcon(
				getResources().getDrawable(R.drawable.search32));
		menu.add(BOOKMARK, R.string.bookmark).setIcon(
				getResources().getDrawable(R.drawable.bookmark));
		ibOperationMore = findViewById(R.id.more);
		ibOperationMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				menu.show(v);
			}
		});
		ImageView sender2 = findViewById(R.id.sms_sender2);
		// Keeps the index as it was before the Russian decrement in the else branch, so the list
		// screen, the header icon and the context menu check see the original menu index.
		menuIndex = mId;
		sender2.setImageResource(R.drawable.lists);
		sender2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showListStatus(menuIndex);
				finish();
			}
		});
		TextView count = findViewById(R.id.count);
		count.setVisibility(View.GONE);
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				Log.d(TAG, "onPageSelected, position = " + position);
				sId = position;
			}

			@Override
			public void onPageScrolled(final int position,
					final float positionOffset, final int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
			}
		});
		// Russian menu index 1 gets its phrases and categories ready-made from the intent, so no
		// database is queried and ST_COUNT comes from the list size.
		if ((menuIndex == 1) & "ru".equals(lang)) {
			sender2.setVisibility(View.GONE);
			ibOperationMore.setVisibility(View.GONE);
			catcode = new ArrayList<String>();
			statuses = new ArrayList<String>();
			catcode = getIntent().getExtras().getStringArrayList("cArray");
			statuses = getIntent().getExtras().getStringArrayList("sArray");
			ST_COUNT = statuses.size();
		} else if (mId == 2000) {
			sender2.setVisibility(View.GONE);
			ibOperationMore.setVisibility(View.GONE);
			statuscode = new ArrayList<String>();
			catcode = new ArrayList<String>();
			statuses = new ArrayList<String>();
			fvrFlag = new ArrayList<Integer>();
			statuscode = getIntent().getExtras().getStringArrayList("idArray");
			catcode = getIntent().getExtras().getStringArrayList("cArray");
			statuses = getIntent().getExtras().getStringArrayList("sArray");
			fvrFlag = getIntent().getExtras().getIntegerArrayList("fArray");
			ST_COUNT = statuses.size();
		} else {
			sender2.setVisibility(View.GONE);
			// The database name follows the device language, for example "statuses_de". Russian
			// menu indices are shifted down by one to match the stored category numbers.
			if ("ru".equals(lang)) {
				DB_NAME = "statuses_ru";
				mId--;
			} else {
				DB_NAME = "statuses_" + lang;
			}
			fillStatuses(mId);
		}
		TextView mTextView = findViewById(R.id.hello);
		// For search results the header shows the search icon and the hit count, for example ":
		// 12" appended to the label.
		if (mId == 2000) {
			img.setImageResource(R.drawable.search);
			mTextView.setText(getString(R.string.search_result1) + ": "
					+ ST_COUNT);
		} else {
			img.setImageResource(senderIcons.getResourceId(menuIndex, -1));
			mTextView.setText(senderTitle);
		}
		senderIcons.recycle();
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(sId);
		// The bookmark position from preferences overrides any sId passed in the intent.
		if (mark == BOOKMARK) {
			sId = prefs.getInt("pos", 0);
			pager.setCurrentItem(sId);
			Toast.makeText(getApplicationContext(), R.string.your_bookmark,
					Toast.LENGTH_SHORT).show();
		}
		ImageView editMenu = findViewById(R.id.edit_menu);
		ImageView imageStatus = findViewById(R.id.img_status);
		ImageView contextMenu = findViewById(R.id.context_menu);
		registerForContextMenu(contextMenu);

		String locale1 = Locale.getDefault().getLanguage();
		// The enabled networks are a comma-separated preference string matched by substring. When
		// the preference is unset, Russian devices enable all five networks and other locales only
		// fb and tw.
		String nets_chk = "ru".equals(locale1) ? "vk,ok,mm,fb,tw" : "fb,tw";
		String selections = prefs.getString("nets_checked", nets_chk);
		Boolean vk = selections.contains("vk");
		Boolean ok = selections.contains("ok");
		Boolean mm = selections.contains("mm");
		Boolean fb = selections.contains("fb");
		Boolean tw = selections.contains("tw");
		ImageView vkMenu = findViewById(R.id.imageVk);
		ImageView fbMenu = findViewById(R.id.imageFb);
		ImageView twMenu = findViewById(R.id.imageTw);
		ImageView okMenu = findViewById(R.id.imageOk);
		ImageView mmMenu = findViewById(R.id.imageMm);
		if (!vk)
			vkMenu.setVisibility(View.GONE);
		if (!ok)
			okMenu.setVisibility(View.GONE);
		if (!mm)
			mmMenu.setVisibility(View.GONE);
		if (!fb)
			fbMenu.setVisibility(View.GONE);
		if (!tw)
			twMenu.setVisibility(View.GONE);
		editMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(MyStatusActivity.class);
			}
		});
		imageStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(PhotoStatus.class);
			}
		});
		contextMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				openContextMenu(v);
			}
		});
		vkMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(VkontakteActivity.class);
			}
		});
		fbMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(FacebookActivity.class);
			}
		});
		twMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(TwitterActivity.class);
			}
		});
		okMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(OKActivity.class);
			}
		});
		mmMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSendActivity(MMActivity.class);
			}
		});
		ImageView btnNext = findViewById(R.id.next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Next and prev clamp sId to the range 0 to ST_COUNT-1 instead of wrapping.
				if (sId == ST_COUNT - 1) {
					sId = ST_COUNT - 1;
				} else {
					sId++;
				}
				pager.setCurrentItem(sId);
			}
		});
		ImageView btnPrev = findViewById(R.id.prev);
		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (sId == 0) {
					sId = 0;
				} else {
					--sId;
				}
				pager.setCurrentItem(sId);
			}
		});
		ImageView btnRnd = findViewById(R.id.random);
		btnRnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Random rand = new Random();
				// Picks a uniform index from 0 to ST_COUNT-1. The pager listener then confirms sId
				// when the page changes.
				sId = rand.nextInt(ST_COUNT);
				pager.setCurrentItem(sId);
			}
		});
	}

	/**
	 * Opens the list screen for the given menu index, using BOOKMARK as the request code. The
	 * caller finishes this activity right after.
	 */
	private void showListStatus(long id) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) id);
		Intent intent = new Intent(this, IdevOwnSqliteDbActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, BOOKMARK);

	}

	/**
	 * Loads every phrase of one category into statuscode and statuses and adds one to ST_COUNT per
	 * row. Since ST_COUNT starts at 0 and this runs once from onCreate, the count matches the list
	 * size.
	 */
	private void fillStatuses(final int id) {
		Category = id;
		// The "sortst" preference is used as the ORDER BY clause. When it is unset, null means no
		// ordering is applied.
		String sort = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("sortst", null);
		statuscode = new ArrayList<String>();
		statuses = new ArrayList<String>();
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				DB_NAME);
		database = dbOpenHelper.openDataBase();
		Cursor cursor = database.query(TABLE_NAME, new String[] {
				STATUS_ID, STATUS_CATEGORY, STATUS_TEXT }, STATUS_CATEGORY + " like '"
				+ Category + "'", null, null, null, sort);
		// moveToFirst followed by isAfterLast skips the loop for a category with no rows, which
		// leaves ST_COUNT at 0.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			do {
				String code = cursor.getString(0);
				statuscode.add(code);
				String name = cursor.getString(2);
				statuses.add(name);
				ST_COUNT++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbOpenHelper.close();
	}

	/**
	 * Builds the long-press menu for the phrase currently on screen. It also caches the phrase in
	 * selectedStatus and updates Category, so that the favourite action saves the right text and
	 * category.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		selectedStatus = statuses.get(sId);

		// In the Russian intent-list mode the category comes from catcode for the current page,
		// because fillStatuses never ran.
		if ((menuIndex == 1) & "ru".equals(lang)) {
			Category = Integer.parseInt(catcode.get(sId));
		}
		int flagFvr = 0;
		if (mId == 2000) {
			// Only search results carry favourite flags; in other modes flagFvr stays 0, so "add
			// to favourites" is always offered. A search result keeps its own category.
			flagFvr = fvrFlag.get(sId);
			Category = getIntent().getExtras().getIntegerArrayList("cArray").get(sId);
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String locale1 = Locale.getDefault().getLanguage();
		String nets_chk = "ru".equals(locale1) ? "vk,ok,mm,fb,tw" : "fb,tw";
		String selections = prefs.getString("nets_checked", nets_chk);
		Boolean vk = selections.contains("vk");
		Boolean ok = selections.contains("ok");
		Boolean mm = selections.contains("mm");
		Boolean fb = selections.contains("fb");
		Boolean tw = selections.contains("tw");
		if (vk)
			menu.add(0, IDM_VKs, 0, R.string.menu_vkcoms);
		if (ok)
			menu.add(0, IDM_OKs, 0, R.string.menu_okrus);
		if (mm)
			menu.add(0, IDM_MMs, 0, R.string.menu_mmrus);
		if (fb)
			menu.add(0, IDM_FBs, 0, R.string.menu_fbcoms);
		// Twitter is offered only for phrases of at most 140 characters. Photo and edit-and-send
		// are offered only for phrases of at most 250, and photo also needs vk, fb or tw enabled.
		if (selectedStatus.length() < 141)
			if (tw)
				menu.add(0, IDM_TWs, 0, R.string.menu_twcoms);
		if (selectedStatus.length() < 251) {
			if (vk | fb | tw)
				menu.add(0, IDM_PH, 0, R.string.menu_photos);
			menu.add(0, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
		}
		menu.add(0, IDM_COPY, 0, R.string.menu_copy);
		// The favourite entry is hidden only when a search result is already flagged as a
		// favourite.
		if (flagFvr == 0)
			menu.add(0, IDM_FVR, 0, R.string.menu_fvr);
		menu.add(0, IDM_SEND, 0, R.string.menu_send);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(final MenuItem item) {
		CharSequence t = "";
		switch (item.getItemId()) {
		case IDM_VKs:
			if (isOnline()) {
				t = getString(R.string.send_vk);
				showSendActivity(VkontakteActivity.class);
			} else
				t = getString(R.string.send_noinet);
			break;
		case IDM_OKs:
			if (isOnline()) {
				t = getString(R.string.send_ok);
				showSendActivity(OKActivity.class);
			} else
				t = getString(R.string.send_noinet);
			break;
		case IDM_FBs:
			if (isOnline()) {
				t = getString(R.string.send_fb);
				showSendActivity(FacebookActivity.class);
			} else
				t = getString(R.string.send_noinet);
			break;
		case IDM_TWs:
			if (isOnline()) {
				t = getString(R.string.send_tw);
				showSendActivity(TwitterActivity.class);
			} else

				t = getString(R.string.send_noinet);
			break;
		case IDM_MMs:
			if (isOnline()) {
				t = getString(R.string.send_mailru);
				showSendActivity(MMActivity.class);
			} else

				t = getString(R.string.send_noinet);
			break;
		case IDM_EDIT_SEND:
			if (isOnline()) {
				t = getString(R.string.send_edit);
				showSendActivity(MyStatusActivity.class);
			} else
				t = getString(R.string.send_noinet);
			break;
		// Appends the cached phrase and its category to the separate favourites database through
		// the helper, then closes the helper.
		case IDM_FVR:
			t = getString(R.string.send_fvr);
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
					DB_MY);
			database = dbOpenHelper.openDataBase();
			ExternalDbOpenHelper.addFVR(this, database, selectedStatus, Category);
			dbOpenHelper.close();
			break;
		case IDM_COPY:
			t = getString(R.string.send_copy);
			// Below Honeycomb only the older text clipboard API exists. Newer versions store the
			// phrase as a plain-text ClipData.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clippy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clippy.setText(selectedStatus);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData
						.newPlainText("simple text", selectedStatus);
				clipboard.setPrimaryClip(clip);
			}
			break;
		case IDM_PH:
			if (isOnline()) {
				t = getString(R.string.send_ph);
				showSendActivity(PhotoStatus.class);
			} else
				t = getString(R.string.send_noinet);
			break;
		// Offers the phrase to any app that accepts plain text, through the system chooser.
		case IDM_SEND:
			t = getString(R.string.send_share);
			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, selectedStatus);
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.send_share2)));
			break;
		default:
			super.onContextItemSelected(item);
		}
		Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return true;
	}

	/**
	 * Treats a network as usable when the active connection is connected or still connecting. No
	 * active network counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the given screen with the text of the visible page under KEY_STATUS. It reads
	 * statuses at sId, not selectedStatus, so the toolbar icons need no context menu first.
	 */
	private void showSendActivity(final Class<?> claz) {
		String status = statuses.get(sId);
		Intent intent = new Intent(this, claz);
		intent.putExtra(KEY_STATUS, status);
		startActivity(intent);
	}

	private void showActivity(final Class<?> claz) {
		Intent intent = new Intent(this, claz);
		startActivity(intent);
	}

	/**
	 * Returns the entry at that position of the string-array resource, or the initial empty value
	 * if the lookup throws, for example when the position is out of range.
	 */
	private String getStringFromArray(final int res, final int position) {
		String s = "";
		try {
			String[] bases = this.getResources().getStringArray(res);
			s = bases[position];
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Creates one PageFragment per phrase on demand. Because it is a state pager adapter, pages
	 * that are off screen may be destroyed and later rebuilt from statuses.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public MyFragmentPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			return PageFragment.newInstance(statuses.get(position));
		}

		@Override
		public int getCount() {
			return ST_COUNT;
		}
	}

	/**
	 * Handles the header popup. BOOKMARK saves Category and sId under "mId" and "pos", which is
	 * what onCreate reads back in bookmark mode. SEARCH opens the advanced search and finishes
	 * this screen.
	 */
	@Override
	public void onItemSelected(phrases.statuts.newpopupmenu.MenuItem item) {
		menu.dismiss();
		switch (item.getItemId()) {
		case BOOKMARK:
			super.onPause();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt("mId", Category);
			prefEditor.putInt("pos", sId);
			// commit writes synchronously, so the bookmark is stored before the confirmation toast
			// appears.
			prefEditor.commit();
			Toast.makeText(getApplicationContext(), R.string.set_bookmark,
					Toast.LENGTH_SHORT).show();
			break;
		case SEARCH:
			showActivity(AdvancedSearchActivity.class);
			finish();
			break;
		default:
			break;
		}

	}
}
