/*
 * Shows the categories stored in the mycategories table, each with its status count, and lets the
 * user open, add, rename or delete them. StatusDataLoad reads the table off the main thread
 * through ExternalDbOpenHelper into three parallel lists (catcode, catnames, catnums), and
 * setUpList turns them into rows whose positions index those same lists. Context-menu choices pass
 * the chosen row into CustomDialog3 or a delete confirmation through the fields flag, catname and
 * selectedCode. After any change, setData detaches and re-attaches the fragment so that its view
 * is rebuilt and the categories are loaded again.
 */
package phrases.statuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FVRCatFragment extends ListFragment {

	/**
	 * Assigned in StatusDataLoad.doInBackground and read only by fillCategories; the helper closes
	 * it right after that read, so later code should not query through this field.
	 */
	private SQLiteDatabase database;
    // name of category table
    private static final String TABLE_CAT = "mycategories";
	// name of selected table
    private static final String DB_MY = "mystatuses";
	// name of selected table
    private static final String TABLE_MY = "mystatuses";
    //name of fields in table mycategory
    private static final String CAT_ID = "code";
    /**
     * The column names also serve as the keys of each SimpleAdapter row map.
     */
    private static final String CAT_NAME = "cat_name";
    private static final String CAT_NUMS = "nums";
    // Identifiers for option menu commands
    public static final int IDM_ADD = 204;
    public static final int IDM_EDIT = 210;
	public static final int IDM_DEL = 211;
   	// Table columns names
   	private static final String STATUS_CATEGORY = "category";
   	static final String KEY_STATUS = "status";
	/**
	 * Set to 1 for add or 2 for rename before CustomDialog3 is built; the dialog reads it in its
	 * constructor and in onClick.
	 */
	int flag;
	String catname;
	String selectedCode;
	private ListView listView;
    ProgressDialog pDialog;
	/**
	 * Filled together in one cursor pass, so index i in each list describes the same category row.
	 */
	private ArrayList<String> catnames;
	private ArrayList<String> catnums;
	private ArrayList<String> catcode;
	
	public static FVRCatFragment newInstance(String text) {
		FVRCatFragment details = new FVRCatFragment();
		Bundle b = new Bundle();
		b.putString("bString", text);

		details.setArguments(b);
		return details;
	}

	int getPosition() {
		return getArguments().getInt("position", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {
		View v = inflater.inflate(R.layout.tab_list_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		new StatusDataLoad().execute();
	}
	
	/**
	 * Creates the dialog once and reuses it for every load; it cannot be cancelled by the user.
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
		// Guards against a dialog that was never created or is already closed, which is the case
		// when onDestroy runs after a load has finished.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
	   dismissProgressDialog();
	   super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Together with onActivityCreated, the first display starts two loads, and each one
		// replaces the three lists.
		new StatusDataLoad().execute();
	}
	
	/** Refreshes category counts when the fragment becomes visible. **/
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("ME", " selected: ");
        // Only when the fragment is both resumed and visible are the counts recomputed;
        // updateTableCat returns true only if it changed a stored count, and only then is the view
        // rebuilt.
        if (isResumed()&isVisibleToUser) {  	 
    		
        	ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), "mystatuses");
			SQLiteDatabase database = dbOpenHelper.openDataBase();
        	boolean fl = ExternalDbOpenHelper.updateTableCat(getActivity(), database);
        	dbOpenHelper.close();
        	
        	if (fl) setData();
         }
    }
	
	 private void setUpList() { 
		 ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>(catnames.size());

         // build list rows
         for (int i = 0; i < catnames.size(); i++) {
             // Caps the rows at the shorter of the two lists, for example 5 names and 4 counts
             // give 4 rows.
             boolean inRange = i < catnames.size();
             inRange = inRange & 
                     i < catnums.size();     
             
             if (inRange) {
               Map<String, String> m = new HashMap<String, String>();
               String name = catnames.get(i);
               m.put(CAT_NAME, name);
               String num = catnums.get(i);
               m.put(CAT_NUMS, num);
               data.add(m);
             } 
         }
		       
		    String[] from = new String[] { CAT_NAME, CAT_NUMS };
	        int[] to = new int[] { R.id.option_text1, R.id.option_text2 };

	        // prepare the list of all records
	        SimpleAdapter sAdapter = new SimpleAdapter(getActivity(), data, R.layout.my_list_row1, from, to);
	        setListAdapter(sAdapter);
	        
	        // enable context menu
	        this.listView = getListView();
	        registerForContextMenu(getListView());
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position,
						long id) {
					
					// The row position indexes catcode directly, because rows were built in
					// catcode order; codes -1 and 0 are the all and no-category entries created by
					// createTableCat.
					String code = catcode.get(position);
					int catId = Integer.parseInt(code);	
					Bundle bundle = new Bundle();
	    			bundle.putInt("mId1", catId);
	    			Intent intent;	    		      
	    			intent = new Intent(getActivity(), FVRStatuses.class); 
	            	intent.putExtras(bundle);
	    			startActivityForResult(intent,1);
	    			// The host activity is finished immediately after FVRStatuses is started.
	    			getActivity().finish();
				}

	         });

	 }
	 
	private void fillCategories() {
		
		catcode = new ArrayList<String>();
		catnames = new ArrayList<String>();
        catnums = new ArrayList<String>();
		// Ordering by the integer code puts -1 and 0 first, so rows 0 and 1 are the all and
		// no-category entries when they exist.
		Cursor cursor = database.query(TABLE_CAT, new String[]{CAT_ID, CAT_NAME, CAT_NUMS}, null, null, null, null, CAT_ID + " ASC");
		cursor.moveToFirst();
	
        if(!cursor.isAfterLast()){
            do {
              String code = cursor.getString(0);
              catcode.add(code);
              String name = cursor.getString(1);
              catnames.add(name);
              // The count is read as text because it is only displayed.
              String nums = cursor.getString(2);  
              catnums.add(nums);
              
            } while (cursor.moveToNext());
        }
        cursor.close();
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
       	super.onCreateContextMenu(menu, v, menuInfo);
       	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;       	
		Adapter adapter = getListAdapter();
		// A SimpleAdapter item id equals its position, so item is the row index; it is passed as
		// the group id so that onContextItemSelected can find the row again.
		int item = (int) adapter.getItemId((int) info.id);
		menu.add(item, IDM_ADD, 0, R.string.menu_add);
		// Renaming is offered only for user categories, not for the built-in -1 and 0 rows.
		if (!catcode.get(item).equals("-1") & !catcode.get(item).equals("0")) menu.add(item, IDM_EDIT, 0, R.string.menu_edit);
       	menu.add(item, IDM_DEL, 0, R.string.menu_del);
    }
 	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
       	
		CustomDialog3 dialog;
		AlertDialog alert;
		
        boolean result;

        // Returns false when this page is not visible, so a context-menu event dispatched to
        // several fragments is handled only by the visible one.
        if (getUserVisibleHint()) {
 	      
 	        int row = item.getGroupId();
 	        catname = catnames.get(row);
 	        selectedCode = catcode.get(row);
 	        
 	        CharSequence t = "";
 	        
            switch (item.getItemId()) {
	            case IDM_ADD: {
            	   flag =1;
            	   dialog = new CustomDialog3(getActivity());
            	   dialog.show();
	               break;
	            }
	            case IDM_EDIT: {
            	   flag =2;          
            	   dialog = new CustomDialog3(getActivity());
	               dialog.show();
	               break;
	            }
	            case IDM_DEL: {
            	   AlertDialog.Builder added_bld = new AlertDialog.Builder(getActivity());
            	   added_bld.setMessage(R.string.delall)
            	        .setCancelable(false)
            	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	            public void onClick(DialogInterface dialog, int id) {
            	            	ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), "mystatuses");
            	    			SQLiteDatabase database = dbOpenHelper.openDataBase();
            	            	//if delete category, then delete links with status
            	            	if (!selectedCode.equals("-1") & !selectedCode.equals("0")){
            	            	   	String where = CAT_ID + " = " + selectedCode;
            	        			database.delete(TABLE_CAT, where, null);
            	            	}
            	            	String where;
            	            	// A null where deletes every status, which is what -1 means;
            	            	// otherwise for example code 3 removes the rows with category = 3,
            	            	// and code 0 removes the uncategorised ones.
            	            	if (selectedCode.equals("-1")){
            	            		where = null;
                	        	}
                	        	else 
                	        	{
                	        	    where = STATUS_CATEGORY + " = " + selectedCode;
            	            	}
                	        	database.delete(TABLE_MY, where, null);
                	        	
                	        	//update categories tab
            	            	ExternalDbOpenHelper.updateTableCat(getActivity(), database);
            	            	
            	    			dbOpenHelper.close();
            	            	
            	            	setData();
            	            }
            	        })
            	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	            public void onClick(DialogInterface dialog, int id) {
            	            }
            	        });
            	   alert = added_bld.create();
            	   alert.setTitle(R.string.menu_delall);
            	   alert.show();
           	       break;
	             }
	             default: {
	            	 super.onContextItemSelected(item);
	             }  
            }

            if (t != "") {
                int duration = Toast.LENGTH_SHORT;
                int gravity = Gravity.CENTER;

                Toast toast = Toast.makeText(getActivity(), t, duration);
                toast.setGravity(gravity, 0, 0);
                toast.show();
             }
             
            result = true;
         } else {
             result = false;
         }

         return result;
   } 
	
	public boolean isOnline() {
	        
		ConnectivityManager cm =
		        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // True only when an active network exists and is connected or connecting.
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        return true;
		    }
		    return false;
		}
	
	/**
	 * Detaching and re-attaching destroys and recreates the view, which runs onActivityCreated
	 * again and so starts a new load.
	 */
	public void setData(){
    	   // refresh Fragment Friend
	       getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }
	
	/**
	 * Only the name is inserted; since code is an INTEGER PRIMARY KEY in createTableCat, SQLite
	 * assigns it, and nums takes its default of 0.
	 */
	public void addFVRCat(String name) {  
    	// open database connection
    	ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), "mystatuses");
		SQLiteDatabase database = dbOpenHelper.openDataBase();
	 	
    	// update column name and value pairs
		ContentValues values = new ContentValues();
		values.put(CAT_NAME, name);
		
		database.insert(TABLE_CAT, null, values);
		
		dbOpenHelper.close();
    }
	
	public void updateFVRCat(String code, String name) {  
    	// open database connection
    	ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), "mystatuses");
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		
		// The new name is bound as a parameter, while the code is concatenated as a number taken
		// from catcode.
		String sql = "UPDATE " + TABLE_CAT 
	    + " SET " + CAT_NAME + " = ?"
	    + " WHERE " + CAT_ID  + " = " + code;
	
      	database.execSQL(sql, new Object[]{name});
      	
      	dbOpenHelper.close();
	
    }

	/**
	 * Reads the fragment's flag, catname and selectedCode, so those must be set before it is
	 * constructed.
	 */
	class CustomDialog3 extends Dialog implements android.view.View.OnClickListener{
        
	     Context mContext;     
	     EditText name;
	     EditText number;

	     Button cancelButton;
	     Button okButton;    

	     public CustomDialog3(Context context){
	        super(context);     	

	        this.mContext = context;
  	        requestWindowFeature(Window.FEATURE_NO_TITLE);	
	        setContentView(R.layout.custom_dialog2);

	        name = findViewById(R.id.dlgDisplayName);	      
	        okButton = findViewById(R.id.button1);
	        cancelButton = findViewById(R.id.button2);
	        
	        // flag is read from the fragment: 1 adds a category, 2 renames the one in selectedCode.
	        if (flag==2) {
	           name.setText(catname);
	        } 
	        
	        okButton.setOnClickListener(this);
	        cancelButton.setOnClickListener(this); 	
	     }

	     @Override
	     public void onClick(View v) {
	         if (v == okButton) {
	        	// An empty name shows a toast and leaves the dialog open.
	        	if (TextUtils.isEmpty(name.getText())) {
	        		Toast toast = Toast.makeText(v.getContext(), R.string.sendstatus4, Toast.LENGTH_SHORT);
	        		toast.show();
	        	} else {
		            // Only one of the two branches runs because flag holds a single value; setData
		            // then reloads the list with the change.
		            if (flag==1) addFVRCat(name.getText().toString());
		            if (flag==2) updateFVRCat(selectedCode, name.getText().toString());
		   	     	setData();
		            dismiss();
	        	}
	          } else if (v == cancelButton) {
	            dismiss();
	          }     
	     }
   }
	
	
	/**
	 * Opens the database and fills the category lists in the background, then builds the list on
	 * the main thread.
	 */
	public class StatusDataLoad extends AsyncTask<Void, Void, Void> {

		 /**
		  * onPostExecute builds the list only when this is true.
		  */
		 private boolean st;
		 private String result;

		 @Override
		 protected void onPreExecute() {
			 showProgressDialog();
		 }
		
		 @Override
		 protected Void doInBackground(Void... unused) {
			 ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), "mystatuses");
				// Assigns the fragment's database field from the background thread. fillCategories
				// reads from it before it is closed.
				database = dbOpenHelper.openDataBase();
				
		     fillCategories();
		     		
			 // Safe to close here because fillCategories has already copied every row into the
			 // lists.
			 dbOpenHelper.close();

		     st = true;
			 return(null);
	
		 }

		 @Override
		 protected void onPostExecute(Void unused) {
			 
		   // Skips building the list once the hosting activity is finishing or gone.
		   if (getActivity() != null && !getActivity().isFinishing()) {
			   if (st) {
			       setUpList();
			   } 
			   else {
				   Toast toast = Toast.makeText(getActivity(), result, Toast.LENGTH_LONG);
				   toast.show();
		       }
			   dismissProgressDialog();
		    } 
		 }
	}
	
	 
	
}
