/*
 * A SQLiteOpenHelper used only for its name, version and close. openDataBase unzips the first
 * entry of the chosen zip over the database file in the app's databases folder, deleting the old
 * database first, and then opens the result read-write and keeps it in database. onCreate and
 * onUpgrade do nothing, since the file's content always comes from the zip.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Replaces the statuses database with the one in a zip: the zip that Download saved
 * at /sdcard/<name>.zip (from 1) or the packaged asset <name>.zip (from 0).
 */
public class UpdateZipDb extends SQLiteOpenHelper {

    // database version
    private static final int DB_VERSION = 10;
    private final String dbPath;
    private final String dbName;
    /**
     * 1 reads /sdcard/<name>.zip; any other value reads the packaged asset.
     */
    private final int from;
    public SQLiteDatabase database;
    public final Context context;

    @SuppressLint("SdCardPath")
    public UpdateZipDb(Context context, String DATABASE_NAME, int from) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        this.context = context;
        // From API 17 the data directory comes from ApplicationInfo, while older systems use the
        // fixed /data/data/<package> path. Both end in "/databases/", so dbPath + dbName is the
        // database file.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dbPath = context.getApplicationInfo().dataDir + "/databases/";
        }
        else {
            dbPath = "/data/data/" + context.getPackageName() + "/databases/";
        }
        dbName = DATABASE_NAME;
        this.from = from;
    }

    /**
     * Copies the database out of the zip over the installed one and opens it.
     * Later calls return the same database until close().
     */
    public SQLiteDatabase openDataBase() throws SQLException {
        // The copy runs only while database is null, which is the first call on this helper.
        if (database == null) {
            try {
                copyZipDataBase();
            } catch (IOException e) {
                Log.e(this.getClass().toString(), "Copying error");
                // The IOException becomes an Error, which ordinary catch (Exception) blocks do not
                // catch.
                throw new Error("Error copying database!");
            }
            database = SQLiteDatabase.openDatabase(dbPath + dbName, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    @SuppressLint("SdCardPath")
    private void copyZipDataBase() throws IOException {
        InputStream myInput;
        if (from == 1) {
            myInput = new FileInputStream("/sdcard/" + dbName + ".zip");
        } else {
            myInput = context.getAssets().open(dbName + ".zip");
        }
        ZipInputStream zis = new ZipInputStream(myInput);
        // Only the first entry of the archive is the database.
        ZipEntry ze = zis.getNextEntry();
        if (ze == null) {
            zis.close();
            // An empty archive stops here, before deleteDatabase, so the installed database is
            // left in place.
            throw new SQLiteException("Archive is missing a SQLite database file");
        }
        File f = new File(dbPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        // the old database goes, with its journal
        context.deleteDatabase(dbName);
        OutputStream myOutput = new FileOutputStream(dbPath + dbName);
        byte[] buffer = new byte[1024];
        int length;
        // On a ZipInputStream, read returns only the current entry's bytes and then -1, so only
        // the first entry is written.
        while ((length = zis.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.close();
        zis.close();
    }

    @Override
    public synchronized void close() {
        // The database opened by openDataBase is closed first; super.close then handles anything
        // the helper opened itself.
        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
