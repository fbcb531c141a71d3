/*
 * Walks the reading paths a user takes from Main against the stub database: a category list into
 * the pager reader and the bookmark set from it, a status's context menu whose entries depend on
 * the chosen networks and the status length, and search, with what it finds and what it adds to My
 * statuses. titles turns string ids into the menu titles the assertions expect.
 */
package phrases.statuts;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.Screens.*;

/** Reading a category, the bookmark, a status's context menu and search, from Main. */
@RunWith(stubserver.StubRunner.class)
public class ReadTest {

	/**
	 * Keeps the order of ids, so a list comparison also checks the order of the menu entries.
	 */
	static List<String> titles(Context c, int... ids) {
		String[] s = new String[ids.length];
		for (int i = 0; i < ids.length; i++) s[i] = c.getString(ids[i]);
		return Arrays.asList(s);
	}

	@Test
	public void readCategoryMoveThroughItAndBookmarkIt() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.bookmark).performClick();
		// Before any bookmark is set, the bookmark button only shows a toast.
		assertEquals(main.getString(R.string.no_bookmark), ShadowToast.getTextOfLatestToast());

		shadowOf(main.getListView()).performItemClick(2);
		IdevOwnSqliteDbActivity list = next(main, IdevOwnSqliteDbActivity.class);
		assertEquals("Friendship", text(list, R.id.hello));
		ListView rows = rows(list);
		// "Friendship" holds three statuses here, positions 0 to 2.
		assertEquals(3, rows.getCount());
		assertEquals("A friend is someone who knows all about you and stays anyway.", rows.getItemAtPosition(1));

		shadowOf(rows).performItemClick(1);
		RandomStatus reader = next(list, RandomStatus.class);
		// The reader opens at the row that was tapped.
		assertEquals(1, reader.pager.getCurrentItem());
		assertTrue(texts(reader.pager).contains(rows.getItemAtPosition(1)));
		reader.findViewById(R.id.next).performClick();
		reader.findViewById(R.id.next).performClick();
		// Two taps on next from position 1 stop at 2, the last status, so next does not wrap past
		// the end.
		assertEquals(2, reader.pager.getCurrentItem());
		reader.findViewById(R.id.prev).performClick();
		assertEquals(1, reader.pager.getCurrentItem());
		for (int i = 0; i < 5; i++) {
			reader.findViewById(R.id.random).performClick();
			// Random always lands on one of the three positions.
			assertTrue(reader.pager.getCurrentItem() < 3);
		}
		reader.findViewById(R.id.prev).performClick();
		// Entry 1 of the reader's popup sets the bookmark at the current status.
		popup(reader, R.id.more).getChildAt(1).performClick();
		assertEquals(reader.getString(R.string.set_bookmark), ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.bookmark).performClick();
		IdevOwnSqliteDbActivity again = next(main, IdevOwnSqliteDbActivity.class);
		assertEquals("Friendship", text(again, R.id.hello));
		// The your_bookmark toast is checked only after the reopened list has loaded its rows.
		rows(again);
		assertEquals(again.getString(R.string.your_bookmark), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuFollowsNetworksAndLength() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main.getListView()).performItemClick(6);
		IdevOwnSqliteDbActivity list = next(main, IdevOwnSqliteDbActivity.class);
		ListView rows = rows(list);
		// Rows 1..3 of "Wise words": 80, 180 and 289 characters long.
		assertEquals(titles(list, R.string.menu_fbcoms, R.string.menu_twcoms, R.string.menu_photos, R.string.menu_edit_send,
				R.string.menu_copy, R.string.menu_fvr, R.string.menu_send), contextMenu(rows, 1));
		// Against row 1 (80 characters), the 180 character row loses the Twitter entry, and row 3
		// (289 characters) also loses photos and edit-and-send.
		assertEquals(titles(list, R.string.menu_fbcoms, R.string.menu_photos, R.string.menu_edit_send,
				R.string.menu_copy, R.string.menu_fvr, R.string.menu_send), contextMenu(rows, 2));
		assertEquals(titles(list, R.string.menu_fbcoms, R.string.menu_copy, R.string.menu_fvr, R.string.menu_send), contextMenu(rows, 3));
		// Copy acts on row 3, whose menu was opened last.
		choose(list.getString(R.string.menu_copy));
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(rows.getItemAtPosition(3), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Each choice closes the menu, so it is opened again before the next one.
		contextMenu(rows, 1);
		choose(list.getString(R.string.menu_send));
		Intent chooser = shadowOf(list).getNextStartedActivity();
		// Sending goes through the system chooser, with the status as the wrapped intent's
		// EXTRA_TEXT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(rows.getItemAtPosition(1), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(rows, 1);
		choose(list.getString(R.string.menu_fvr));

		// The favourite is found in My statuses by search
		shadowOf(main).clickMenuItem(R.id.search);
		AdvancedSearchActivity search = next(main, AdvancedSearchActivity.class);
		((TextView) search.findViewById(R.id.etSearch)).setText("tree");
		// search_op2 is chosen in the search option dialog and confirmed with its positive button
		// before the search runs.
		search.findViewById(R.id.search_option).performClick();
		choose(search.getString(R.string.search_op2));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		search.findViewById(R.id.btnSearch).performClick();
		ListView found = rows(search);
		// Two matches for "tree"; the one at position 1 offers deletion.
		assertEquals(search.getString(R.string.search_result1) + ": 2", text(search, R.id.search_result));
		assertTrue(contextMenu(found, 1).contains(search.getString(R.string.menu_del)));
	}

	@Test
	public void searchCountsOpensAndNeedsTwoLetters() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		popup(main, R.id.plus).getChildAt(0).performClick();
		AdvancedSearchActivity search = next(main, AdvancedSearchActivity.class);
		((TextView) search.findViewById(R.id.etSearch)).setText("f");
		search.findViewById(R.id.btnSearch).performClick();
		// A one-letter query finds nothing and shows search_result0.
		assertEquals(search.getString(R.string.search_result0), text(search, R.id.search_result));
		((TextView) search.findViewById(R.id.etSearch)).setText("friend");
		search.findViewById(R.id.btnSearch).performClick();
		ListView found = rows(search);
		// "friend" matches three statuses.
		assertEquals(search.getString(R.string.search_result1) + ": 3", text(search, R.id.search_result));
		shadowOf(found).performItemClick(1);
		RandomStatus reader = next(search, RandomStatus.class);
		assertEquals(1, reader.pager.getCurrentItem());
		assertTrue(texts(reader.pager).contains(found.getItemAtPosition(1)));
		// Added to My statuses from the reader, it keeps its category ("Friendship", 2)
		reader.findViewById(R.id.context_menu).performClick();
		choose(reader.getString(R.string.menu_fvr));
		ExternalDbOpenHelper my = new ExternalDbOpenHelper(reader, "mystatuses");
		// Looks the added status up by its text in the mystatuses table.
		Cursor c = my.openDataBase().rawQuery("select category from mystatuses where statustext = ?",
				new String[] {String.valueOf(found.getItemAtPosition(1))});
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		c.close();
		my.close();
	}
}
