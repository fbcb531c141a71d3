/*
 * Searches status texts for a keyword in up to two SQLite databases, the language-specific
 * catalogue and the favourites, and lists the matches. Enter or the search button starts
 * StatusDataLoad: its background step, fillStatuses, fills four parallel lists, and its UI step
 * shows the count and sets the adapter. A tap opens RandomStatus with those lists. A long press
 * builds a context menu from the networks saved in the default preferences, with choices to post,
 * copy, share, or add to or delete from the favourites. The databases that are searched come from
 * the options dialog and are saved under searchPREF.
 */
package phrases.statuts;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

public class AdvancedSearchActivity extends ListActivity {

	/**
	 * DB gets a language suffix to form DB_NAME, while DB_MY, the favourites database, is opened
	 * under its plain name.
	 */
	private static final String DB = "statuses";
	private static final String DB_MY = "mystatuses";
	private static final String TABLE_NAME = "statuses";
	private static final String TABLE_MY = "mystatuses";
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	private SQLiteDatabase database;
	private ListView listView;
	/**
	 * Number of matches from the last search; after fillStatuses it equals the size of each of the
	 * four lists below.
	 */
	private int col;
	/**
	 * Parallel lists: index i of statuscode, statuscat, statuses and fvrFlag describes the same
	 * row. Catalogue rows come first and favourites after, and fvrFlag is 0 for a catalogue row
	 * and 1 for a favourite.
	 */
	private ArrayList<String> statuscode;
	private ArrayList<Integer> statuscat;
	private ArrayList<String> statuses;
	private ArrayList<Integer> fvrFlag;
	String DB_NAME;
	TextView tvResults;
	/**
	 * options and selections share indexes: 0 is the catalogue search and 1 the favourites search,
	 * matching the preference keys search_cat and search_fvr.
	 */
	protected String [] options;
	protected boolean[] selections;
	SharedPreferences sPref;
	/**
	 * Menu item ids; the row index travels separately as the menu group id.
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
	/**
	 * Extra key under which the status text is passed to each posting activity.
	 */
	static final String KEY_STATUS = "status";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		AdView adView = this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.setAdListener(new GoogleAdListener(this, adView));
	    adView.loadAd(adRequest);
		
