/*
 * Shows one tab's list of saved statuses from a local SQLite database, filtered by the category
 * code held in the "position" argument, where -1 means every category. StatusDataLoad fills three
 * parallel lists (codes, categories, texts) through fillStatuses off the UI thread and then binds
 * them with setUpList. A long press on a row opens a menu that copies, shares, starts a posting
 * activity, opens CustomDialog3 to add or edit, or deletes rows. Each change ends in setData,
 * which rebuilds the fragment so the list loads again. The field flag must be set, and
 * selectedStatus, selectedCode and selectedCat filled, before CustomDialog3 is built, since the
 * dialog reads them in its constructor and in onClick.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.FacebookActivity;
import phrases.statuts.moimir.MMActivity;
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

public class FVRStatusFragment extends ListFragment {

	/**
	 * Intent extra key under which the chosen status text is handed to every posting activity
	 * started from the context menu.
	 */
	static final String KEY_STATUS = "status";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	/**
	 * CAT_ID and STATUS_ID name the same "code" column, in the categories table and the statuses
	 * table respectively.
	 */
	private static final String CAT_ID = "code";
	private static final String STATUS_ID = "code";
	private static final String CAT_NAME = "cat_name";
	private static final String TABLE_CAT = "mycategories";
	/**
	 * Name passed to ExternalDbOpenHelper to open the database; TABLE_MY below holds the same
	 * string and names the table that is queried and changed.
	 */
	private static final String DB_MY = "mystatuses";
	private ListView listView;
	/**
	 * statuses, statuscode and statuscat are parallel: index i in each describes the same list
	 * row, so a list position indexes all three.
	 */
	private ArrayList<String> statuses;
	private ArrayList<String> statuscode;
	private ArrayList<String> statuscat;
	/**
	 * Parallel lists of category codes and names for the dialog's spinner, filled by fillCatData.
	 */
	private ArrayList<String> catcode;
	private ArrayList<String> catname;
	private SQLiteDatabase database;
	private static final String TABLE_MY = "mystatuses";
	/**
	 * Copied from the row picked in the context menu; CustomDialog3, delete and the posting
	 * intents read them.
	 */
	String selectedStatus, selectedCode, selectedCat;
	/**
	 * flag is 1 when CustomDialog3 adds a status and 2 when it edits one; catpos is the spinner
	 * index that the dialog's OK button uses.
	 */
	int flag, catpos;
	/**
	 * Count of real rows from the last load, compared in setUserVisibleHint to tell whether the
	 * table changed since then.
	 */
	int stsum;
	ProgressDialog pDialog;

	/**
	 * Menu item ids; each item's group id carries the row index, so onContextItemSelected knows
	 * which row was pressed.
	 */
	public final static int IDM_ADD = 215;
	public final static int IDM_EDIT = 210;
	public final static int IDM_DEL = 211;
	public final static int IDM_DELALL = 212;
	public final static int IDM_PH = 214;
	public final static int IDM_EDIT_SEND = 216;
	public final static int IDM_COPY = 203;
	public final static int IDM_SEND = 204;
	public final static int IDM_VKs = 205;
	public final static int IDM_OKs = 206;
	public final static int IDM_FBs = 207;
	public final static int IDM_TWs = 208;
	public final static int IDM_MMs = 209;

	/**
	 * Stores the category code this tab shows; -1 shows all rows, any other value is matched
	 * against the category column.
	 */
	public static FVRStatusFragment newInstance(int position) {
		FVRStatusFragment details = new FVRStatusFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		details.setArguments(args);

		return details;
	}

	int getPosition() {
		return getArguments().getInt("position", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_list_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loads the rows on a background thread; onResume starts a second load as well.
		new StatusDataLoad().execute(getPosition());
	}

	/**
	 * Reuses one dialog for every load; it is not cancelable, so the user cannot dismiss it before
	 * onPostExecute does.
	 */
	private void showProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(getActivity());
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
	public void onDestroy() {
		// Dismisses the progress dialog first, since a dialog still showing when its activity goes
		// away leaks its window.
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so the list shows rows changed while the fragment was paused.
		new StatusDataLoad().execute(getPosition());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i("ME", " selected: " + getPosition()); // prints: ME selected: 0
													// (if swiped 0)
		if ((isResumed() & isVisibleToUser)
				&& (CountStatuses(getPosition()) != stsum)) {
			Log.i("ME", " selected: " + CountStatuses(getPosition()) + " and "
					+ stsum);
			// Reached only when the fragment is resumed, now visible and the live count differs
			// from stsum; e.g. stsum 4 and a count of 5 rebuilds the view and stores 5.
			setData();
			stsum = CountStatuses(getPosition());
		}

	}

	/**
	 * Opens FVRRandomStatus with the tab's category as "mId" and the row id as "sId", both
	 * narrowed to int; the result code 1 is not handled here.
	 */
	private void showOneStatus(final long id, long pos) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) id);
		bundle.putInt("sId", (int) pos);
		Intent intent = new Intent(getActivity(), FVRRandomStatus.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	private void setUpList() {

		// The adapter shows the statuses texts, so a row's position and its ArrayAdapter id equal
		// its index in the parallel lists.
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.my_list_row2, statuses));

		listView = getListView();
		registerForContextMenu(getListView());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A code of "-1" marks the placeholder row that fillStatuses adds to an empty
				// category, so tapping it opens the add dialog instead of a status.
				if (statuscode.get(position) == "-1") {
					// Flag 1 makes the dialog add; taking the placeholder's category lets the
					// dialog preselect the tab's own category.
					flag = 1;
					selectedCat = statuscat.get(position);
					CustomDialog3 addDialog = new CustomDialog3(getActivity());
					addDialog.show();

				} else {

					showOneStatus(getPosition(), id);
				}
			}
		});
	}

	/**
	 * Builds the three parallel lists for category id and returns how many real rows were read; -1
	 * sets no filter, and the LIKE pattern holds only the number, so it matches that code exactly.
	 */
	private int fillStatuses(int id) {
		String cond;
		if (id == -1) {
			cond = null;
		} else {
			cond = "category like '" + id + "'";
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The "sortst" preference is passed straight as the ORDER BY clause; when it is unset,
		// null leaves the database's own order.
		String sort = prefs.getString("sortst", null);

		int i = 0;
		statuscode = new ArrayList<String>();
		statuscat = new ArrayList<String>();
		statuses = new ArrayList<String>();
		// Column order here sets the getString indices below: 0 code, 1 category, 2 text.
		Cursor cursor = database.query(TABLE_MY, new String[] {
				STATUS_ID, STATUS_CATEGORY, STATUS_TEXT }, cond, null, null, null,
				sort);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String codestatus = cursor.getString(0);
			statuscode.add(codestatus);
			String catstatus = cursor.getString(1);
			statuscat.add(catstatus);
			String textstatus = cursor.getString(2);
			statuses.add(textstatus);

			i = i + 1;
		}
		cursor.close();

		// With no rows one placeholder is added; e.g. empty category 3 yields code "-1", category
		// "3" and the menu_add text, while the return stays 0.
		if (i == 0) {
			String codestatus = "-1";
			statuscode.add(codestatus);
			String catstatus = String.valueOf(id);
			statuscat.add(catstatus);
			String textstatus = getString(R.string.menu_add);
			statuses.add(textstatus);
		}
		return i;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Adapter adapter = getListAdapter();

		// info.id is the row id, and ArrayAdapter returns the position as the id, so item is the
		// row index into the parallel lists.
		int item = (int) adapter.getItemId((int) info.id);
		String status = statuses.get(item);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String nets_chk;
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Default set of networks depends on the device language: Russian gets all five, others
		// get fb and tw; a saved "nets_checked" preference replaces both, tested by substring.
		if ("ru".equals(lang)) {
			nets_chk = "vk,ok,mm,fb,tw";
		} else {
			nets_chk = "fb,tw";
		}
		String selections = prefs.getString("nets_checked", nets_chk);
		Boolean vk = selections.contains("vk");
		Boolean ok = selections.contains("ok");
		Boolean mm = selections.contains("mm");
		Boolean fb = selections.contains("fb");
		Boolean tw = selections.contains("tw");

		// Add is offered on every row, including the placeholder; the row index rides in the group
		// id.
		menu.add(item, IDM_ADD, 0, R.string.menu_add);

		// The placeholder row, coded "-1", gets only the Add item.
		if (statuscode.get(item) != "-1") {
			// Length limits: edit, photo and edit-and-send need under 251 characters, Twitter
			// under 141; e.g. a 200-character status gets Edit but not Twitter.
			if (status.length() < 251) {
				menu.add(item, IDM_EDIT, 0, R.string.menu_edit);
			}
			menu.add(item, IDM_DEL, 0, R.string.menu_del);
			menu.add(item, IDM_DELALL, 0, R.string.menu_delall);

			if (vk == true)
				menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms);
			if (ok == true)
				menu.add(item, IDM_OKs, 0, R.string.menu_okrus);
			if (mm == true)
				menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);
			if (fb == true)
				menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);
			if (status.length() < 141 && tw == true)
				menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
			if (status.length() < 251) {
				// The photo item appears only if VK, Facebook or Twitter is enabled.
				if (vk | fb | tw) {
					menu.add(item, IDM_PH, 0, R.string.menu_photos);
				}
				menu.add(item, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
			}
			menu.add(item, IDM_COPY, 0, R.string.menu_copy);
			menu.add(item, IDM_SEND, 0, R.string.menu_send);

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		if (this.getUserVisibleHint()) { // Делаем так, чтобы контекстное меню
											// появлялось только на видимом
											// фрагменте

			int row = item.getGroupId();

			// The group id set in onCreateContextMenu is the row index in the parallel lists.
			selectedStatus = statuses.get(row);
			selectedCode = statuscode.get(row);
			selectedCat = statuscat.get(row);
			// Toast text; it stays empty for actions that open their own dialog, and then no toast
			// is shown.
			CharSequence t = "";
			Intent intent;
			int duration = Toast.LENGTH_SHORT;
			int gravity = Gravity.CENTER;
			switch (item.getItemId()) {
			case IDM_COPY:
				t = getString(R.string.send_copy);
				int sdk = android.os.Build.VERSION.SDK_INT;
				// Before Honeycomb only the older text clipboard exists; newer systems take a
				// ClipData.
				if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(selectedStatus);
				} else {
					android.content.ClipboardManager cm = (android.content.ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData
							.newPlainText("simple text", selectedStatus);
					cm.setPrimaryClip(clip);
				}
				break;
			case IDM_SEND:
				t = getString(R.string.send_share);
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						selectedStatus);
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.send_share2)));
				break;
			case IDM_VKs:
				// Each posting action checks the network first; when offline it shows the
				// no-internet toast and starts nothing.
				if (isOnline() == true) {
					t = getString(R.string.send_vk);
					intent = new Intent(getActivity(), VkontakteActivity.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_OKs:
				if (isOnline() == true) {
					t = getString(R.string.send_ok);
					intent = new Intent(getActivity(), OKActivity.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_MMs:
				if (isOnline() == true) {
					t = getString(R.string.send_mailru);
					intent = new Intent(getActivity(), MMActivity.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_FBs:
				if (isOnline() == true) {
					t = getString(R.string.send_fb);
					intent = new Intent(getActivity(), FacebookActivity.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_TWs:
				if (isOnline() == true) {
					t = getString(R.string.send_tw);
					intent = new Intent(getActivity(), TwitterActivity.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_PH:
				if (isOnline() == true) {
					t = getString(R.string.send_ph);
					intent = new Intent(getActivity(), PhotoStatus.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_EDIT_SEND:
				if (isOnline() == true) {
					t = getString(R.string.send_edit);
					intent = new Intent(getActivity(),
							MyStatusActivity.class);
					intent.putExtra(KEY_STATUS, selectedStatus);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_EDIT:
				// Flag 2 makes the dialog show selectedStatus and, on OK, update the row with
				// selectedCode.
				flag = 2;
				t = "";
				CustomDialog3 editDialog = new CustomDialog3(getActivity());
				editDialog.show();
				break;
			case IDM_DEL:
				t = getString(R.string.send_del);
				ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
						getActivity(), DB_MY);
				database = dbHelper.openDataBase();

				// Deletes the single row whose code matches, then rebuilds the fragment to reload
				// the list.
				String cond = "code = " + selectedCode;
				database.delete(TABLE_MY, cond, null);

				dbHelper.close();
				setData();
				break;
			case IDM_ADD:
				flag = 1;
				t = "";
				CustomDialog3 addDialog = new CustomDialog3(getActivity());
				addDialog.show();
				break;
			case IDM_DELALL:
				t = "";
				AlertDialog.Builder added_bld = new AlertDialog.Builder(
						getActivity());
				added_bld
						.setMessage(R.string.delall)
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
												getActivity(), DB_MY);
										database = dbHelper.openDataBase();
										String cond;
										// On the all-categories tab every row in the table is
										// removed; otherwise only rows of this tab's category.
										if (getPosition() == -1) {
											cond = null;
										} else {
											cond = "category = " + getPosition();
										}
										database.delete(TABLE_MY, cond, null);
										dbHelper.close();

										setData();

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
			}
			if (t != "") {
				Toast toast = Toast.makeText(getActivity(), t, duration);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
			// Each fragment in the pager gets this call, so only the visible one acts and returns
			// true; hidden ones return false and leave the item to others.
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Online means an active network that is connected or connecting.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void setData() {
		// Detaching and reattaching rebuilds the view and runs the lifecycle callbacks again,
		// which start a new StatusDataLoad.
		this.getFragmentManager().beginTransaction().detach(this).
                attach(this).commit();
	}

	/**
	 * Add-or-edit dialog with a category spinner and a text box; it reads flag, selectedCat,
	 * selectedStatus and selectedCode from the fragment.
	 */
	class CustomDialog3 extends Dialog implements android.view.View.OnClickListener {

		Button okButton, cancelButton;
		EditText etStatus;
		EditText number;

		Context mContext;

		public CustomDialog3(Context context) {
			super(context);
			mContext = context;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_status_edit);

			// Must run before the adapter is built, since catname and catcode are replaced here.
			fillCatData();
			
			Spinner catspin = findViewById(R.id.catspin);
			// адаптер
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					catname);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			catspin.setAdapter(adapter);

			boolean allTab = getPosition() == -1 ? true : false;
			boolean noCategoryTab = getPosition() == 0 ? true : false;
			boolean adding = flag == 1 ? true : false;

			// When adding from the all-categories tab or the category-0 tab the spinner starts at
			// index 0; otherwise it starts at selectedCat's index, e.g. catcode ["1","2","3"] with
			// selectedCat "2" gives 1.
			boolean startAtFirst = (allTab | noCategoryTab) & adding;

			if (startAtFirst == true) {
				catpos = 0;
			} else {
				// indexOf gives -1 when selectedCat is not among the listed category codes.
				catpos = catcode.indexOf(selectedCat);
			}
			
			// выделяем элемент
			catspin.setSelection(catpos);
			// устанавливаем обработчик нажатия
			catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Keeps catpos in step with the user's choice, for the OK handler to read.
					catpos = position;
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			cancelButton = findViewById(R.id.backlist);
			etStatus = findViewById(R.id.statusSend);
			okButton = findViewById(R.id.myButton);

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Keeps the soft keyboard closed when the dialog opens.
			imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);

			// While a finger is down on the text box its parent may not steal the touch, so the
			// box can scroll its own text; the lock is released on ACTION_UP, and returning false
			// lets the box handle the touch normally.
			etStatus.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					switch (view.getId()) {
					case R.id.statusSend:
						// Disallow ScrollView to intercept touch events.
						view.getParent().requestDisallowInterceptTouchEvent(
								true);

						switch (ev.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							view.getParent().requestDisallowInterceptTouchEvent(
									false);
							break;
						}
						break;
					}

					return false;
				}
			});
			if (flag == 2) {
				etStatus.setText(selectedStatus);
			}
			
			
			
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		@Override 
		public void onClick(View v) {

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);

			if (v == okButton) {
				String status = etStatus.getText().toString();
				
				// OK accepts only catpos 1 or more and text of at least two characters; e.g. "a"
				// shows the mystatus5 toast and the dialog stays open.
				if (catpos < 1) {
					Toast.makeText(v.getContext(), R.string.sendstatus4, Toast.LENGTH_SHORT).show();
				} else if (status.length() < 2) {
					Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
				} else {
					// Flag 1 inserts into the chosen category; flag 2 updates the row with
					// selectedCode, setting both its category and its text.
					if (flag == 1) {
						addFVR(DB_MY, TABLE_MY, catcode.get(catpos), status);
					}
					 if (flag == 2) {
						UpdateStatusFVR(DB_MY, TABLE_MY, selectedCode, catcode.get(catpos), status);
					} 
					setData();
					dismiss();
				}
			} else if (v == cancelButton) {
				dismiss();
			}
		}
	}

	/**
	 * Shows the progress dialog, reads rows off the UI thread, then binds the list on the UI
	 * thread; doInBackground writes the fragment's database, lists and stsum.
	 */
	public class StatusDataLoad extends AsyncTask<Integer, Void, Void> {

		private String result;
		private boolean st;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Integer... mId) {

			ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
					getActivity(), DB_MY);
			database = dbHelper.openDataBase();
			// Saves the real row count so setUserVisibleHint can spot later changes.
			stsum = fillStatuses(mId[0]);
			dbHelper.close();

			st = true;

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// The load can finish after the activity has begun finishing or the fragment has left
			// it. The list and dialog are touched only while it is alive.
			if (getActivity() != null && !getActivity().isFinishing()) {
				// st is set true at the end of doInBackground, so the list is bound once loading
				// completes.
				if (st) {
					setUpList();
				} else {
					int duration = Toast.LENGTH_LONG;
					Toast toast1 = Toast.makeText(getActivity(), result,
							duration);
					toast1.show();
				}
				dismissProgressDialog();
			}
		}
		
	}
	
	/**
	 * Reads categories ordered by code and skips the first row returned (i is 0 there), so the
	 * lowest-coded category never reaches the spinner.
	 */
	private void fillCatData() {
		int i = 0;

		ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
				getActivity(), DB_MY);
		database = dbHelper.openDataBase();
		catcode = new ArrayList<String>();
		catname = new ArrayList<String>();
		Cursor cursor = database.query(TABLE_CAT, new String[] {CAT_ID, CAT_NAME},
				null, null, null, null, CAT_ID + " ASC");

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			if (i > 0) {
				String codecat = cursor.getString(0);
				catcode.add(codecat);
				String namecat = cursor.getString(1);
				catname.add(namecat);
			}
			i = i + 1;
		}
		cursor.close();
		dbHelper.close();
	}

	/**
	 * Opens its own connection into a local variable, leaving the database field untouched;
	 * count(*) always yields one row, so reading index 0 after moveToFirst is sound.
	 */
	private int CountStatuses(int cat) {
		int count;
		ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
				getActivity(), DB_MY);
		SQLiteDatabase database = dbHelper.openDataBase();

		String cond1;
		// -1 counts rows across all categories. DB_MY and TABLE_MY hold the same name, so this
		// counts the same table that fillStatuses reads.
		if (cat == -1) {
			cond1 = "";
		} else {
			cond1 = " where category='" + cat + "'";
		}

		Cursor mCount = database.rawQuery("select count(*) from " + DB_MY
				+ cond1, null);
		mCount.moveToFirst();

		count = mCount.getInt(0);
		mCount.close();

		dbHelper.close();
		return count;
	}
	
	/**
	 * Sets both the category and the text of the row whose code matches, on a connection opened
	 * and closed for this call.
	 */
	private void UpdateStatusFVR(String db, String tablename, String code, String catcode, String status) {
		ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
				getActivity(), db);
		SQLiteDatabase database = dbHelper.openDataBase();
		// the status text is bound as a parameter so quotes in it stay intact
		String SQL = "UPDATE " + tablename + " SET " + STATUS_CATEGORY + " = " + catcode  + ", " 
				+ STATUS_TEXT + " = ? WHERE " + STATUS_ID + " = " + code;
		database.execSQL(SQL, new Object[] { status });
		dbHelper.close();
	}
	
	/**
	 * Parses catcode as an int, so a non-numeric code throws NumberFormatException; the insert
	 * itself is done by the static ExternalDbOpenHelper.addFVR.
	 */
	public void addFVR(String db, String tablename, String catcode, String status) {
		ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(
				getActivity(), db);
		SQLiteDatabase database = dbHelper.openDataBase();
		ExternalDbOpenHelper.addFVR(getActivity(), database, status, Integer.parseInt(catcode));
		dbHelper.close();
	}
}
