/*
 * Checks History, the list of sent statuses read from statuslog: its order, the toast a tap shows,
 * reposting, copying and clearing. Two rows are seeded directly, one with the VK and Facebook
 * flags set and one with no flags.
 */
package phrases.statuts.fvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.fvr.Ui.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import phrases.statuts.History;
import phrases.statuts.R;
import phrases.statuts.facebook.FacebookActivity;

@RunWith(stubserver.StubRunner.class)
public class HistoryTest {

	@Test
	public void listRepostCopyClear() throws Exception {
		SQLiteDatabase db = db();
		db.execSQL("insert into statuslog (statustext, vk, ok, mm, fb, tw, data) values (?, 1, 0, 0, 1, 0, 1000000000)",
				new Object[] { "posted first" });
		db.execSQL("insert into statuslog (statustext, vk, ok, mm, fb, tw, data) values (?, 0, 0, 0, 0, 0, 1000000100)",
				new Object[] { "only saved" });
		db.close();
		final History h = Robolectric.buildActivity(History.class).setup().get();
		until(new Check() {
			public boolean ok() {
				// The later row, stamped 1000000100, is listed first.
				return texts(h.getListView(), 0).equals(Arrays.asList("only saved", "posted first"));
			}
		});
		ListView lv = h.getListView();
		// a tap tells where the status went and when
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		// Only networks whose flag is 1 are named, here vk and fb, followed by the date from
		// History.getFormattedDate. A row with no flags set starts with fvr instead.
		assertEquals(s(R.string.vk) + " -- " + s(R.string.fb) + " -- " + History.getFormattedDate(1000000000)
				+ " -- -- " + s(R.string.adv_context), ShadowToast.getTextOfLatestToast());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(s(R.string.fvr) + " -- "));
		// repost and copy
		menu(lv.getChildAt(1), s(R.string.menu_fbcoms));
		// Reposting to Facebook opens FacebookActivity with the row's text as "status".
		Intent i = shadowOf(h).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("posted first", i.getStringExtra("status"));
		menu(lv.getChildAt(0), s(R.string.menu_copy));
		ClipboardManager cm = (ClipboardManager) h.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("only saved", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// clear all
		menu(lv.getChildAt(0), s(R.string.menu_delall));
		yes();
		// Clearing finishes the screen and starts History again over the emptied table.
		assertTrue(h.isFinishing());
		assertEquals(History.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, query("select * from statuslog").size());
	}
}
