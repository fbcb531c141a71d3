package phrases.statuts.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.R;
import stubserver.GoogleDrive;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
@Config(application = android.app.Application.class)
public class BackupTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen as backup_pref's entry does, answers its dialogs, waits for it to close. */
    private Activity run(Class<? extends Activity> screen, int... buttons) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName("phrases.statuts", screen.getName()));
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        for (int button : buttons) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return waitClosed(a);
    }

    private static Activity waitClosed(Activity a) throws Exception {
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("screen closed", a.isFinishing());
        return a;
    }

    private void addFavourite(String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "mystatuses");
        ExternalDbOpenHelper.addFVR(ctx, helper.openDataBase(), text, 0);
        helper.close();
    }

    private int count(String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        Cursor c = db.rawQuery("SELECT count(*) FROM mystatuses WHERE statustext = ?", new String[] {text});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        helper.close();
        return n;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Backs up, adds a favourite, restores: the later favourite is gone, the backed-up one is back. */
    private void backupAndRestore(Class<? extends Activity> screen) throws Exception {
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
        addFavourite("mine");
        run(BackupFilesSD.class, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_none), toast());
        assertEquals(1, count("mine"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        run(BackupFilesSD.class, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_nostorage), toast());
    }

    private String signIn(String name) {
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
        assertEquals(1, GoogleDrive.FILES.get(token).size());
        assertEquals("mystatuses.db", GoogleDrive.FILES.get(token).values().iterator().next().name);
    }

    @Test
    public void driveOfflineOrEmpty() throws Exception {
        String token = signIn("offline.user@example.com");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run(BackupFilesGDrive.class, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.send_noinet), toast());
        assertNull(GoogleDrive.FILES.get(token));
        shadowOf(cm).setActiveNetworkInfo(online);
        run(BackupFilesGDrive.class, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.backup_none), toast());
    }
}
