/*
 * Shared helpers for the fvr tests: waiting on the main looper, reading list rows, choosing menu
 * and dialog entries, querying the app's mystatuses database and finishing web sign-ins. Most
 * helpers idle the main looper after acting, so callers see the effects of posted work at once.
 */
package phrases.statuts.fvr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import phrases.statuts.ExternalDbOpenHelper;

/** Helpers of these tests. */
class Ui {
	interface Check {
		boolean ok() throws Exception;
	}

	/** Runs posted work, waiting for AsyncTasks, until the check holds. */
	static void until(Check c) throws Exception {
		// The check runs after each idle, and at least once. Sleeping 30 ms between rounds gives
		// background threads time, and the test fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.ok()) return;
			Thread.sleep(30);
		} while (System.currentTimeMillis() < end);
		fail("condition not reached");
	}

	static List<String> texts(ListView lv, int id) {
		List<String> l = new ArrayList<String>();
		// populateItems makes the ListView create its row views. Without an adapter there are no
		// rows, and the list stays empty.
		if (lv.getAdapter() != null) shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			// An id of 0 means each row is itself the TextView; otherwise the TextView with that
			// id inside the row is read.
			l.add(((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString());
		}
		return l;
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	static void menu(View row, String title) {
		// The long click must be handled, or the test fails before looking for the menu.
		assertTrue(row.performLongClick());
		pick(title);
	}

	/** Picks the entry with that title in the menu dialog shown last. */
	static void pick(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Entries are matched on their text form, and the first match is clicked.
			if (title.equals(String.valueOf(a.getItem(i)))) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu entry " + title);
	}

	static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static SQLiteDatabase db() {
		// Each call opens its own connection, which the caller must close.
		return new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses").openDataBase();
	}

	static List<String> query(String sql, String... args) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, args);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			// Columns are joined with "|", so a row with category 2 and text "Hi" reads "2|Hi".
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
			l.add(b.toString());
		}
		c.close();
		db.close();
		return l;
	}

	/** Answers the confirmation shown last with its positive button. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the sign-in page shown last: its redirect goes to the page's client. */
	static void login() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		WebView w = web(d.getWindow().getDecorView());
		// Redirects are not followed, so the sign-in server's Location header gives the address
		// the page would go to next.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(w).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		String to = c.getHeaderField("Location");
		WebViewClient wc = shadowOf(w).getWebViewClient();
		// The client is told that a page started at that address only if it does not take over the
		// address and the dialog is still open.
		if (!wc.shouldOverrideUrlLoading(w, to) && d.isShowing()) wc.onPageStarted(w, to, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView web(View v) {
		if (v instanceof WebView) return (WebView) v;
		// Searches the view tree depth first and returns the first WebView, or null if there is
		// none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = web(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}
}
