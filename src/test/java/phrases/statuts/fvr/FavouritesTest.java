/*
 * Covers FVRStatuses, the favourites screen with a statuses tab and a categories tab, and
 * FVRRandomStatus, which pages through one category's statuses. Rows are seeded with
 * ExternalDbOpenHelper.addFVR or entered through the add/edit dialog. Results are checked on
 * screen, through rows, which waits for a list to hold the expected texts, and in the mystatuses
 * and mycategories tables. The tabs and the view pager must stay in step, and the counts on the
 * categories tab must follow changes made on the statuses tab.
 */
package phrases.statuts.fvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.fvr.Ui.*;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.FVRRandomStatus;
import phrases.statuts.FVRStatuses;
import phrases.statuts.MyPageAdapter;
import phrases.statuts.R;

@RunWith(stubserver.StubRunner.class)
public class FavouritesTest {

	/** Each list load reads at once, so no reload is still filling a list that a test reads. */
	@Before
	public void loadsInline() {
		// With the executor replaced, a task's background part runs inside execute itself; only
		// its result still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The screen as Main's list entry 0 (mId1 -1) or a category row (mId1 = code) opens it. */
	static FVRStatuses open(int mId1) {
		// mId is always 0 here; mId1 chooses between all statuses and one category.
		return Robolectric.buildActivity(FVRStatuses.class, new Intent(RuntimeEnvironment.getApplication(),
				FVRStatuses.class).putExtra("mId", 0).putExtra("mId1", mId1)).setup().get();
	}

	static ListFragment page(FVRStatuses a, int n) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		// Fragments come from the pager's adapter by position: 0 is the statuses list and 1 the
		// categories list.
		return (ListFragment) ((MyPageAdapter) vp.getAdapter()).getItem(n);
	}

	static List<String> rows(final ListFragment f, final int id, final String... want) throws Exception {
		until(new Check() {
			public boolean ok() {
				// The fragment may not have its view yet, so that is checked before reading rows.
				// The rows are read once more after the wait, so the caller gets the matched list.
				return f.getView() != null && texts(f.getListView(), id).equals(Arrays.asList(want));
			}
		});
		return texts(f.getListView(), id);
	}

