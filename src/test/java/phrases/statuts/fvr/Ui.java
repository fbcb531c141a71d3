package phrases.statuts.fvr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import phrases.statuts.ExternalDbOpenHelper;

/** Test helpers of the favourites, history and compose tests. */
class Ui {
	interface Check {
		boolean ok() throws Exception;
	}

	/** Runs posted work (and waits for AsyncTasks) until the check holds. */
	static void until(Check c) throws Exception {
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
		ListAdapter a = lv.getAdapter();
		if (a == null) return l;
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			l.add(String.valueOf(((android.widget.TextView) (id == 0 ? v : v.findViewById(id))).getText()));
		}
		return l;
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	static void menu(View row, String title) {
		assertTrue(row.performLongClick());
		pick(title);
	}

	/** Picks the entry with that title in the menu dialog shown last. */
	static void pick(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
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
		return new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses").openDataBase();
	}

	static List<String> query(String sql, String... args) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, args);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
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
}
