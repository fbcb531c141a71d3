/*
 * Exercises the status composing screen, MyStatusActivity: input checks, adding a picture or
 * speech, opening from other apps, and posting to every network at once. Helpers find widgets by
 * id or by label. send presses the send button and waits for whichever toast or report dialog
 * answers. Sign-ins happen on AuthActivity against the stubserver classes, whose stores are then
 * read to confirm that each network got the post. The statuslog and mystatuses tables are read
 * back through Ui.query.
 */
package phrases.statuts.fvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.fvr.Ui.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import phrases.statuts.AuthActivity;
import phrases.statuts.Main;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;
import stubserver.FbGraph;
import stubserver.MoiMirServer;
import stubserver.OkServer;
import stubserver.TwitterServer;
import stubserver.VkApi;

@RunWith(stubserver.StubRunner.class)
public class ComposeTest {

	/** Opened as Main's button does (an empty status), or by the intent given. */
	static MyStatusActivity open(Intent i) {
		// A null intent means the plain launch, with an empty "status" extra.
		if (i == null)
			i = new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", "");
		return Robolectric.buildActivity(MyStatusActivity.class, i).setup().get();
	}

	static CheckBox box(Activity a, int text) {
		// Each row of myTable holds a CheckBox as its first child. When no row has the label, the
		// method returns null, which lets a test assert that a network is not offered.
		ViewGroup t = (ViewGroup) a.findViewById(R.id.myTable);
		for (int r = 0; r < t.getChildCount(); r++) {
			CheckBox c = (CheckBox) ((ViewGroup) t.getChildAt(r)).getChildAt(0);
			if (c.getText().toString().equals(s(text))) return c;
		}
		return null;
	}

	static String counter(Activity a) {
		// The counter shows characters left. "Shared text" (11 characters) gives 239 of 250. With
		// the VK status box ticked, "Hello all" (9 characters) gives 131, that is 140 minus 9.
		return ((TextView) a.findViewById(R.id.charCount)).getText().toString();
	}

