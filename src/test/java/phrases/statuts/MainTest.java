/*
 * Checks Main's start screen under Robolectric with the stub server: the English list, its
 * buttons, popup and options menu each open the expected screen or dialog; the Russian list has
 * one row more and an entry that needs a network; and the update check offers a newer statuses
 * base in the app's language only. The helpers icon and zip supply a drawable's resource id and a
 * minimal base archive.
 */
package phrases.statuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StatusesSite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.Screens.*;

/** The start screen: its list, buttons and menus, in English and Russian, and the update offer. */
@RunWith(stubserver.StubRunner.class)
public class MainTest {

	@Test
	public void startOffersCategoriesButtonsAndMenus() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.getListView();
		// The English list has 13 categories, with "Friendship" at position 2.
		assertEquals(13, list.getCount());
		ViewGroup row = (ViewGroup) list.getAdapter().getView(2, null, list);
		assertEquals("Friendship", ((TextView) row.findViewById(R.id.option_text)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.option_icon)).getDrawable());
		main.findViewById(R.id.btMyStatus).performClick();
		// The own-status button opens MyStatusActivity with an empty status extra.
		assertEquals("", started(main, MyStatusActivity.class).getStringExtra("status"));

		// The plus popup has four entries: 1 opens the settings with the data shown below, 2 opens
		// SendStatus and 3 shows a dialog.
		ViewGroup menu = popup(main, R.id.plus);
		assertEquals(4, menu.getChildCount());
		menu.getChildAt(1).performClick();
		assertEquals("preferences://activity1", started(main, SetPreferences.class).getDataString());
		popup(main, R.id.plus).getChildAt(2).performClick();
		started(main, SendStatus.class);
		popup(main, R.id.plus).getChildAt(3).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(main).clickMenuItem(R.id.viewhistory);
		started(main, History.class);
		shadowOf(main).clickMenuItem(R.id.update);
		started(main, Download.class);
		shadowOf(main).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(AboutDialog.readRawTextFile(R.raw.legal_eng), ((TextView) about.findViewById(R.id.legal_text)).getText().toString());
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianStartHasUserStatusesOnlineOnly() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.getListView();
		// The Russian list has 14 rows, which moves "Дружба" to position 3 and puts UserStatuses
		// at position 1.
		assertEquals(14, list.getCount());
		assertEquals("Дружба", list.getItemAtPosition(3));
		shadowOf(list).performItemClick(1);
		started(main, UserStatuses.class);
		shadowOf(list).performItemClick(3);
		IdevOwnSqliteDbActivity cat = next(main, IdevOwnSqliteDbActivity.class);
		// The category screen receives the tapped position as mId, here 3.
		assertEquals(3, cat.getIntent().getIntExtra("mId", 0));
		shadowOf(rows(cat)).performItemClick(0);
		// The reader shows the category's own title and icon, as the list does
		RandomStatus reader = next(cat, RandomStatus.class);
		assertEquals("Дружба", text(reader, R.id.hello));
		assertEquals(icon(cat), icon(reader));
		// With no active network, tapping the same row starts nothing and shows the no-internet
		// toast instead.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(list).performItemClick(1);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(AboutDialog.readRawTextFile(R.raw.legal), ((TextView) about.findViewById(R.id.legal_text)).getText().toString());
	}

	/**
	 * Compares icons by the resource id their drawable was created from, so the same image loaded
	 * on two screens compares equal.
	 */
	static int icon(android.app.Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.option_icon1)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * An archive with a single empty entry named statuses_en, enough for the stub site to offer as
	 * a base.
	 */
	static byte[] zip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("statuses_en"));
		}
		return bytes.toByteArray();
	}

	@Test
	public void startOffersANewerBaseOnly() throws Exception {
		// The stub site's offers are shared static state; clearing them before and after keeps
		// other tests from seeing these.
		StatusesSite.OFFERED.clear();
		String base = StatusesSite.offer("en", "Newer statuses", 3, zip());
		// An offer in another language, which the English start must not show.
		StatusesSite.offer("ru", "Other language", 3, zip());
		// The installed base is stbase0, so the English offer counts as newer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("stbase", "stbase0").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(offer.getWindow().getDecorView()).toString().contains("Newer statuses"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper once so the click's posted work runs before the started intent is
		// read.
		waitFor(() -> true);
		started(main, Download.class);

		// The installed base is the newest: no offer
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("stbase", base).commit();
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		// Gives the background check time to finish before confirming that no dialog appeared.
		Thread.sleep(1500);
		waitFor(() -> true);
		assertNull(ShadowDialog.getLatestDialog());
		StatusesSite.OFFERED.clear();
	}
}
