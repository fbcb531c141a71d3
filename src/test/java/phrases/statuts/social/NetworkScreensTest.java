/*
 * Exercises the three network screens and AuthActivity over HTTP against the stubserver servers.
 * Those servers keep posted statuses and tokens in static maps that the tests read back. Each test
 * builds a screen with a "status" extra and clicks login. completeLogin then finishes the sign-in
 * dialog by fetching the WebView's last URL itself and handing the 302 Location to the
 * WebViewClient. A post is checked through its toast, the server map and the statuslog table in
 * mystatuses. Logout is awaited until the button reads login again.
 */
package phrases.statuts.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phrases.statuts.AuthActivity;
import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.R;
import phrases.statuts.moimir.MMActivity;
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import stubserver.MoiMirServer;
import stubserver.OkServer;
import stubserver.StubRunner;
import stubserver.TwitterServer;

/** The Twitter, Odnoklassniki and Moi Mir screens and AuthActivity against the replacements. */
@RunWith(StubRunner.class)
public class NetworkScreensTest {

	/**
	 * Polls for up to 20 s and idles the main looper each round, so results posted from background
	 * work reach the UI. The assertion fails the test once time runs out.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
	}

	/** Ends the sign-in page as the network does: the dialog's WebViewClient gets the redirect. */
	static void completeLogin() throws Exception {
		completeLogin(url -> url);
	}

	static void completeLogin(UnaryOperator<String> redirect) throws Exception {
		// Idling first lets the dialog opened by the login click exist before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// The WebView does not really load pages under Robolectric, so the test requests the last
		// URL it was given.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are turned off so the 302 status and its Location header can be read, not
		// followed.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// redirect lets a test change the callback URL before the client sees it, as the failed
		// token exchange test does.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.apply(c.getHeaderField("Location")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null if there
	 * is none.
	 */
	static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	static Activity screen(Class<? extends Activity> claz, String status) {
		// The intent names the component by package and class and carries the "status" text the
		// screen will post.
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("phrases.statuts", claz.getName());
		intent.putExtra("status", status);
		return Robolectric.buildActivity(claz, intent).setup().get();
	}

	static String text(Activity a, int id) {
		// The login button's label shows the state: the login string when signed out, the logout
		// string when signed in.
		return ((Button) a.findViewById(id)).getText().toString();
	}

	/** Clicks a button and waits for the toast the screen answers with. */
	static void clickForToast(Activity a, int id, String toast) {
		// Reset clears earlier toasts, so the wait sees only the toast this click produces.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	static int historyRows(Context c, String net, String status) {
		// Returns 0 when mystatuses was never created, since then nothing was logged.
		if (!c.getDatabasePath("mystatuses").exists()) return 0;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getDatabasePath("mystatuses").getPath(), null, 0);
		// net is pasted in as a column name (ok, mm or tw) and only those fixed names are passed;
		// the status text is bound as a parameter.
		Cursor cur = db.rawQuery("SELECT count(*) FROM statuslog WHERE " + net + " = 1 AND statustext = ?", new String[] {status});
		cur.moveToFirst();
		int n = cur.getInt(0);
		cur.close();
		db.close();
		return n;
	}

	static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void odnoklassnikiLogInSetStatusRejectedTokenLogOut() throws Exception {
		Activity a = screen(OKActivity.class, "Status for OK");
		assertEquals(a.getString(R.string.login), text(a, R.id.login));
		assertEquals(View.GONE, a.findViewById(R.id.poststatus).getVisibility());
		// A history row older than the "htime" week is dropped when a post is logged.
		ExternalDbOpenHelper helper = new ExternalDbOpenHelper(a.getApplicationContext(), "mystatuses");
		// The data value 1000 is far older than the htime window, so the next logged post should
		// remove this row.
		helper.openDataBase().execSQL("INSERT INTO statuslog (statustext, ok, data) VALUES ('old', 1, 1000)");
		helper.close();

		a.findViewById(R.id.login).performClick();
		completeLogin();
		assertEquals(a.getString(R.string.logout), text(a, R.id.login));
		assertEquals(View.VISIBLE, a.findViewById(R.id.poststatus).getVisibility());
		clickForToast(a, R.id.poststatus, a.getString(R.string.successstatus));
		// After login the access token is stored in "Ok:Settings". OkServer.SESSIONS maps it to an
		// array whose first element keys the user's list in STATUSES.
		String token = a.getSharedPreferences("Ok:Settings", 0).getString("OkAccessToken", "");
		assertEquals("Status for OK", last(OkServer.STATUSES.get(OkServer.SESSIONS.get(token)[0])));
		assertEquals(1, historyRows(a, "ok", "Status for OK"));
		assertEquals(0, historyRows(a, "ok", "old"));

		// A token the server does not know makes the next post fail, and the server's error text
		// comes back as the toast.
		a.getSharedPreferences("Ok:Settings", 0).edit().putString("OkAccessToken", "revoked").commit();
		clickForToast(a, R.id.poststatus, "PARAM_SESSION_EXPIRED : Session expired");
		// The rejected post adds no history row.
		assertEquals(1, historyRows(a, "ok", "Status for OK"));

		a.findViewById(R.id.login).performClick();
		// Logout finishes asynchronously, so the label is polled instead of read once.
		waitFor(() -> text(a, R.id.login).equals(a.getString(R.string.login)));
		assertEquals(View.GONE, a.findViewById(R.id.poststatus).getVisibility());
	}