	static String text(Activity a) {
		return ((EditText) a.findViewById(R.id.statusSend)).getText().toString();
	}

	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.statusSend)).setText(text);
	}

	/** Presses send and returns the toast or the report that follows. */
	static String send(Activity a) throws Exception {
		// Clearing toasts and remembering the current dialog make only a reply to this press
		// count.
		ShadowToast.reset();
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.myButton).performClick();
		until(new Check() {
			public boolean ok() {
				// && binds tighter than ||. Any toast ends the wait, but a dialog counts only if
				// it is new and is not the progress dialog shown while sending.
				return ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != before
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		// A toast wins over a dialog when both exist. Otherwise the new dialog's message is the
		// per-network report.
		if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static File png(String path) throws Exception {
		File f = new File(path);
		// Parent folders are made first, because the camera output path may point into a folder
		// that does not exist yet.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// A blank 300 by 300 PNG is enough for the screen to decode and show a bitmap.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	static boolean picture(Activity a) {
		// Both the bitmap in the image view and a visible delete button are needed, so the check
		// turns false after delPic is pressed.
		return ((ImageView) a.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable
				&& a.findViewById(R.id.delPic).getVisibility() == View.VISIBLE;
	}

	@Test
	public void messages() throws Exception {
		MyStatusActivity a = open(null);
		assertEquals("250", counter(a));
		// signed in nowhere: no network to tick
		assertNull(box(a, R.string.vks));
		// An empty text and a one-letter text both get mystatus5, so the length check runs before
		// the ticked-network check. That later check gives mystatus3 and logs nothing.
		assertEquals(s(R.string.mystatus5), send(a));
		type(a, "A");
		assertEquals(s(R.string.mystatus5), send(a));
		type(a, "Not sent");
		assertEquals(s(R.string.mystatus3), send(a));
		assertEquals(0, query("select * from statuslog").size());
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the send is refused with send_noinet instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(s(R.string.send_noinet), send(a));
	}

	/** Another app's provider: it names its pictures, but has no _data column. */
	public static class Shared extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Only DISPLAY_NAME is offered, so the screen cannot get a file path from this
			// provider and must read the picture through the content resolver's stream.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { u.getLastPathSegment() });
			return c;
		}
		public String getType(Uri u) { return "image/png"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pictureSpeechAndOpeners() throws Exception {
		MyStatusActivity a = open(null);
		a.findViewById(R.id.upload).performClick();
		// Item 0 of the upload dialog starts the camera. The test writes the PNG where
		// EXTRA_OUTPUT points before returning RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(out.getPath());
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
		assertTrue(picture(a));
		a.findViewById(R.id.delPic).performClick();
		assertFalse(picture(a));
		a.findViewById(R.id.upload).performClick();
		// Item 1 starts a gallery pick, answered with a file URI as the result data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File f = png(RuntimeEnvironment.getApplication().getCacheDir() + "/pic.png");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertTrue(picture(a));
		type(a, "Hello");
		a.findViewById(R.id.getSpeech).performClick();
		Intent sp = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sp.getAction());
		// Recognised speech is appended after a space: "Hello" plus "world" reads "Hello world".
		shadowOf(a).receiveResult(sp, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("world"))));
		assertEquals("Hello world", text(a));
		// another app shares a text, or a picture
		a = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared text"));
		assertEquals("Shared text", text(a));
		assertEquals("239", counter(a));
		a = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		assertTrue(picture(a));
		// or from its own provider, which gives the picture but no file path
		Robolectric.setupContentProvider(Shared.class, "shared.example");
		Uri shared = Uri.parse("content://shared.example/pic.png");
		// The supplier opens the PNG anew on each read of the shared URI. It wraps the checked
		// exception, since the lambda may not throw it.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(shared, () -> {
			try { return new FileInputStream(f); } catch (FileNotFoundException e) { throw new RuntimeException(e); }
		});
		a = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
		assertTrue(picture(a));
		// a notification or widget tap (act=1) asks what to do
		a = open(new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", "From widget")
				.putExtra("act", 1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The widget dialog offers three choices; the third starts Main and finishes this screen.
		assertEquals(3, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(2);
		assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void multiPost() throws Exception {
		// "htime" is 3600 and the seeded row is 7200 seconds old, so that row is outside the
		// window and is gone from statuslog by the end of the test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("htime", "3600").commit();
		SQLiteDatabase db = db();
		db.execSQL("insert into statuslog (statustext, data) values ('old', ?)",
				new Object[] { System.currentTimeMillis() / 1000 - 7200 });
		db.close();
		MyStatusActivity a = open(null);
		type(a, "Hello all");
		// sign in on the screen the accounts button opens, then come back
		a.findViewById(R.id.btAuth).performClick();
		AuthActivity au = Robolectric.buildActivity(AuthActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// VK, OK, MoiMir and Twitter each sign in through a web page that login() completes.
		for (int b : new int[] { R.id.authVK, R.id.authOK, R.id.authMM, R.id.authTW }) {
			au.findViewById(b).performClick();
			login();
		}
		// Facebook needs no web page here: the SDK is initialised and a token set directly. The
		// nanoTime suffix keeps this test's FbGraph posts apart from those under any other token.
		FacebookSdk.sdkInitialize(au);
		String fb = "fb-" + System.nanoTime();
		AccessToken.setCurrentAccessToken(new AccessToken(fb, "7", Arrays.asList("publish_actions")));
		au.onBackPressed();
		// Going back from AuthActivity starts the composer again, and the typed text survives the
		// round trip.
		a = open(shadowOf(au).getNextStartedActivity());
		assertEquals("Hello all", text(a));
		box(a, R.string.vks).performClick();
		assertEquals("131", counter(a));
		// 141 characters, one past the 140 allowed while the VK status box is ticked, are refused
		// with mystatus1.
		type(a, new String(new char[141]).replace('\0', 'x'));
		assertEquals(s(R.string.mystatus1), send(a));
		type(a, "Hello all");
		for (int n : new int[] { R.string.vkw, R.string.oks, R.string.mmw, R.string.fbw, R.string.tww })
			box(a, n).setChecked(true);
		String report = "";
		// The expected report has one line per post, in this order: VK status and wall first, and
		// Facebook last even though its box was ticked before Twitter's.
		for (int[] r : new int[][] { { R.string.vk, R.string.successstatus }, { R.string.vk, R.string.successwall },
				{ R.string.ok, R.string.successstatus }, { R.string.mm, R.string.successwall },
				{ R.string.tw, R.string.successwall }, { R.string.fb, R.string.successwall } })
			report += s(r[0]) + ": " + s(r[1]) + "\n";
		assertEquals(report, send(a));
		String vk = "";
		// Exactly one VK account should hold the status, and its newest wall post is appended. A
		// second match would make vk longer than "Hello all".
		for (VkApi.Account ac : VkApi.ACCOUNTS.values())
			if (ac.statuses.contains("Hello all")) vk += ac.wall.get(0).message;
		assertEquals("Hello all", vk);
		// Each store's text form must contain "=[Hello all]", so the message appears there as a
		// one-item list.
		for (Object o : new Object[] { OkServer.STATUSES, MoiMirServer.STREAM, TwitterServer.TWEETS })
			assertTrue(o.toString(), o.toString().contains("=[Hello all]"));
		assertEquals("Hello all", FbGraph.posts(fb).get(0).message);
		// a second post, only to My statuses, has its own history row; the one older than "htime" is gone
		for (int n : new int[] { R.string.vks, R.string.vkw, R.string.oks, R.string.mmw, R.string.fbw, R.string.tww })
			box(a, n).setChecked(false);
		((CheckBox) a.findViewById(R.id.chkfvr)).setChecked(true);
		// With every network unticked and only chkfvr set, the report names just My statuses.
		assertEquals(s(R.string.fvr) + ": " + s(R.string.send_fvr), send(a));
		// The saved favourite gets category 0. statuslog gains a second row with every network
		// flag at 0, while the first row has all five flags set.
		assertEquals(Arrays.asList("0|Hello all"), query("select category, statustext from mystatuses"));
		assertEquals(Arrays.asList("Hello all|1|1|1|1|1", "Hello all|0|0|0|0|0"),
				query("select statustext, vk, ok, mm, fb, tw from statuslog"));
	}
}
