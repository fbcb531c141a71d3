/*
 * Exercises the settings screen reached from Main's plus popup: the sort order and networks change
 * the category list and its context menu, a language choice kills the process and applies at the
 * next start, and the about dialog links to the store. tap finds a preference by key among the
 * list's items and clicks its row as a user would.
 */
package phrases.statuts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.Screens.*;

/** The settings, opened from Main, and what they change. */
@RunWith(stubserver.StubRunner.class)
public class SettingsTest {

	static SetPreferences settings(Main main) {
		// Entry 1 of the plus popup opens the settings.
		popup(main, R.id.plus).getChildAt(1).performClick();
		return next(main, SetPreferences.class);
	}

	/** Taps the setting with this key in the settings list. */
	static void tap(SetPreferences s, String key) throws Exception {
		// The preferences live in a fragment placed in the content view; its rows are read from
		// the fragment's own ListView.
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		Preference p = f.findPreference(key);
		// Rows are matched by identity with the preference object, so the key must belong to a
		// shown preference; otherwise the test fails with the key as message.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				return;
			}
		fail(key);
	}

	@Test
	public void sortOrderAndNetworks() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SetPreferences s = settings(main);
		tap(s, "sortst");
		choose("Newest first");
		tap(s, "nets_checked");
		// A multi-choice dialog: each choose toggles one network, and the positive button saves
		// them.
		choose(s.getString(R.string.fb));
		choose(s.getString(R.string.vk));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Saved as comma-separated keys, leaving VK and Twitter.
		assertEquals("vk,tw", PreferenceManager.getDefaultSharedPreferences(s).getString("nets_checked", null));

		// "Wise words", newest first: the 289 characters long status, then the 180 one
		shadowOf(main.getListView()).performItemClick(6);
		IdevOwnSqliteDbActivity list = next(main, IdevOwnSqliteDbActivity.class);
		ListView rows = rows(list);
		assertEquals(289, rows.getItemAtPosition(0).toString().length());
		// With only VK and Twitter, the 289 character status offers VK comments, copy, favourite
		// and send.
		assertEquals(Arrays.asList(s.getString(R.string.menu_vkcoms), s.getString(R.string.menu_copy),
				s.getString(R.string.menu_fvr), s.getString(R.string.menu_send)), contextMenu(rows, 0));
		// The 180 character status still offers photos, now second in its menu.
		assertEquals(s.getString(R.string.menu_photos), contextMenu(rows, 1).get(1));
	}

	@Test
	public void languageTakesEffectAtNextStart() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SetPreferences s = settings(main);
		tap(s, "lang");
		choose("Русский");
		// Choosing a language kills the process instead of changing the running screens.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// the next start
		RuntimeEnvironment.getApplication().onCreate();
		// Built after the application's onCreate ran again, as at the next start, so it reads the
		// saved language.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(14, again.getListView().getCount());
		assertEquals("Дружба", again.getListView().getItemAtPosition(3));
	}

	@Test
	public void aboutTextsAndStoreAddresses() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SetPreferences s = settings(main);
		tap(s, "about_app");
		AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
		assertEquals(AboutDialog.readRawTextFile(R.raw.legal_eng), ((TextView) about.findViewById(R.id.legal_text)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().length() > 0);
		about.findViewById(R.id.markapp).performClick();
		Intent rate = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate link points at the app's store page by its package name.
		assertTrue(rate.getDataString().endsWith("details?id=phrases.statuts"));
		about.findViewById(R.id.ourapps).performClick();
		// The other-apps link opens the developer page on the store.
		assertTrue(shadowOf(s).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/developer"));
	}
}
