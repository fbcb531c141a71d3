/*
 * Drives the app the way a user would in Robolectric tests: start launches Main and waits for its
 * background work, next and open follow the activity a screen just started, popup taps a popup
 * entry, and statusEntry chains these from the network setting through a category list to a
 * status's context menu. Every helper idles the main looper after acting, because the shadowed
 * looper runs posted work only when told to.
 */
package phrases.statuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts Main as the launcher does and follows the screens a user opens from it. */
public class FromMain {

	/** Main from the launcher, once its update check has ended. */
	public static Main start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Main.class);
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in submission order, so this countdown runs
		// only after every task queued there before it has finished; the 20 second await fails the
		// test instead of hanging.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Runs what those tasks posted back to the main thread, such as their onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The intent the activity started last, which must open cls. */
	public static Intent next(Activity from, Class<?> cls) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
		// the one after it; with nothing started it returns null and getComponent throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Builds the activity that from started last. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	/** Taps the icon at index in the popup menu shown last. */
	public static void popup(int index) {
		ViewGroup row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		row.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * With the networks chosen in the settings, opens Main's category row, long-presses the
	 * status at row and picks the context menu entry titled entry; returns the intent it starts.
	 */
	public static Intent statusEntry(String nets, int category, int row, int entry) throws Exception {
		// commit writes at once, so Main reads the chosen networks when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("nets_checked", nets).commit();
		Main main = start();
		shadowOf(main.getListView()).performItemClick(category);
		IdevOwnSqliteDbActivity list = open(main, IdevOwnSqliteDbActivity.class);
		ListView lv = list.getListView();
		// The list loads in the background; this polls for its adapter for up to 20 seconds,
		// idling the main looper each round so the load's result can be delivered.
		long end = System.currentTimeMillis() + 20000;
		while (lv.getAdapter() == null) {
			if (System.currentTimeMillis() > end) fail("list not loaded");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		// Builds the row views so getChildAt has a view to long-press.
		shadowOf(lv).populateItems();
		// Kept so the started intent can be checked to carry exactly this status.
		String status = String.valueOf(lv.getAdapter().getItem(row));
		assertTrue(lv.getChildAt(row).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// entry is a string resource id; menu items are matched by their visible title.
		String title = list.getString(entry);
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				Intent intent = shadowOf(list).getNextStartedActivity();
				assertEquals(status, intent.getStringExtra("status"));
				return intent;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}
}