	@Test
	public void moiMirLogInPostWithoutHistoryRejectedTokenLogOut() throws Exception {
		Activity a = screen(MMActivity.class, "Status for MM");
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("htime", "0").commit();
		a.findViewById(R.id.login).performClick();
		completeLogin();
		assertEquals(View.VISIBLE, a.findViewById(R.id.postwall).getVisibility());
		clickForToast(a, R.id.postwall, a.getString(R.string.successwall));
		// Moi Mir posts are keyed by the saved user id, not by the token.
		String uid = a.getSharedPreferences("Mm:Settings", 0).getString("MmUserId", "");
		assertEquals("Status for MM", last(MoiMirServer.STREAM.get(uid)));
		// htime 0 turns the history off.
		assertEquals(0, historyRows(a, "mm", "Status for MM"));

		a.getSharedPreferences("Mm:Settings", 0).edit().putString("MmAccessToken", "revoked").commit();
		clickForToast(a, R.id.postwall, "Authorization failed: the session key or uid has expired");

		a.findViewById(R.id.login).performClick();
		waitFor(() -> text(a, R.id.login).equals(a.getString(R.string.login)));
		assertEquals(View.GONE, a.findViewById(R.id.postwall).getVisibility());
	}

	@Test
	public void twitterLogInTweetOverLongTweetLogOut() throws Exception {
		StringBuilder longText = new StringBuilder();
		while (longText.length() <= 280) longText.append("Long tweet ");
		Activity a = screen(TwitterActivity.class, longText.toString());
		a.findViewById(R.id.login).performClick();
		completeLogin();
		assertEquals(a.getString(R.string.logout), text(a, R.id.login));
		String token = a.getSharedPreferences("Tw:Settings", 0).getString("TwAccessToken", "");
		String user = TwitterServer.ACCESS.get(token)[1];
		// The over-long text is refused with an error toast, and TWEETS has no entry for the user
		// at all.
		clickForToast(a, R.id.postwall, "error post to wall");
		assertEquals(null, TwitterServer.TWEETS.get(user));
		a.finish();

		// The new screen reuses the tokens saved in "Tw:Settings", so it posts without signing in
		// again.
		a = screen(TwitterActivity.class, "Status for TW");
		clickForToast(a, R.id.postwall, a.getString(R.string.successwall));
		assertEquals("Status for TW", last(TwitterServer.TWEETS.get(user)));
		assertEquals(1, historyRows(a, "tw", "Status for TW"));

		// b is an effectively final copy for the lambda, because a is reassigned above.
		Activity b = a;
		a.findViewById(R.id.login).performClick();
		waitFor(() -> text(b, R.id.login).equals(b.getString(R.string.login)));
		assertEquals(View.GONE, a.findViewById(R.id.postwall).getVisibility());
	}

	@Test
	public void authActivityLogsInAndOutOfEachNetwork() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("LogIn"))
				.setClassName("phrases.statuts", AuthActivity.class.getName()).putExtra("status", "s");
		Activity a = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		// For each network the button must go login, then logout, then back to login before the
		// next network is tried.
		for (int id : new int[] {R.id.authOK, R.id.authMM, R.id.authTW}) {
			assertEquals(a.getString(R.string.login), text(a, id));
			a.findViewById(id).performClick();
			completeLogin();
			assertEquals(a.getString(R.string.logout), text(a, id));
			a.findViewById(id).performClick();
			waitFor(() -> text(a, id).equals(a.getString(R.string.login)));
		}
		// A token exchange that fails ends the sign-in with an error.
		ShadowToast.reset();
		a.findViewById(R.id.authTW).performClick();
		// Inserting "wrong" at the start of the oauth_verifier value makes the token exchange
		// fail. The error toast appears and the button stays at login.
		completeLogin(url -> url.replace("oauth_verifier=", "oauth_verifier=wrong"));
		assertEquals(a.getString(R.string.errorLogin), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.login), text(a, R.id.authTW));
	}
}
