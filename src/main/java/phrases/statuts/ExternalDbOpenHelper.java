package phrases.statuts;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Opens and manages an external database
 * that is shipped in the assets directory.
 */

public class ExternalDbOpenHelper extends SQLiteOpenHelper {

	 //The Android's default system path of your application database. for 4+ api
    public static String DB_PATH = null;
    // db file name
    public static String DB_NAME = null;
    // database version
    private static final int DB_VERSION = 10;
    // name of status table
    private static final String TABLE_MY = "mystatuses";
    // name of category table
    private static final String TABLE_CAT = "mycategories";
    //name of fields in table mycategories
    private static final String CAT_ID = "code";
    private static final String CAT_NAME = "cat_name";
    private static final String CAT_NUMS = "nums";
    public SQLiteDatabase database;
    public final Context context;
    private String TAG;
     
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets 
     * and resources.
     * @param context
     */
    @SuppressLint("SdCardPath")
	public ExternalDbOpenHelper(Context context, String DATABASE_NAME) {
        // Builds a helper on DB_VERSION 10. The asset copy replaces the file that this helper
        // would otherwise create and version, so onCreate has nothing to do.
        super(context, DATABASE_NAME, null, DB_VERSION);
        this.context = context;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        }
        else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        // DB_PATH and DB_NAME are static, so every constructor call (and checkNetDataBase)
        // overwrites them for all instances. Every helper then uses the file name most recently
        // passed in.
        DB_NAME=DATABASE_NAME;
    }    
    	
   /**
    * Check if the  database exists
    * If database doesn't exist, it copies ready database from assets folder.
    * */
    public void createDataBase() {
    	
    	boolean dbExist = checkDataBase();
    	boolean invalidVersion = false;
    	    	
        if(dbExist) {
            //check database version  of the active DB
            String myPath = DB_PATH + DB_NAME;
           	SQLiteDatabase activeDb = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            int versionOfActiveDatabase = activeDb.getVersion();
            activeDb.close();
            //update old versions
            invalidVersion = DB_VERSION > versionOfActiveDatabase;
            // A stored version below 10 triggers a recopy only for names containing "statuses_".
            // Any other name keeps its old file whatever its version.
            invalidVersion = invalidVersion & DB_NAME.contains("statuses_");
            // onUpgrade deletes the file and calls createDataBase again. That inner call finds no
            // file and copies the asset. Back here dbExist is still true, so this outer call only
            // logs.
            if (invalidVersion) {
               //has been updated our database - removing old database
               onUpgrade(activeDb, versionOfActiveDatabase, DB_VERSION);
            }
    	}
        	
		if (!dbExist) {
	        //By calling this method an empty database will be created into the default system path
	        //of your application so we are going to be able to overwrite that database
	        //with our database.
			this.getReadableDatabase().close();
			try {		
				this.copyZipDataBase();
			} catch (IOException e) {
				Log.e(this.getClass().toString(), "Copying error");
				// A failed copy is raised as an Error, not a checked exception, so callers of
				// openDataBase are not forced to handle it.
				throw new Error("Error copying database!");
			}
		} else {
			Log.i(this.getClass().toString(), "Database already exists");
		}
    }
    
    @SuppressLint("SdCardPath")
	public static boolean checkNetDataBase(Context contexts, String DATABASE_NAME) {
    	
    	// if current app has old version and DB with old structure
        // return false for checkDataBase 
 	   	SQLiteDatabase checkDb = null;
	   	boolean invalidVersion = false;
	   	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	           DB_PATH = contexts.getApplicationInfo().dataDir + "/databases/";
	       }
	       else {
	           DB_PATH = "/data/data/" + contexts.getPackageName() + "/databases/";
	       }
	   	
	   	DB_NAME=DATABASE_NAME;
	        try {
	        	String myPath = DB_PATH + DB_NAME;
		    	checkDb = SQLiteDatabase.openDatabase(myPath, null,
		    			SQLiteDatabase.OPEN_READONLY);

	        } catch (SQLException e) {
	        	Log.e(contexts.getClass().toString(), "Error while checking db");
	        }
	        //Android does not like resource leaks, everything should
	        // be closed
	        if (checkDb != null) {
	             checkDb.close();
	        }

	        // False when the file could not be opened read-only, for example because it does not
	        // exist yet.
	        boolean dbExist = checkDb != null;
	        
	    	if(dbExist) {
	            //check database version  of the active DB
	            String myPath = DB_PATH + DB_NAME;
	           	SQLiteDatabase activeDb = SQLiteDatabase.openDatabase(myPath, null,
	                    SQLiteDatabase.OPEN_READONLY);
	            int versionOfActiveDatabase = activeDb.getVersion();
	            activeDb.close();
	            
	            invalidVersion = DB_VERSION > versionOfActiveDatabase;
	        	// This check needs an exact name match, "statuses", unlike the "statuses_"
	        	// substring used by createDataBase. A match with a stored version below 10 is
	        	// reported as absent, so the caller treats it as needing a fresh copy.
	        	invalidVersion = invalidVersion & DATABASE_NAME.equals("statuses");

	            if (invalidVersion) {
	               dbExist = false;
	            }
	    	}
	        
	        return dbExist;
    }
    
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase()
    {
 	   	SQLiteDatabase checkDb = null;

        try {
	    	String myPath = DB_PATH + DB_NAME;
	    	checkDb = SQLiteDatabase.openDatabase(myPath, null,
	    			SQLiteDatabase.OPEN_READONLY);

        } catch (SQLException e) {
        	Log.e(this.getClass().toString(), "Error while checking db");
        	// Any open failure, not only a missing file, counts as "no database" and leads to a
        	// fresh copy over the path.
        	return false;
        }
        //Android does not like resource leaks, everything should
        // be closed
        if (checkDb != null) {
             checkDb.close();
        }

        return checkDb != null;
    }

    /**
     * Copies your database from your local assets folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     * */
    private void copyDataBase() throws IOException{
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.close();
        myInput.close();
    }
    
    private void copyZipDataBase() throws IOException{
	       InputStream myInput = null; // read from asset directory
           // The packaged asset is the database name plus ".zip", for example "mystatuses.zip".
           myInput = context.getAssets().open(DB_NAME+".zip");
	       File f = new File(DB_PATH);
	       if(!f.exists()){
	           // mkdir creates only the last directory level, so the parent data directory must
	           // already exist.
	           f.mkdir();
	       }
	       // Only the first entry of the archive is extracted, whatever its name.
	       // ZipInputStream.read returns -1 at the end of that entry, which ends the copy loop.
	       myInput = getFileFromZip(myInput);
	       if (myInput == null) {
	    	   // Thrown when the archive has no entries at all.
	    	   throw new SQLiteAssetException("Archive is missing a SQLite database file");
	       }	 
           // Path to the just created empty db
           String outFileName = DB_PATH + DB_NAME;
           //Open the empty db as the output stream
           OutputStream myOutput = new FileOutputStream(outFileName);
           //transfer bytes from the inputfile to the outputfile
           byte[] buffer = new byte[1024];
           int length;
           while ((length = myInput.read(buffer))>0){
               myOutput.write(buffer, 0, length);
           }
           //Close the streams
           myOutput.close();
           myInput.close();
    }
    
    /**
     * This opens the database and saves it in the instance variable.
     * Subsequent calls to this method does nothing, the same database object is returned until
     * close().
     */
    public SQLiteDatabase openDataBase() throws SQLException {
    	String myPath = DB_PATH + DB_NAME;
    	// Only the first call copies or checks the file. Later calls return the same handle until
    	// close().
    	if (database == null) {
            createDataBase();
            // Opened read-write on its own handle, separate from the one SQLiteOpenHelper keeps.
            // close() releases both.
            database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	}
        return database;
    }

    /**
     *  public method to access the SQLiteDatabase object
     * @return returns the SQLiteDatabase object
     */
    public SQLiteDatabase getDb() {
        return database;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	   
    	   // The db argument and the version numbers are ignored. The file is removed by name and
    	   // the asset is copied again, so stored rows are replaced by the packaged ones.
    	   context.deleteDatabase(DB_NAME);
    	   this.createDataBase();
     }
    
    public class SQLiteAssetException extends SQLiteException {
        public SQLiteAssetException() {
        }
        
        public SQLiteAssetException(String error) {
            super(error);
       }
    }
    
 	/**
 	 * Returns the stream positioned at the data of the first entry, or null for an archive with no
 	 * entries.
 	 */
 	private ZipInputStream getFileFromZip(InputStream zipFileStream) throws FileNotFoundException, IOException {
 	    ZipInputStream zis = new ZipInputStream(zipFileStream);
 	    ZipEntry ze = zis.getNextEntry();
 		    
 	    if(ze != null){
 	        Log.w(TAG, "extracting file: '" + ze.getName() + "'...");
 	    } else {
 	    	zis = null;
 	    }
 		    
 	    return zis;
 	}
 	
 	public static boolean isTableExists(String TABLE_NAME, SQLiteDatabase db) {
 		  // Also matches when only an index or trigger of that table is listed, since those rows
 		  // carry the table's tbl_name too. DISTINCT keeps the count at one per name.
 		  Cursor cursor = db.rawQuery(
 		    "select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
 		      new String[]{TABLE_NAME});
 		
 		  if(cursor!=null) {
 		    if(cursor.getCount()>0) {
 		      cursor.close();
 		      return true;
 		    }
 		    cursor.close();
 		  }
 		      
 		  return false;
 		 }
 	
 	public static void createTableCat(Context context, SQLiteDatabase db) {
 		   
 		   String  CREATE_CAT_TABLE = "CREATE TABLE " + TABLE_CAT + "(" + CAT_ID
                   + " INTEGER PRIMARY KEY," + CAT_NAME + " TEXT," + CAT_NUMS
                   + " INTEGER DEFAULT 0" + ")";
			   
 		   // Dropping first makes this a full rebuild. Edits to category names or counts are lost.
 		   db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT);

		//create Category table 	   
		   db.execSQL(CREATE_CAT_TABLE);
		   
		   String[] cats = context.getResources().getStringArray(R.array.senderMenu);
		    int n = cats.length;
		    int m;
	    	
	    	String languageToLoad  =  Locale.getDefault().getLanguage();
	        // Russian locale skips the first two entries of the string array, other locales skip
	        // only the first.
	        if ("ru".equals(languageToLoad)) {
	    	    m = 2;
	        }
	        else {
	    	    m = 1; 
	        }
	     
	        int r = 1;
	        int sum = 0;
	        // Each array entry from m onward becomes a row whose code the INTEGER PRIMARY KEY
	        // assigns. r counts statuses for category 1, 2, ... in step. For example, with 6
	        // entries and m = 1, categories 1 to 5 are counted.
	        for (int i = m; i < n; i++) {
	             
	            // query status
	            Cursor mCount= db.rawQuery("select count(*) from " + TABLE_MY
	            		+ " where category='" + r + "'", null);
	            mCount.moveToFirst();
	            int count = mCount.getInt(0);
	            mCount.close();
	            r++;
	            
	    		// update column name and value pairs
	    		ContentValues values = new ContentValues();
	    		values.put(CAT_NAME, cats[i]);
	    		values.put(CAT_NUMS, count);
	    		db.insert(TABLE_CAT, null, values);
	    
	    		sum = sum + count;
	        }
	    	 // query status
            Cursor mCount= db.rawQuery("select count(*) from " + TABLE_MY, null);
            mCount.moveToFirst();
            int count = mCount.getInt(0);
            mCount.close();
            
            ContentValues values = new ContentValues();
    		// Code -1 holds the total of all statuses.
    		values.put(CAT_ID, "-1");
    		values.put(CAT_NAME, context.getResources().getString(R.string.all_st));
    		values.put(CAT_NUMS, count);
    		db.insert(TABLE_CAT, null, values);
    		
    		values.put(CAT_ID, "0");
    		values.put(CAT_NAME, context.getResources().getString(R.string.no_dir));
    		// Code 0 holds statuses in none of the counted categories. For example, 20 in total
    		// and 17 across categories 1 to 5 gives 3.
    		values.put(CAT_NUMS, count - sum);
    		db.insert(TABLE_CAT, null, values);
 		   
 	   }
 	
 	public static boolean updateTableCat(Context context, SQLiteDatabase db) {
 		   
 		   boolean ans = false;
         
           ArrayList<String> catcode = new ArrayList<String>();
           ArrayList<Integer> catnums = new ArrayList<Integer>();
 		   
 		   // Sorted by code, the -1 "all" row is index 0 and the 0 "no category" row is index 1,
 		   // because user categories have positive codes. The loops below rely on this and need at
 		   // least these two rows.
 		   Cursor cursor = db.query(TABLE_CAT, new String[]{CAT_ID, CAT_NUMS}, null, null, null, null, CAT_ID + " ASC");
 		   cursor.moveToFirst();
     	
           int catcount = 0;
           int nums;
           if(!cursor.isAfterLast()){
               do {
                 String code = cursor.getString(0);
                 catcode.add(code);        
                 nums = cursor.getInt(1);
                 catnums.add(nums);
                 catcount++;
 
               } while (cursor.moveToNext());
           }
 	        
           cursor.close();
                 
           int sum = 0;
             
             //check categories for correct number in DB
             for (int i = 2; i < catcount; i++) {          	  
                  Cursor mCount= db.rawQuery("select count(*) from " + TABLE_MY
                 		+ " where category='" + catcode.get(i) + "'", null);
                 mCount.moveToFirst();
                 int count = mCount.getInt(0);
                 mCount.close();
                 		
     	         //update category if count != number of status in category
                 if (count != catnums.get(i)) {
                 		String sql = "UPDATE " + TABLE_CAT
                 	    + " SET " + CAT_NUMS + " = '" + count
                 	    + "' WHERE " + CAT_ID + " = " + catcode.get(i);    
                 	    db.execSQL(sql);    
                 	    
                 	    ans = true;  
                 }
     		        
     		   sum = sum + count;
     	    }
         
             Cursor mCount= db.rawQuery("select count(*) from " + TABLE_MY, null);
             mCount.moveToFirst();
             int count = mCount.getInt(0);
             mCount.close();
            	         
             //check if all status has number == sum all status in db  
             if (count != catnums.get(0)) {
            		
            		String sql = "UPDATE " + TABLE_CAT
                   	+ " SET " + CAT_NUMS + " = '" + count
                   	+ "' WHERE " + CAT_ID + " = " + catcode.get(0);    
                   	    db.execSQL(sql);  
                   	    
                   	    ans = true;  	    
              }	     
              
              // check if nodir has number == sum all status without obtain status
              int nodir = count - sum;
                 
              if (nodir != catnums.get(1)) {
            	 		   
        	   			String sql = "UPDATE " + TABLE_CAT
              				 + " SET " + CAT_NUMS + " = '" + nodir
              				 + "' WHERE " + CAT_ID + " = " + catcode.get(1);
              		    
              		    db.execSQL(sql);  
              		    
              		    ans = true;  
             }
 
           
      // True when any stored count was changed, so the caller knows the list needs redrawing.
      return ans;
    	   
 	 }
 	
    public static void addFVR(Context context, SQLiteDatabase database, String status, int cat) {  
		//check if cat exists in DB
		if (cat > 0) {
			//check if table exists to prevent crashing app
			boolean tableExists = ExternalDbOpenHelper.isTableExists(TABLE_CAT, database);
			if (tableExists) {
				// query status
			    Cursor mCount= database.rawQuery("select count(*) from " + TABLE_CAT +
			    		" where code='" + cat + "'", null);
			    mCount.moveToFirst();
			    int count = mCount.getInt(0);
			    mCount.close();            	         
			    // unknown category - store status without category
			    if (count == 0) {
			    	cat = 0; 
			    }
			}
		}
		// update column name and value pairs
		ContentValues values = new ContentValues();
		values.put("category", cat);
		values.put("statustext", status);
		database.insert(TABLE_MY, null, values);
    }
   
}