	/** Fills the add/edit dialog of a status and presses OK. */
	static void fill(int spin, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.catspin)).setSelection(spin);
		// Idling lets the spinner's selection reach its listener before the text is set and OK is
		// pressed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.statusSend)).setText(text);
		d.findViewById(R.id.myButton).performClick();
	}

	@Test
	public void statusesTab() throws Exception {
		FVRStatuses a = open(-1);
		ListFragment f = page(a, 0);
		// an empty list shows the "add" row, which opens the add dialog
		rows(f, 0, s(R.string.menu_add));
		ListView lv = f.getListView();
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Spinner position 0 is refused with sendstatus4, and position 2 with a one-letter text is
		// refused with mystatus5. Each fill takes the dialog shown last, and nothing is stored
		// until the third try.
		fill(0, "Hello there");
		assertEquals(s(R.string.sendstatus4), ShadowToast.getTextOfLatestToast());
		fill(2, "H");
		assertEquals(s(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
		fill(2, "Hello there");
		rows(f, 0, "Hello there");
		// Spinner position and stored category agree here: position 2 saves category 2, and the
		// edit dialog later shows position 2 again.
		assertEquals(Arrays.asList("2|Hello there"), query("select category, statustext from mystatuses"));
		// edit: the dialog shows the text and its category
		menu(f.getListView().getChildAt(0), s(R.string.menu_edit));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Hello there", ((EditText) d.findViewById(R.id.statusSend)).getText().toString());
		assertEquals(2, ((Spinner) d.findViewById(R.id.catspin)).getSelectedItemPosition());
		fill(3, "Hi again");
		rows(f, 0, "Hi again");
		menu(f.getListView().getChildAt(0), s(R.string.menu_add));
		fill(1, "Second one");
		rows(f, 0, "Hi again", "Second one");
		assertEquals(Arrays.asList("3|Hi again", "1|Second one"), query("select category, statustext from mystatuses"));
		// Deleting one row needs no confirmation and shows the send_del toast. Deleting all asks
		// first, and yes() answers.
		menu(f.getListView().getChildAt(0), s(R.string.menu_del));
		assertEquals(s(R.string.send_del), ShadowToast.getTextOfLatestToast());
		rows(f, 0, "Second one");
		menu(f.getListView().getChildAt(0), s(R.string.menu_delall));
		yes();
		rows(f, 0, s(R.string.menu_add));
		assertEquals(0, query("select * from mystatuses").size());
	}

	@Test
	public void categoriesTab() throws Exception {
		SQLiteDatabase db = db();
		// Seeds categories 1, 1, 3 and 0. That gives the counts checked below: 4 in all, 1 with no
		// category, 2 in Love, 0 in Friendship and 1 in Life.
		for (int c : new int[] { 1, 1, 3, 0 })
			ExternalDbOpenHelper.addFVR(RuntimeEnvironment.getApplication(), db, "status of " + c, c);
		db.close();
		final FVRStatuses a = open(-1);
		TabHost th = (TabHost) a.findViewById(android.R.id.tabhost);
		final ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		ListFragment st = page(a, 0), cat = page(a, 1);
		rows(st, 0, "status of 1", "status of 1", "status of 3", "status of 0");
		// Changing the tab moves the pager to the same page.
		th.setCurrentTab(1);
		assertEquals(1, vp.getCurrentItem());
		List<String> names = rows(cat, R.id.option_text1, "All statuses", "No category", "Love", "Friendship",
				"Life", "Funny", "Sad", "Wise words", "Motivation", "About me", "Work and study", "Holidays",
				"Short", "Photo statuses");
		List<String> counts = texts(cat.getListView(), R.id.option_text2);
		assertEquals(Arrays.asList("4", "1", "2", "0", "1"), counts.subList(0, 5));
		// a status added on the statuses tab is counted when the categories tab shows again
		th.setCurrentTab(0);
		menu(st.getListView().getChildAt(0), s(R.string.menu_add));
		fill(2, "Friends forever");
		rows(st, 0, "status of 1", "status of 1", "status of 3", "status of 0", "Friends forever");
		// The other direction also works: a pager change selects the matching tab. The categories
		// page is then reloaded, so Friendship now counts 1 and the total 5.
		vp.setCurrentItem(1, false); // the end of a swipe
		assertEquals(1, th.getCurrentTab());
		until(new Check() {
			public boolean ok() {
				return texts(page(a, 1).getListView(), R.id.option_text2).subList(0, 4).equals(Arrays.asList("5", "1", "2", "1"));
			}
		});
		// add, rename and delete a category
		menu(cat.getListView().getChildAt(0), s(R.string.menu_add));
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty name is refused with sendstatus4, and the same dialog can be filled and
		// submitted again.
		d.findViewById(R.id.button1).performClick();
		assertEquals(s(R.string.sendstatus4), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.dlgDisplayName)).setText("Pets");
		d.findViewById(R.id.button1).performClick();
		// The new category is appended as row 14. Its stored code is 13, one less than its row,
		// because row 0 is "All statuses".
		names.add("Pets");
		rows(cat, R.id.option_text1, names.toArray(new String[0]));
		menu(cat.getListView().getChildAt(14), s(R.string.menu_edit));
		d = ShadowDialog.getLatestDialog();
		assertEquals("Pets", ((EditText) d.findViewById(R.id.dlgDisplayName)).getText().toString());
		((EditText) d.findViewById(R.id.dlgDisplayName)).setText("Animals");
		d.findViewById(R.id.button1).performClick();
		names.set(14, "Animals");
		rows(cat, R.id.option_text1, names.toArray(new String[0]));
		assertEquals(Arrays.asList("13|0"), query("select code, nums from mycategories where cat_name = ?", "Animals"));
		// Deleting Love (row 2, code 1) also removes its two statuses: the total drops from 5 to
		// 3, and the next counts read 1, 1, 1.
		menu(cat.getListView().getChildAt(2), s(R.string.menu_del));
		yes();
		names.remove(2);
		rows(cat, R.id.option_text1, names.toArray(new String[0]));
		assertEquals(Arrays.asList("3", "1", "1", "1"), texts(cat.getListView(), R.id.option_text2).subList(0, 4));
		// a category row opens its statuses
		ListView lv = cat.getListView();
		// After the deletion, row 3 is Life, code 3. Tapping it starts the screen anew with mId1 3
		// and finishes this one, and the new screen lists only that category's status.
		lv.performItemClick(lv.getChildAt(3), 3, 3);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(3, next.getIntExtra("mId1", 0));
		assertTrue(a.isFinishing());
		FVRStatuses b = Robolectric.buildActivity(FVRStatuses.class, next).setup().get();
		rows(page(b, 0), 0, "status of 3");
	}

	@Test
	public void oneStatus() throws Exception {
		SQLiteDatabase db = db();
		for (String t : new String[] { "one", "two", "three" })
			ExternalDbOpenHelper.addFVR(RuntimeEnvironment.getApplication(), db, t, 2);
		db.close();
		// All three statuses are in category 2, which is opened directly as mId1 2.
		FVRStatuses a = open(2);
		ListView lv = page(a, 0).getListView();
		rows(page(a, 0), 0, "one", "two", "three");
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The tapped row's category and position travel as mId and sId. FVRRandomStatus opens on
		// that page, with the category name as its title.
		assertEquals(2, i.getIntExtra("mId", 0));
		assertEquals(1, i.getIntExtra("sId", 0));
		FVRRandomStatus r = Robolectric.buildActivity(FVRRandomStatus.class, i).setup().get();
		assertEquals("Friendship", ((TextView) r.findViewById(R.id.hello)).getText().toString());
		ViewPager p = (ViewPager) r.findViewById(R.id.pager);
		assertEquals(1, p.getCurrentItem());
		r.findViewById(R.id.next).performClick();
		// Paging stops at the ends: two nexts from page 1 stay on page 2, and three prevs from
		// there stop at page 0.
		r.findViewById(R.id.next).performClick();
		assertEquals(2, p.getCurrentItem());
		for (int k = 0; k < 3; k++) r.findViewById(R.id.prev).performClick();
		assertEquals(0, p.getCurrentItem());
		r.findViewById(R.id.random).performClick();
		// A random page may be any of the three.
		assertTrue(p.getCurrentItem() < 3);
		p.setCurrentItem(1, false);
		// networks left out of the settings are hidden
		assertEquals(View.GONE, r.findViewById(R.id.imageVk).getVisibility());
		// the same menu as the list: edit, delete
		r.findViewById(R.id.context_menu).performClick();
		pick(s(R.string.menu_edit));
		// Saving the edit finishes the status screen and starts it again at the same sId. The row
		// keeps code 2 and gets its new category, 3.
		fill(3, "two and a half");
		assertTrue(r.isFinishing());
		i = shadowOf(r).getNextStartedActivity();
		assertEquals(1, i.getIntExtra("sId", 0));
		assertEquals(Arrays.asList("3|two and a half"), query("select category, statustext from mystatuses where code = 2"));
		r = Robolectric.buildActivity(FVRRandomStatus.class, i).setup().get();
		r.findViewById(R.id.context_menu).performClick();
		// "two" has moved out of category 2, so position 1 of the reopened screen holds "three",
		// which is the status that gets deleted.
		pick(s(R.string.menu_del));
		assertEquals(Arrays.asList("one", "two and a half"), query("select statustext from mystatuses"));
	}

	@Test
	public void deleteAllFromAllStatusesDeletesEveryCategory() throws Exception {
		SQLiteDatabase db = db();
		for (int c : new int[] { 1, 2, 3 })
			ExternalDbOpenHelper.addFVR(RuntimeEnvironment.getApplication(), db, "status of " + c, c);
		db.close();
		FVRStatuses a = open(-1);
		ListView lv = page(a, 0).getListView();
		rows(page(a, 0), 0, "status of 1", "status of 2", "status of 3");
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		FVRRandomStatus r = Robolectric.buildActivity(FVRRandomStatus.class, shadowOf(a).getNextStartedActivity()).setup().get();
		r.findViewById(R.id.context_menu).performClick();
		// Delete all, from a status reached through "All statuses", empties the whole table, not
		// only the tapped status's category.
		pick(s(R.string.menu_delall));
		yes();
		assertEquals(0, query("select * from mystatuses").size());
	}

	@Test
	public void leavingBeforeTheListsLoad() throws Exception {
		// back on the screen, the user leaves it before the reloads' results reach the main thread
		// (each load reads at once; its result waits for the main thread)
		ActivityController<FVRStatuses> c = Robolectric.buildActivity(FVRStatuses.class, new Intent(
				RuntimeEnvironment.getApplication(), FVRStatuses.class).putExtra("mId", 0).putExtra("mId1", -1));
		// The test passes as long as handing the pending results to the destroyed screen throws
		// nothing.
		c.setup().pause().resume();
		c.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
