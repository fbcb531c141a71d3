/*
 * Runs the two backup screens, BackupFilesSD and BackupFilesGDrive, through their dialogs under
 * Robolectric. It checks each result through the latest toast, row counts in the mystatuses
 * database, files on external storage and the files the GoogleDrive stub keeps per auth token. The
 * run and waitClosed helpers click the given dialog buttons in order and then poll until the
 * screen finishes, so every assertion comes after the whole job. Other tests start Main with
 * backup timestamps in the default preferences to check that only an overdue weekly backup is
 * launched, and open FVRStatuses to check when the backup reminder shows. Preferences, the
 * database and stub storage persist between the steps of one test, so the order of steps within a
 * test matters.
 */
package phrases.statuts.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.FVRStatuses;
import phrases.statuts.Main;
import phrases.statuts.SetPreferences;
import phrases.statuts.R;
import stubserver.GoogleDrive;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class BackupTest {
    private Context ctx;

    @Before
    public void setUp() {
        // The helpers and the screens use the same application context, so they share one database
        // and one preference file.
        ctx = RuntimeEnvironment.getApplication();
        // Storage starts mounted and writable. One test switches it to read-only to reach the
        // no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen as backup_pref's entry does, answers its dialogs, waits for it to close. */
    private Activity run(Class<? extends Activity> screen, int... buttons) throws Exception {
        // Builds an explicit intent from the package and class name, so the screen receives a real
        // launch intent rather than Robolectric's bare default.
        Intent intent = new Intent().setComponent(new ComponentName("phrases.statuts", screen.getName()));
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // Each button answers the newest alert dialog, so the buttons must be given in the order
        // the screen raises its dialogs. In these tests, POSITIVE alone backs up, and NEUTRAL then
        // POSITIVE restores.
        for (int button : buttons) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getButton(button).performClick();
            // Idling lets the click handler run and lets any following dialog appear before the
            // next button is looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return waitClosed(a);
    }

    private static Activity waitClosed(Activity a) throws Exception {
        // Polls up to 200 times with a 50 ms sleep, about 10 s, because the copy or upload can
        // finish off the main thread. Idling on each round delivers whatever result it posts back.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("screen closed", a.isFinishing());
        return a;
    }

    private void addFavourite(String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "mystatuses");
        // Inserts through the app's own helper, so the row is stored the same way as one the app
        // adds.
        ExternalDbOpenHelper.addFVR(ctx, helper.openDataBase(), text, 0);
        helper.close();
    }

    private int count(String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        // The text is bound as an argument, so quotes in it cannot alter the query. count(*)
        // always returns exactly one row, so moveToFirst needs no check.
        Cursor c = db.rawQuery("SELECT count(*) FROM mystatuses WHERE statustext = ?", new String[] {text});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        helper.close();
        return n;
    }

    private static String toast() {
        // Returns only the newest toast, or null if none was shown, so each check must directly
        // follow the run whose message it tests.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Backs up, adds a favourite, restores: the later favourite is gone, the backed-up one is back. */
    private void backupAndRestore(Class<? extends Activity> screen) throws Exception {
        // "kept" exists when the backup is taken and "added later" only afterwards. The restore
        // must therefore replace the database, not merge into it, for both counts to hold.
        addFavourite("kept");
        run(screen, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_done), toast());
        addFavourite("added later");
        run(screen, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_restored), toast());
        assertEquals(0, count("added later"));
        assertEquals(1, count("kept"));
    }

    @Test
    public void storageBackupRestores() throws Exception {
        backupAndRestore(BackupFilesSD.class);
    }

    @Test
    public void storageRestoreWithoutBackupOrWritableStorage() throws Exception {
        // Restoring before any backup exists must report backup_none and leave the current
        // database as it was.
        addFavourite("mine");
        run(BackupFilesSD.class, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_none), toast());
        assertEquals(1, count("mine"));
        // With read-only storage, a backup attempt must report backup_nostorage instead of
        // writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        run(BackupFilesSD.class, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_nostorage), toast());
    }

    private String signIn(String name) {
        // Registers a "com.google" account and a preset token for the drive.appdata scope, so the
        // Drive screen gets a token without any sign-in UI. The returned token is the key the
        // GoogleDrive stub files data under.
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(ctx)).addAccount(account);
        String token = "token-" + name;
        AccountManager.get(ctx).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.appdata", token);
        return token;
    }

    @Test
    public void driveBackupRestores() throws Exception {
        String token = signIn("drive.user@example.com");
        backupAndRestore(BackupFilesGDrive.class);
        // Exactly one stored file, named mystatuses.db: the restore read the backup without
        // uploading anything more.
        assertEquals(1, GoogleDrive.FILES.get(token).size());
        assertEquals("mystatuses.db", GoogleDrive.FILES.get(token).values().iterator().next().name);
    }

    @Test
    public void driveOfflineOrEmpty() throws Exception {
        String token = signIn("offline.user@example.com");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the offline run.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run(BackupFilesGDrive.class, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.send_noinet), toast());
        // Offline, nothing reaches the stub, so this token has no entry at all.
        assertNull(GoogleDrive.FILES.get(token));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, but this account never uploaded, so a restore finds nothing.
        run(BackupFilesGDrive.class, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_none), toast());
    }

    /** Starts Main as the launcher does; the activities it started, by class name. */
    private Map<String, Intent> startMain() {
        Robolectric.buildActivity(Main.class).setup();
        Map<String, Intent> started = new HashMap<>();
        Intent i;
        // Drains every queued start. Intents without a component are skipped, and a later start of
        // the same class replaces an earlier one in the map.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) started.put(i.getComponent().getClassName(), i);
        }
        return started;
    }

    @Test
    public void mainRunsTheWeeklyBackupsWhenDueOnly() throws Exception {
        String token = signIn("weekly.user@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // day is 24 × 3600 × 1000 ms. The SD stamp, 8 days old, must count as due, and the Drive
        // stamp, 6 days old, must not, so the weekly limit lies between the two.
        long now = System.currentTimeMillis(), day = 86400000L;
        prefs.edit().putBoolean("backup_db_sd_auto", true).putLong("time_sd_auto", now - 8 * day)
                .putBoolean("backup_db_drive_auto", true).putLong("time_drive_auto", now - 6 * day).commit();
        Map<String, Intent> started = startMain();
        assertNull(started.get(BackupFilesGDrive.class.getName()));
        Intent sd = started.get(BackupFilesSD.class.getName());
        assertEquals("noDialog", sd.getDataString());
        // Main must restamp the SD time when it launches the backup, or every start of Main would
        // launch it again.
        assertTrue(prefs.getLong("time_sd_auto", 0) >= now);
        // The newest dialog is captured before the silent run. assertSame afterwards proves the
        // "noDialog" run raised no dialog of its own.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        waitClosed(Robolectric.buildActivity(BackupFilesSD.class, sd).setup().get());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "phrases.statuts/mystatuses.db").isFile());

        // Only Drive is made overdue. SD was just restamped, so this time only the Drive screen
        // may be launched.
        prefs.edit().putLong("time_drive_auto", now - 8 * day).commit();
        started = startMain();
        assertNull(started.get(BackupFilesSD.class.getName()));
        Intent drive = started.get(BackupFilesGDrive.class.getName());
        assertEquals("noDialog", drive.getDataString());
        shown = ShadowAlertDialog.getLatestAlertDialog();
        waitClosed(Robolectric.buildActivity(BackupFilesGDrive.class, drive).setup().get());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, GoogleDrive.FILES.get(token).size());
    }

    /** Opens My statuses as Main's first entry does; the reminder it shows, or null. */
    private AlertDialog openFavourites() {
        // Clears the record of shown dialogs, so the search below sees only what this opening
        // shows.
        ShadowDialog.reset();
        Intent intent = new Intent(ctx, FVRStatuses.class).putExtra("mId", 0).putExtra("mId1", -1);
        Robolectric.buildActivity(FVRStatuses.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder is recognised by its backup_remind message, and other dialogs are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && ctx.getString(R.string.backup_remind)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void favouritesRemindOnceAWeekUnlessBackupsAreAutomatic() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putBoolean("backup_db_drive_auto", true).commit();
        // With automatic Drive backups on, no reminder shows.
        assertNull(openFavourites());
        prefs.edit().putBoolean("backup_db_drive_auto", false).commit();
        AlertDialog remind = openFavourites();
        remind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetPreferences.class.getName(), settings.getComponent().getClassName());
        assertEquals("preferences://activity2", settings.getDataString());
        // The reminder was just shown and answered, so opening again at once must not repeat it.
        assertNull(openFavourites());
    }
}