		options = new String[]{getString(R.string.search_op1),getString(R.string.search_op2)};
		sPref = getSharedPreferences("searchPREF", MODE_PRIVATE);
		// On first run only the catalogue is searched.
		selections = new boolean[]{
				sPref.getBoolean("search_cat", true),
				sPref.getBoolean("search_fvr", false)
		};
        TextView mTextView = findViewById(R.id.hello);
        mTextView.setText(getString(R.string.upsearch));
		ImageButton option = findViewById(R.id.search_option);
		option.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
	    		// A new dialog is built on each click and shows the current selections array.
	    		AlertDialog.Builder added_bld = new AlertDialog.Builder(AdvancedSearchActivity.this);
	    		added_bld
		    		.setMultiChoiceItems(options, selections, new DialogSelectionClickHandler())
		    		.setPositiveButton("OK", new DialogButtonClickHandler());
		    	AlertDialog alert = added_bld.create();
			    alert.setTitle(R.string.search);
			    alert.show();
		    }
		});
		Button button = findViewById(R.id.btnSearch);
		final EditText etSearch = findViewById(R.id.etSearch);
		tvResults = findViewById(R.id.search_result);
		
	    etSearch.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// Only the key-down of Enter or the D-pad centre is consumed, so the search does
		    	// not also run on key-up. Every other key returns false and reaches the EditText
		    	// as usual.
		    	switch (event.getAction()) {
			        case KeyEvent.ACTION_DOWN:
			            switch (keyCode) {
				            case KeyEvent.KEYCODE_DPAD_CENTER:
				            case KeyEvent.KEYCODE_ENTER:
				            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				            	imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			            		final String keywd = etSearch.getText().toString();
			            		// Keywords shorter than two characters, such as "a" or an empty
			            		// field, show the search_result0 message and run no query.
			            		if (keywd.length() < 2) {
			            			tvResults.setText(getString(R.string.search_result0));
			            		} else {
				    				final ProgressDialog progress = new ProgressDialog(v.getContext());
				    				progress.setMessage(getString(R.string.making));
				    				// The keyword reaches doInBackground as its single vararg.
				    				new StatusDataLoad(progress).execute(keywd);
			            		}
								return true;
						}
		        }
		        return false;
		    }
		});
		
		// Same steps as the Enter-key handler, so a change to one belongs in both.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				final String keywd = etSearch.getText().toString();
        		if (keywd.length() < 2) {
        			tvResults.setText(getString(R.string.search_result0));
        		} else {
    				final ProgressDialog progress = new ProgressDialog(v.getContext());
    				progress.setMessage(getString(R.string.making));
    				new StatusDataLoad(progress).execute(keywd);
        		}	
			}
		});
	}

	/**
	 * fillStatuses runs off the UI thread and only rebuilds the result lists; the adapter and count
	 * label are updated in onPostExecute on the UI thread.
	 */
	public class StatusDataLoad extends AsyncTask<String, Void, Void> {
		private ProgressDialog progress;
		private boolean st;
		private String result;
		
		protected StatusDataLoad(ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		protected void onPreExecute() {
			// The result lists are rebuilt off the UI thread, so the old list stays covered until then.
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Void doInBackground(String... keywd) {
			fillStatuses(keywd[0]);
			// Set only after fillStatuses returns.
			st = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// With st set, the label shows search_result1 followed by the count, for example ": 5"
			// after five matches, and the adapter is replaced with the new statuses list.
			if (st) {
				tvResults.setText(getString(R.string.search_result1)+": "+col);
				setUpList();
			} else {
				Toast.makeText(getApplicationContext(), result,Toast.LENGTH_LONG).show();
			}
			// Dismissed in both branches so the dialog never stays over the list.
			progress.dismiss();
		}
	}
	
	/**
	 * Both ids are narrowed to int. RandomStatus receives all four lists so it can step through
	 * the results starting at position sId, and 1 is the request code.
	 */
	private void showOneStatus(long id, long pos) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) id);
		bundle.putInt("sId", (int) pos);		// status position in list
		bundle.putStringArrayList("idArray", statuscode);	// status ID array
		bundle.putIntegerArrayList("cArray", statuscat);	// status category array
		bundle.putStringArrayList("sArray", statuses);	// status text array
		bundle.putIntegerArrayList("fArray", fvrFlag);	// status favourite flag 0|1
		Intent intent = new Intent(AdvancedSearchActivity.this, RandomStatus.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	private void setUpList() {
		// ArrayAdapter item ids equal positions, which the click and menu handlers use as indexes
		// into the parallel lists.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.my_list_row2, statuses));
		listView = getListView();
		// Registering here, for each new result set, enables the long-press context menu on the
		// list.
		registerForContextMenu(getListView());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 2000 is passed as mId, and the row id, equal to the position, as sId.
				showOneStatus(2000,id);
			}
		});
	}
	
	private void fillStatuses(String Keyword) {
		// Doubling single quotes keeps the keyword inside the quoted LIKE literal: it's becomes
		// it''s.
		final String s = Keyword.replaceAll("'", "''");
		String lang = Locale.getDefault().getLanguage();
		// On a French device DB_NAME is "statuses_fr".
		DB_NAME = DB+"_"+lang;
		// New lists replace the old ones instead of clearing them, so the current adapter keeps
		// its own list until setUpList installs the new one.
		col = 0;
		statuscode = new ArrayList<String>();
		statuscat = new ArrayList<Integer>();
        statuses = new ArrayList<String>();
        fvrFlag = new ArrayList<Integer>();
    	String code;
    	String name;
    	Integer cat;
        // Catalogue matches are added first, each flagged 0 in fvrFlag.
        if (selections[0]) {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB_NAME);
			database = dbOpenHelper.openDataBase();
			Cursor cursor = database.query(TABLE_NAME,
				new String[] { STATUS_ID, STATUS_CATEGORY, STATUS_TEXT }, STATUS_TEXT + " like '%" 
				+ s + "%'", null, null, null, null);
			// On an empty result moveToFirst leaves the cursor after the last row, so the
			// isAfterLast check skips the do-while and no row is read.
			cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                	code = cursor.getString(0);
                    statuscode.add( code );
                    cat = cursor.getInt(1);
                    statuscat.add( cat );
                    name = cursor.getString(2);
                    statuses.add( name );
                    fvrFlag.add(0);
                    this.col++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbOpenHelper.close();
        }
        
        // Favourite matches are appended after catalogue ones and flagged 1, so a text found in
        // both databases appears twice.
        if (selections[1]) {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB_MY);
			database = dbOpenHelper.openDataBase();
			Cursor cursor = database.query(TABLE_MY,
				new String[] { STATUS_ID, STATUS_CATEGORY, STATUS_TEXT }, STATUS_TEXT + " like '%" 
				+ s + "%'", null, null, null, null);
			cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                	code = cursor.getString(0);
                    statuscode.add( code );
                    cat = cursor.getInt(1);
                    statuscat.add( cat );
                    name = cursor.getString(2);
                    statuses.add( name );
                    fvrFlag.add(1);
                    col++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbOpenHelper.close();
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.id is the row id, which for an ArrayAdapter equals the position, so getItemId
		// returns that same index into the parallel lists.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Get the adapter associated with our list view
		Adapter adapter = getListAdapter();
		// Get the ID of the current item in the list - the selected item
		int item = (int) adapter.getItemId((int) info.id);
		String status = statuses.get(item);
		int flagFvr = fvrFlag.get(item);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String nets_chk;
		
		// With no saved nets_checked value, Russian-language devices show all five networks and
		// other devices only fb and tw.
		if("ru".equals(Locale.getDefault().getLanguage())) {
				nets_chk = "vk,ok,mm,fb,tw";
		} else {
				nets_chk = "fb,tw";
		}
		String selections = prefs.getString("nets_checked", nets_chk);
		// contains tests substrings of the comma-separated preference, so "vk,fb" enables vk and
		// fb only. This local selections shadows the search-options field.
		Boolean vk = selections.contains("vk");
		Boolean ok = selections.contains("ok");
		Boolean mm = selections.contains("mm");
		Boolean fb = selections.contains("fb");
		Boolean tw = selections.contains("tw");
		
		// Each item's group id is the row index, which onContextItemSelected reads back with
		// getGroupId.
		if(vk) 							menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms);
		if(ok) 							menu.add(item, IDM_OKs, 0, R.string.menu_okrus);
		if(mm) 							menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);
		if(fb)							menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);
		// The tw option needs at most 140 characters, and the photo and edit options at most 250.
		// Photo also needs vk, fb or tw.
		if(status.length()<141 && tw)			menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
		if(status.length()<251) {
			if( vk | fb | tw )				menu.add(item, IDM_PH, 0, R.string.menu_photos);
			menu.add(item, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
		}
		menu.add(item, IDM_COPY, 0, R.string.menu_copy);
		// A favourite row offers delete and a catalogue row offers add to favourites; only one
		// applies, since fvrFlag is 0 or 1.
		if(flagFvr==1)  				menu.add(item, IDM_DEL, 0, R.string.menu_del);
		if(flagFvr==0)  				menu.add(item, IDM_FVR, 0, R.string.menu_fvr);
		menu.add(item, IDM_SEND, 0, R.string.menu_send);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the ID of the current item in the list - the selected item
		int row = item.getGroupId();
		String status = statuses.get(row);
		int category = statuscat.get(row);
		
		// t holds the toast text shown after the switch. Each posting branch sets its network
		// message when online and send_noinet otherwise.
		CharSequence t = "";
	    switch (item.getItemId()) {
	        case IDM_VKs: {
	        	if(isOnline()) {
		        	t = getString(R.string.send_vk);
		            Intent intent = new Intent(this, VkontakteActivity.class);
		        	intent.putExtra(KEY_STATUS, status);
		    		startActivity(intent);
		    		}else t = getString(R.string.send_noinet);	
		    	break;
	        }
	        case IDM_OKs: {
	        	if(isOnline()) {
	        	t = getString(R.string.send_ok);
	            Intent intent = new Intent(this, OKActivity.class);
	        	intent.putExtra(KEY_STATUS, status);
	    		startActivity(intent);
	    		}else t = getString(R.string.send_noinet);
		    	break;
	        }
	        case IDM_FBs: {
	        	if(isOnline()) {
		        	t = getString(R.string.send_fb);
		            Intent intent = new Intent(this, FacebookActivity.class);
		        	intent.putExtra(KEY_STATUS, status);
		    		startActivity(intent);
	    		}else t = getString(R.string.send_noinet);
	    		break;
	        }
	        case IDM_TWs: {
	        	if(isOnline()) {
	        	t = getString(R.string.send_tw);
	            Intent intent = new Intent(this, TwitterActivity.class);
	        	intent.putExtra(KEY_STATUS, status);
	    		startActivity(intent);
	    		}else t = getString(R.string.send_noinet);
		    	break;
	        }
	        case IDM_MMs: {
	        	if(isOnline()) {
		        	t = getString(R.string.send_mailru);
		            Intent intent = new Intent(this, MMActivity.class);
		        	intent.putExtra(KEY_STATUS, status);
		    		startActivity(intent);
	    		}else t = getString(R.string.send_noinet);
	        	break;
	        }
	        case IDM_PH: {
	        	if(isOnline()) { 
		        	t = getString(R.string.send_ph);
		            Intent intent = new Intent(this, PhotoStatus.class);
		        	intent.putExtra(KEY_STATUS, status);
		    		startActivity(intent);
	    		}else t = getString(R.string.send_noinet);
	    		break;
	    	}
	        case IDM_EDIT_SEND: {
	        	if(isOnline()) {
		        	t = getString(R.string.send_edit);
		            Intent intent = new Intent(this, MyStatusActivity.class);
		        	intent.putExtra(KEY_STATUS, status);
		    		startActivity(intent);
	    		}else t = getString(R.string.send_noinet);
		    	break;
	        }
	        case IDM_COPY: {
	        	t = getString(R.string.send_copy);
	        	// Before Honeycomb only the text ClipboardManager exists; later versions use
	        	// ClipData with the content ClipboardManager.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		            ClipboardManager clippy = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		            clippy.setText(status);
	        	} else {
	        		android.content.ClipboardManager clipboard = 
	        				(android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		            ClipData clip = ClipData.newPlainText("simple text",status);
		            clipboard.setPrimaryClip(clip);
	        	}
	        	break;
	        }
	        case IDM_SEND: {
	        	t = getString(R.string.send_share);
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("text/plain");
	        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
	        	startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));
		    	break;
	        }
	    	case IDM_FVR: {
	    		t = getString(R.string.send_fvr);
	    		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
		 		this.database = dbOpenHelper.openDataBase();
		 		// The favourite is added from its text and category only; the catalogue code is
		 		// not passed.
		 		ExternalDbOpenHelper.addFVR(this, database, status, category);
		 		dbOpenHelper.close();
	    		break;
	    	}
	    	case IDM_DEL: {
	    		t = getString(R.string.send_del);
	    		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
		 		this.database = dbOpenHelper.openDataBase();
		 		String code = statuscode.get(row);
		 		// The code goes in unquoted: code 42 gives "code = 42".
		 		String where = STATUS_ID + " = " + code;
		 		database.delete(TABLE_MY, where, null);
		 		dbOpenHelper.close();
		 		// After the delete this activity finishes and a new instance starts with mId 0.
		 		// The new instance opens with empty lists, so the search must be run again to see
		 		// updated results.
		 		this.finish();
	    		Intent intent = new Intent(this, AdvancedSearchActivity.class);
	    		intent.putExtra("mId", 0);
	    		startActivity(intent);
	    		break;
	    	}
	    	default:
	    		super.onContextItemSelected(item);
	    }
    	// One centred toast confirms the chosen action with t.
    	final Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
		return true;
	}
	
	/**
	 * False when there is no active network; a network that is still connecting counts as online.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
					// Only the positive button saves; the ticks are already in selections by this
					// point.
					saveSelections();
					break;
			}
		}
	}
	
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			// Only logs; the dialog itself writes each tick into the selections array passed to
			// setMultiChoiceItems.
			Log.i("ME", options[clicked] + " selected: " + selected);
		}
	}
	
    protected void saveSelections() {
		for (int i = 0; i < options.length; i++) {
		    Log.i("ME", options[i] + " selected: " + selections[i]);
		}
		// at least one search source must stay selected
		if (!selections[0] & !selections[1]) {
			// A new array is assigned, and the next options dialog, built from this field, shows
			// the catalogue ticked.
			selections = new boolean[]{true, false};
		}
		sPref = getSharedPreferences("searchPREF", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("search_cat", selections[0]);
		ed.putBoolean("search_fvr", selections[1]);
		// commit writes synchronously, and onCreate reads these values back on the next start.
		ed.commit();
	}
}
