/*
 * Checks the statuses databases through the screens that use them. Download lists the bases
 * offered by StatusesSite, installs a chosen one and restores the packaged one.
 * IdevOwnSqliteDbActivity shows a category's statuses, which statusesOf reads back. zipOf builds
 * an offered base as a zipped SQLite file. latestMessage reads the alert dialog that is showing,
 * and waitFor polls while idling the main looper, because list loading and installs finish off the
 * main thread. StatusesSite.down is static and shared, so serverUp resets it after every test.
 */
package phrases.statuts.statusdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phrases.statuts.Download;
import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.IdevOwnSqliteDbActivity;
import phrases.statuts.Main;
import phrases.statuts.R;
import stubserver.StatusesSite;

/** Statuses databases: the packaged ones (ExternalDbOpenHelper) and those Download installs. */
@RunWith(stubserver.StubRunner.class)
public class StatusDbTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void serverUp() {
        StatusesSite.down = false;
    }

    @Test
    public void downloadInstallsTheChosenBaseAndRestoreBringsBackThePackagedOne() throws Exception {
        // offer returns the identifier that the Download list shows under the "base" key.
        String base = StatusesSite.offer("en", "Fresh statuses", 2,
                zipOf("Fresh love one", "Fresh love two"));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.update);
        // The update menu item starts Download; Robolectric only records the intent, so the screen
        // is built from it.
        Intent toDownload = shadowOf(main).getNextStartedActivity();
        assertEquals(Download.class.getName(), toDownload.getComponent().getClassName());
        ActivityController<Download> c = Robolectric.buildActivity(Download.class, toDownload).setup();
        ListView list = c.get().getListView();
        // Waits until the list fetched from the server has at least one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are maps; the row whose "base" equals the offered identifier is the one
            // clicked.
            if (base.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("base"))) row = i;
        }
        assertTrue("listed " + base, row >= 0);
        shadowOf(list).performItemClick(row);
        // The click asks for confirmation, and the positive button starts the install.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.updated).equals(latestMessage()));
        // The downloaded archive is expected at /sdcard/statuses_en.zip.
        assertTrue(new File("/sdcard/statuses_en.zip").exists());
        // stbase records which base is installed.
        assertEquals(base, PreferenceManager.getDefaultSharedPreferences(app).getString("stbase", ""));
        // Category 1 now holds exactly the two zipped statuses, so the packaged ones were
        // replaced.
        assertEquals(List.of("Fresh love one", "Fresh love two"), statusesOf(1));

        // restore default, from a new Download screen
        Download d = Robolectric.buildActivity(Download.class).setup().get();
        waitFor(() -> d.getListView().getAdapter() != null);
        d.findViewById(R.id.mainBase).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.restored).equals(ShadowToast.getTextOfLatestToast()));
        // "stbase0" is the value stbase holds once the packaged base is back.
        assertEquals("stbase0", PreferenceManager.getDefaultSharedPreferences(app).getString("stbase", ""));
        List<String> love = statusesOf(1);
        // Category 1 of the packaged base has four statuses, the same count the fresh-install test
        // checks.
        assertEquals(4, love.size());
        assertFalse(love.contains("Fresh love one"));
    }

    @Test
    public void serverDownShowsNoSourceOnlineAndNoInternetOffline() throws Exception {
        StatusesSite.down = true;
        // With the server down but a network present, the screen reports no_source.
        Robolectric.buildActivity(Download.class).setup();
        waitFor(() -> app.getString(R.string.no_source).equals(latestMessage()));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen reports send_noinet.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Download.class).setup();
        waitFor(() -> app.getString(R.string.send_noinet).equals(latestMessage()));
    }

    @Test
    public void restoreIsOfferedWhileTheListStillLoads() throws Exception {
        Download d;
        synchronized (StatusesSite.class) { // the server answers the list only after this block
            // d is assigned under the lock and used after it. The assertion proves the restore
            // dialog's message shows before the list arrives.
            d = Robolectric.buildActivity(Download.class).setup().get();
            d.findViewById(R.id.mainBase).performClick();
            assertEquals(app.getString(R.string.restore_defdb), latestMessage());
        }
        // Once the block releases the lock, the list loads and the adapter appears.
        waitFor(() -> d.getListView().getAdapter() != null);
    }

    @Test
    public void freshInstallCopiesStatusesAndCategoryTableKeepsCounts() throws Exception {
        ExternalDbOpenHelper st = new ExternalDbOpenHelper(app, "statuses_en");
        SQLiteDatabase db = st.openDataBase();
        // The packaged statuses_en is at database version 10.
        assertEquals(10, db.getVersion());
        st.close();
        // the same helper opens the database again after close()
        assertEquals(10, st.openDataBase().getVersion());
        st.close();
        assertEquals(4, statusesOf(1).size());
        // Categories 1 and 11 of the packaged base hold four and five statuses.
        assertEquals(5, statusesOf(11).size());

        ExternalDbOpenHelper my = new ExternalDbOpenHelper(app, "mystatuses");
        db = my.openDataBase();
        ExternalDbOpenHelper.addFVR(app, db, "first", 2);
        // createTableCat fills mycategories with a count per code. Codes -1, 0, 2 and 12 read "1 0
        // 1 0" after one status in category 2, so -1 matches the total here.
        ExternalDbOpenHelper.createTableCat(app, db);
        assertEquals("1 0 1 0", counts(db, "-1", "0", "2", "12"));
        ExternalDbOpenHelper.addFVR(app, db, "unknown category", 99);
        ExternalDbOpenHelper.addFVR(app, db, "second", 2);
        // updateTableCat returns true after two more statuses. The totals become 3 (-1), 1 (0) and
        // 2 (category 2). The status given category 99 is counted under 0.
        assertTrue(ExternalDbOpenHelper.updateTableCat(app, db));
        assertEquals("3 1 2 0", counts(db, "-1", "0", "2", "12"));
        Cursor c = db.rawQuery("select category from mystatuses where statustext = ?",
                new String[] {"unknown category"});
        c.moveToFirst();
        // The unknown category 99 is stored as 0.
        assertEquals(0, c.getInt(0));
        c.close();
        // A second call with nothing new returns false.
        assertFalse(ExternalDbOpenHelper.updateTableCat(app, db));
        my.close();
    }

    private static String counts(SQLiteDatabase db, String... codes) {
        StringBuilder s = new StringBuilder();
        for (String code : codes) {
            Cursor c = db.rawQuery("select nums from mycategories where code = ?", new String[] {code});
            c.moveToFirst();
            // Counts are joined by single spaces, with no leading space before the first one.
            s.append(s.length() == 0 ? "" : " ").append(c.getInt(0));
            c.close();
        }
        return s.toString();
    }

    /** The statuses the category list shows. */
    private List<String> statusesOf(int category) throws InterruptedException {
        // The mId extra selects the category the list shows.
        Intent open = new Intent(app, IdevOwnSqliteDbActivity.class).putExtra("mId", category);
        ListView list = Robolectric.buildActivity(IdevOwnSqliteDbActivity.class, open).setup().get().getListView();
        waitFor(() -> list.getAdapter() != null);
        List<String> out = new ArrayList<>();
        // Each adapter item is turned into a string, giving the status texts in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /** A zipped statuses database (version 10) with the given statuses in category 1. */
    private byte[] zipOf(String... statuses) throws Exception {
        File f = new File(app.getCacheDir(), "offered.db");
        // Deleting first keeps rows from an earlier call out of this archive.
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE statuses(code INTEGER PRIMARY KEY, category INTEGER, statustext TEXT)");
        for (String s : statuses) db.execSQL("INSERT INTO statuses(category, statustext) VALUES(1, ?)", new Object[] {s});
        // Version 10 matches the packaged database version checked in
        // freshInstallCopiesStatusesAndCategoryTableKeepsCounts.
        db.setVersion(10);
        db.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // The entry is named statuses_en, the database name the helper opens.
            z.putNextEntry(new ZipEntry("statuses_en"));
            z.write(Files.readAllBytes(f.toPath()));
        }
        return out.toByteArray();
    }

    private static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null unless a dialog exists and is still showing, so a dismissed dialog does not
        // match.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Gives up after 20 s and idles the main looper between 50 ms sleeps so posted results
            // are delivered.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
