/*
 * Shows saved statuses one per page in a swipeable pager, for one category or for every category
 * when the "mId" extra is -1, and lets the user step through them, jump at random, copy, share,
 * send to social networks, add, edit or delete them. onCreate first loads the rows into three
 * parallel lists (code, category, text) through fillStatuses and the categories through
 * fillCatData, then builds the pager. The field sId holds the current page index and is what the
 * buttons, the context menu and showSendActivity read. Add, edit and delete do not patch the
 * lists; they end in setData, which restarts the activity at the same category and index so
 * everything reloads from the database.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

@SuppressWarnings("deprecation")
public class FVRRandomStatus extends FragmentActivity {

    /**
     * Tag for the Log calls, such as the page-change trace.
     */
    static final String TAG = "myLogs";
	/**
	 * Number of real rows loaded by fillStatuses; it is also the pager's page count and the upper
	 * bound for the next and random buttons.
	 */
	int ST_COUNT = 0;
	private SQLiteDatabase database;
	/**
	 * Index into the parallel lists of the status on screen; swipes, next, prev and random keep it
	 * equal to the pager's current item.
	 */
	private int sId = 0;
	/**
	 * Category code passed in by the caller; -1 means statuses of all categories are loaded.
	 */
	private int mId;

	/**
	 * Table and column names; the code column of each table is read as a string and compared with
	 * status category values as text.
	 */
	private static final String TABLE_CAT = "mycategories";
	private static final String CAT_ID = "code";
	private static final String CAT_NAME = "cat_name";
	private static final String TABLE_MY = "mystatuses";
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
    private static final String DB_MY = "mystatuses";

	/**
	 * Menu item ids shared by onCreateContextMenu, which adds them, and onContextItemSelected,
	 * which switches on them.
	 */
	public static final int IDM_COPY = 203;
	public static final int IDM_SEND = 204;
	public static final int IDM_VKs = 205;
	public static final int IDM_OKs = 206;
	public static final int IDM_FBs = 207;
	public static final int IDM_TWs = 208;
	public static final int IDM_MMs = 209;
	public static final int IDM_EDIT = 210;
	public static final int IDM_DEL = 211;
	public static final int IDM_DELALL = 212;
	public static final int IDM_PH = 214;
	public static final int IDM_ADD = 215;
	public static final int IDM_EDIT_SEND = 216;

	/**
	 * Category of the status captured when the context menu opens, parsed to int; the delete-all
	 * filter and the edit dialog's starting spinner position read it.
	 */
	private int Category = 1;
	/**
	 * Parallel category lists from fillCatData: the same index gives a code and its display name.
	 */
	private ArrayList<String> catname;
	private ArrayList<String> catcode;
	/**
	 * Text, code and category of the row at sId, captured in onCreateContextMenu and used by the
	 * menu actions and CustomDialog3.
	 */
	private String selectedStatus, selectedCode, selectedCat;
	/**
	 * Parallel status lists: the same index refers to the same table row. When the query finds
	 * nothing they hold one placeholder entry with code "-1".
	 */
	private ArrayList<String> statuses;
	private ArrayList<String> statuscode;
	private ArrayList<String> statuscat;
	/**
	 * Dialog mode for CustomDialog3: 1 adds a new status, 2 edits the selected one.
	 */
	private int flag;

    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Intent extra key under which the status text reaches the send and edit activities.
     */
    static final String KEY_STATUS = "status";

    /**
     * Builds the screen in order: ad, toolbar buttons, data, title, then pager. fillStatuses must
     * run before the adapter is set, because getCount and getItem read ST_COUNT and statuses.
     */
    @SuppressLint("Recycle")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.onestatus);

		// Конфигурируем рекламу Гугл
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);

		pager = findViewById(R.id.pager);

		// The caller must supply extras with "mId"; "sId" defaults to 0, the first page.
		mId = getIntent().getExtras().getInt("mId");
		sId = getIntent().getExtras().getInt("sId", 0);

		ImageView img = findViewById(R.id.option_icon1);

		ImageButton more = findViewById(R.id.more);
		more.setImageResource(R.drawable.search32);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AdvancedSearchActivity.class);
				startActivity(i);
				// Search opens AdvancedSearchActivity and closes this screen, so Back does not
				// return here.
				finish();
			}
		});

		ImageView sender2 = findViewById(R.id.sms_sender2);
		sender2.setImageResource(R.drawable.lists);
		sender2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the list screen for the same category and closes this one; the button is
				// hidden right after setup.
				showListStatus(mId);
                finish();
			}
		});

		final TextView count = findViewById(R.id.count);
        count.setVisibility(View.GONE);
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected, position = " + position);
				// Keeps sId on the visible page after a swipe, so menu and send actions use the
				// text the user sees.
				sId = position;
				
			}

			public void onPageScrollStateChanged(int state) {
				
			}
		});
		sender2.setVisibility(View.GONE);

		// With no rows fillStatuses returns 0 and finish is requested. finish does not return from
		// onCreate, so the rest still runs against the single placeholder entry.
		ST_COUNT = fillStatuses(mId);
		if (ST_COUNT <= 0) this.finish();

        TextView mTextView = findViewById(R.id.hello);

		fillCatData();

        img.setImageResource(R.drawable.sm0);

		if (mId == -1) {
			mTextView.setText(getString(R.string.all_st));
		} else {
			// catcode stores codes as strings, so mId is converted before the lookup. The position
			// found in catcode is the matching position in catname.
			int catpos = catcode.indexOf(Integer.toString(mId));
			mTextView.setText(catname.get(catpos));
		}

        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

		// Opens on the page given by "sId"; after a restart through setData this brings the user
		// back to the same index.
		pager.setCurrentItem(sId);

        ImageView editMenu = findViewById(R.id.edit_menu);
        ImageView imageStatus = findViewById(R.id.img_status);
        ImageView contextMenu = findViewById(R.id.context_menu);

        // Registering the icon lets openContextMenu on it build the menu through
        // onCreateContextMenu.
        registerForContextMenu(contextMenu);

        // The default network list depends on device language: Russian gets all five codes, other
        // languages only "fb,tw". A stored "nets_checked" value overrides it. A network counts as
        // on when its two-letter code appears anywhere in the string, so "fb,tw" hides the vk, ok
        // and mm icons.
        String nets_chk;
        if (("ru").equals(Locale.getDefault().getLanguage())) {
            nets_chk = "vk,ok,mm,fb,tw";
        }
        else {
            nets_chk = "fb,tw";
        }
        String selections = prefs.getString("nets_checked",nets_chk);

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

        if (!vk) vkMenu.setVisibility(View.GONE);
        if (!ok) okMenu.setVisibility(View.GONE);
        if (!mm) mmMenu.setVisibility(View.GONE);
        if (!fb) fbMenu.setVisibility(View.GONE);
        if (!tw) twMenu.setVisibility(View.GONE);

        // Each icon passes the current page's text to its activity through showSendActivity.
        // Unlike the matching context-menu items, these handlers do not call isOnline first.
        editMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(MyStatusActivity.class);
            }
        });

        imageStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(PhotoStatus.class);
            }
        });

        contextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(view);
            }
        });

        vkMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(VkontakteActivity.class);
            }
        });

        fbMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(FacebookActivity.class);
            }
        });

        twMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(TwitterActivity.class);
            }
        });

        okMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(OKActivity.class);
            }
        });

        mmMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendActivity(MMActivity.class);
            }
        });

        ImageView btnNext = findViewById(R.id.next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next stops at the last index: with 5 statuses, sId stays at 4. Prev below stops
                // at 0 the same way.
                if (sId == ST_COUNT - 1) {
                    sId = ST_COUNT - 1;
                } else sId++;
                pager.setCurrentItem(sId);
            }
        });

        ImageView btnPrev = findViewById(R.id.prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sId == 0) {
                    sId = 0;
                } else sId--;
                pager.setCurrentItem(sId);
            }
        });

        ImageView btnRnd = findViewById(R.id.random);
        btnRnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nextInt(ST_COUNT) returns 0 to ST_COUNT - 1, so with 10 statuses any page from 0
                // to 9 can be chosen, including the current one.
                sId = new Random().nextInt(ST_COUNT);
                pager.setCurrentItem(sId);
            }
        });

	}

	/**
	 * Starts the list activity with the category as "mId", narrowing the long id to int, using
	 * request code 1.
	 */
	private void showListStatus(long id) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) id);
		Intent intent = new Intent(this, IdevOwnSqliteDbActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	/**
	 * Reloads the three parallel lists from the status table, filtered by category unless Id is
	 * -1. Rows are sorted by the "sortst" preference, and a null preference leaves the order to
	 * SQLite. Returns the count of real rows; when it is zero, one placeholder is added with code
	 * "-1", the given category and the menu_add text, so index 0 still exists for the context
	 * menu.
	 */
	private int fillStatuses(int Id) {

        String cond;
        int Category = Id;

        if (Category == -1) {
            cond = null;
        } else {
            // LIKE with no wildcard matches the whole value, so category 3 gives the filter
            // category like '3'.
            cond = STATUS_CATEGORY + " like '" + Category + "'";
        }

		int i = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sort = prefs.getString("sortst", null);

        statuscode = new ArrayList<String>();
		statuscat = new ArrayList<String>();
		statuses = new ArrayList<String>();

		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				this, DB_MY);
		database = dbOpenHelper.openDataBase();

		// запрашиваем в курсор строки из таблицы TABLE_MY
		Cursor cursor = database.query(TABLE_MY, new String[]{STATUS_ID, STATUS_CATEGORY, STATUS_TEXT}, cond, null, null, null, sort);

		// Calling moveToFirst and checking isAfterLast skips the loop when the result is empty.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			do {
				String code = cursor.getString(0);
				statuscode.add(code);
                String category = cursor.getString(1);
				statuscat.add(category);
				String name = cursor.getString(2);
				statuses.add(name);
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbOpenHelper.close();

		// The placeholder is added only after the count is final, so the returned value never
		// includes it.
		if (i == 0) {
			String code = "-1";
			statuscode.add(code);
			String category = String.valueOf(Id);
			statuscat.add(category);
			String name = getString(R.string.menu_add);
			statuses.add(name);
		}
		return i;
	}

	/**
	 * Copies the row at sId into the selected fields before adding items, because
	 * onContextItemSelected and CustomDialog3 read those fields rather than sId. Add is always
	 * offered. Every item uses sId as its group id.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		selectedStatus = statuses.get(sId);
		selectedCode = statuscode.get(sId);
		selectedCat = statuscat.get(sId);

		// Category values are stored as text and parsed here. For the placeholder the value is the
		// string form of mId, which can be "-1".
		Category = Integer.parseInt(selectedCat);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean vk, ok, mm, fb, tw;

        String nets_chk;
        if (("ru").equals(Locale.getDefault().getLanguage())) {
            nets_chk = "vk,ok,mm,fb,tw";
        }
        else {
            nets_chk = "fb,tw";
        }
        String selections = prefs.getString("nets_checked",nets_chk);

        vk = selections.contains("vk");
        ok = selections.contains("ok");
        mm = selections.contains("mm");
        fb = selections.contains("fb");
        tw = selections.contains("tw");

		menu.add(sId, IDM_ADD, 0, R.string.menu_add);
		if (statuscode.get(sId) != "-1") {
            // Edit is offered only for text shorter than 251 characters: a 250-character status
            // qualifies, a 251-character one does not.
            if (selectedStatus.length() < 251) menu.add(sId, IDM_EDIT, 0, R.string.menu_edit);
            menu.add(sId, IDM_DEL, 0, R.string.menu_del);
			menu.add(sId, IDM_DELALL, 0, R.string.menu_delall);

            if (vk) menu.add(sId, IDM_VKs, 0, R.string.menu_vkcoms);
			if (ok) menu.add(sId, IDM_OKs, 0, R.string.menu_okrus);
			if (mm) menu.add(sId, IDM_MMs, 0, R.string.menu_mmrus);
            if (fb) menu.add(sId, IDM_FBs, 0, R.string.menu_fbcoms);
            // Twitter is offered only when the text is under 141 characters, and only if it is
            // enabled.
            if (selectedStatus.length() < 141) {
                if (tw) menu.add(sId, IDM_TWs, 0, R.string.menu_twcoms);
            }
            if (selectedStatus.length() < 251) {
                // The picture item needs at least one of vk, fb or tw enabled, and the same length
                // limit as edit.
                if (vk | fb | tw)
                    menu.add(sId, IDM_PH, 0, R.string.menu_photos);
                menu.add(sId, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
            }
			menu.add(sId, IDM_COPY, 0, R.string.menu_copy);
			menu.add(sId, IDM_SEND, 0, R.string.menu_send);
		}

	}

	/**
	 * Runs the chosen action on the fields captured when the menu opened. Each branch sets t to a
	 * toast message, and an empty t means no toast. Network branches call isOnline first and show
	 * the no-internet message instead of opening a screen. The method always returns true,
	 * including for ids it does not know.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		CharSequence t = "";

		switch (item.getItemId()) {
		case IDM_COPY:
			t = getString(R.string.send_copy);
			// обработка копирования
			// если ниже версии 11 (Honeycomb) то  ClipboardManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clippy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clippy.setText(selectedStatus);
                break;
            }

            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", selectedStatus);
            clipboard.setPrimaryClip(clip);
			break;
		case IDM_SEND:
			t = getString(R.string.send_share);
			// обработка Share
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, selectedStatus);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));
			break;
		// Delete-all asks for confirmation first; the dialog cannot be dismissed outside its
		// buttons because setCancelable is false.
		case IDM_DELALL:
			t = "";
			// обработка удаления всех
			AlertDialog.Builder added_bld = new AlertDialog.Builder(this);
			added_bld.setMessage(R.string.delall)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
                                            getApplicationContext(), DB_MY);
									database = dbOpenHelper.openDataBase();
                                    String where;
                                    // Shown all statuses (mId -1), a null where clause removes
                                    // every row of the table. Otherwise only rows whose category
                                    // equals the current status's category are removed.
                                    if (mId == -1) {
                                        where = null;
                                    } else {
                                        where = STATUS_CATEGORY + " = " + Category;
                                    }
                                    database.delete(TABLE_MY, where, null);
									dbOpenHelper.close();
									// After a bulk delete the screen closes instead of restarting,
									// because the category may now be empty.
									finish();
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
		case IDM_VKs:
			if (isOnline()) {
				t = getString(R.string.send_vk);
				// обработка публикации в ВК
				showSendActivity(VkontakteActivity.class);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_MMs:
			if (isOnline()) {
				t = getString(R.string.send_mailru);
				// обработка публикации в ММ
				showSendActivity(MMActivity.class);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_OKs:
			if (isOnline()) {
				t = getString(R.string.send_ok);
				// обработка публикации в ОК
				showSendActivity(OKActivity.class);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_FBs:
			if (isOnline()) {
				t = getString(R.string.send_fb);
				// обработка публикации в ФБ
				showSendActivity(FacebookActivity.class);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_TWs:
			if (isOnline()) {
                t = getString(R.string.send_tw);
                // обработка публикации в Твитер
                showSendActivity(TwitterActivity.class);
            } else {
                t = getString(R.string.send_noinet);
			}
			break;
		case IDM_PH:
			if (isOnline()) {
				t = getString(R.string.send_ph);
				// обработка создания изображения
				showSendActivity(PhotoStatus.class);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_EDIT:
			// flag must be set before the dialog is built, because the CustomDialog3 constructor
			// reads it to pick the spinner position and to prefill the text.
			flag = 2;
			t = "";
			// обработка изменения статуса
			CustomDialog3 editDialog = new CustomDialog3(this);
			editDialog.show();
			break;
		case IDM_EDIT_SEND:
			if (isOnline()) {
				t = getString(R.string.send_edit);
				// обработка изменения статуса
				showSendActivity(MyStatusActivity.class);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_DEL:
			t = getString(R.string.send_del);
			// обработка удаления одного
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
			database = dbOpenHelper.openDataBase();
            String where;
            where = STATUS_ID + " = " + selectedCode;
            database.delete(TABLE_MY, where, null);
			dbOpenHelper.close();

            // Steps back one so the restarted screen shows the previous status: deleting index 3
            // reopens at 2, deleting index 0 stays at 0.
            sId = sId - 1;
            if (sId < 0) sId = 0;

            // When the deleted row was the only one (ST_COUNT 1), the screen closes instead of
            // reopening on an empty list.
            if ((ST_COUNT - 1) <= 0) {
			finish();
			} else {
				setData(); 
            }
			break;
		case IDM_ADD:
			flag = 1;
			t = "";
			// обработка добавления статуса
			CustomDialog3 addDialog = new CustomDialog3(this);
			addDialog.show();

			break;

		default:
			super.onContextItemSelected(item);
			break;
		}

		// Only branches that set a message show a toast; add, edit and delete-all leave t empty,
		// so nothing appears for them.
		if (t != "") {
			Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return true;
	}

	/**
	 * Starts this same activity with category and index as extras, which the new onCreate reads
	 * back.
	 */
	private void showOneStatus(long id, long pos) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) id);
		bundle.putInt("sId", (int) pos);
		Intent intent = new Intent(this, FVRRandomStatus.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	/**
	 * True when there is an active network that is connected or connecting; a null active network
	 * means offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Reads the text from statuses at sId rather than selectedStatus, so the toolbar icons also
	 * work when no context menu has been opened.
	 */
	private void showSendActivity(Class<?> cls) {
        String status = statuses.get(sId);
        Intent intent = new Intent(this, cls);
        intent.putExtra(KEY_STATUS, status);
        startActivity(intent);
	}

	/**
	 * One dialog serves both adding (flag 1) and editing (flag 2). It reads the outer activity's
	 * flag, Category, selectedCat, selectedCode and category lists, and on OK writes to the
	 * database and restarts the activity through setData.
	 */
	class CustomDialog3 extends Dialog implements View.OnClickListener {

		EditText number;
		Context mContext;
		Button cancelButton, okButton;
		EditText etStatus;
        /**
         * Index into catcode and catname of the chosen category; the spinner listener updates it.
         */
        protected int catpos;

        public CustomDialog3(Context context) {
	

			super(context);

			mContext = context;

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.dialog_status_edit);

			// Reloads the category lists so the spinner adapter and later catcode lookups use the
			// same order.
			fillCatData();

			Spinner catspin;
			catspin = findViewById(R.id.catspin);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, catname);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			catspin.setAdapter(adapter);
			// When adding from the all-statuses view or from category 0, the spinner starts at
			// position 0. Otherwise it starts at selectedCat's index in catcode.
			if ((Category == -1 || Category == 0) & flag == 1) {
				catpos = 0;
			} else {
				catpos = catcode.indexOf(selectedCat);
			}
			catspin.setSelection(catpos);

            catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                @Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int pos, long id) {
                    catpos = pos;
                }

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			cancelButton = findViewById(R.id.backlist);
			etStatus = findViewById(R.id.statusSend);
			okButton = findViewById(R.id.myButton);

			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
            // While the text box is touched, the parent is told not to intercept touches so the
            // multi-line field can scroll; this is released on ACTION_UP. Returning false lets the
            // EditText still handle the event.
            etStatus.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == R.id.statusSend) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						switch (event.getAction()&MotionEvent.ACTION_MASK){
							case MotionEvent.ACTION_UP:
								v.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}
					}
					return false;
				}
			});
			if (flag == 2)
				etStatus.setText(selectedStatus);

			okButton.setOnClickListener(this);

			cancelButton.setOnClickListener(this);
		}

		/**
		 * Hides the keyboard, then checks input in order: a category position below 1 is rejected
		 * first, then text under 2 characters. For example, a one-letter status with a valid
		 * category gets the mystatus5 toast and the dialog stays open.
		 */
		public void onClick(View v) {

			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);

			if (v == okButton) {
				String status = etStatus.getText().toString();
                if (catpos < 1) {
                    Toast.makeText(v.getContext(),
                            R.string.sendstatus4, Toast.LENGTH_SHORT)
                            .show();
                } else if (status.length() < 2) {
					Toast.makeText(v.getContext(),
                            R.string.mystatus5, Toast.LENGTH_SHORT)
                            .show();
				} else {
					if (flag == 1) {
						String category = catcode.get(catpos);
						addFVR(DB_MY, "mystatuses", category, status);
					}
					if (flag == 2) {
						String category = catcode.get(catpos);
						String code = selectedCode;
						UpdateStatusFVR(DB_MY, "mystatuses", code, category, status);
					}
					// setData finishes and restarts the activity so the pager reflects the saved
					// change; dismiss then closes the dialog.
					setData();
					dismiss();
				}
			} else if (v == cancelButton) {
				dismiss();
			}
		}
	}

	/**
	 * Finishes this instance and starts a new one at mId and sId; the new onCreate rebuilds all
	 * the lists.
	 */
	public void setData() {
		finish();
		showOneStatus(mId, sId);
	}

    /**
     * Reads categories ordered by code ascending and skips the first row (i == 0). The catcode and
     * catname lists therefore start at the second-lowest code and always grow together, index for
     * index.
     */
    private void fillCatData() {
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
                this, DB_MY);
        database = dbOpenHelper.openDataBase();

        int i = 0;
        catcode = new ArrayList<String>();
        catname = new ArrayList<String>();

        Cursor cursor = database.query(TABLE_CAT, new String[]{CAT_ID,
                CAT_NAME}, null, null, null, null, CAT_ID + " ASC");

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                if (i > 0) {
                    String code = cursor.getString(0);
                    catcode.add(code);
                    String name = cursor.getString(1);
                    catname.add(name);
                }
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbOpenHelper.close();
    }

    /**
     * The status text is bound as a ? parameter, while the category and code are written into the
     * statement as given. Both come from catcode and the status table, so they are numeric codes.
     */
    private void UpdateStatusFVR(String db, String table, String code, String catcode, String status) {
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, db);
        SQLiteDatabase database = dbOpenHelper.openDataBase();
        database.execSQL("UPDATE " + table + " SET " + STATUS_CATEGORY + " = " +
                catcode + ", " + STATUS_TEXT + " = ? WHERE " +
                STATUS_ID + " = " + code, new Object[]{status});
        dbOpenHelper.close();
    }

    /**
     * Parses the category code to int before passing it to the helper's static addFVR; a
     * non-numeric code throws NumberFormatException before anything is written.
     */
    public void addFVR(String db,  String table, String catcode, String status) {
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, db);
        SQLiteDatabase database = dbOpenHelper.openDataBase();
        ExternalDbOpenHelper.addFVR(this, database, status, Integer.parseInt(catcode));
        dbOpenHelper.close();
    }

    /**
     * Builds each page from statuses at its position. The count is ST_COUNT, so with no real rows
     * there are no pages and the placeholder is never shown.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(statuses.get(position));
        }

        @Override
        public int getCount() {
            return ST_COUNT;
        }

    }
}
