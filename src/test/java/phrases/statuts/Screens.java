/*
 * Shared steps for the screen tests, all acting on Robolectric's paused main looper: waitFor polls
 * a condition while running posted work, started and next follow the last started activity, popup
 * and contextMenu open menus and read them, choose taps a dialog entry, and texts and text read
 * what is shown.
 */
package phrases.statuts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user: wait, follow a started screen, open a popup or a dialog's list. */
class Screens {

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 10 seconds, idling the main looper before each check, so
		// waitFor(() -> true) just runs pending main-thread work once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// Fails with "timed out" only after the condition has been checked a last time.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The screen the activity started, which must be of class cls, started and shown. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	static Intent started(Activity from, Class<?> cls) {
		// Consumes the intent from the shadow's queue; if nothing was started it is null and
		// getComponent throws a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps the button that opens the popup menu; returns the popup's items. */
	static ViewGroup popup(Activity a, int button) {
		a.findViewById(button).performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return (ViewGroup) w.getContentView();
	}

	/** A list screen's list, once its rows are loaded. */
	static ListView rows(android.app.ListActivity a) throws InterruptedException {
		// The list's adapter is set in the background; populateItems then builds row views so
		// getChildAt can reach them.
		waitFor(() -> a.getListAdapter() != null);
		shadowOf(a.getListView()).populateItems();
		return a.getListView();
	}

	/** Long-presses a row and returns the titles of the context menu that shows. */
	static List<String> contextMenu(ListView list, int row) {
		list.getChildAt(row).performLongClick();
		// Expects the long press to have shown an AlertDialog whose entries are MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	/** Taps the entry titled title in the dialog showing last. */
	static void choose(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) d).getListView();
		shadowOf(items).populateItems();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			Object item = items.getAdapter().getItem(i);
			// Menu entries match by title, other entries, such as a list setting's choices, by
			// toString.
			if (title.equals(item instanceof android.view.MenuItem ? ((android.view.MenuItem) item).getTitle().toString() : item.toString())) {
				shadowOf(items).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				// A list setting's dialog closes itself by a post to its window that does not run here.
				if (items.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) d.dismiss();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** The texts of the TextViews in view. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		// Depth first, a parent's own text before its children's.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
