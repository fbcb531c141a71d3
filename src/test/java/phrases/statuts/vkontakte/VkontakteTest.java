/*
 * Drives VK sign-in, status and wall posting, and sign-out through VkontakteActivity and
 * AuthActivity under StubRunner, whose VkOAuth and VkApi answer the app's network calls.
 * completeLogin plays the browser's part by fetching the dialog WebView's last URL and handing the
 * 302 Location to its WebViewClient. Posts end on other threads, so waitFor and nextToast idle the
 * main looper until a label changes or a toast appears. Each test checks both sides: what the VK
 * replacement holds for the saved token (account) and which statuslog rows the app wrote
 * (history).
 */
package phrases.statuts.vkontakte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phrases.statuts.AuthActivity;
import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.FromMain;
import phrases.statuts.R;
import stubserver.StubRunner;
import stubserver.VkApi;
import stubserver.VkOAuth;

/** VK: sign-in and posting from the app's screens, against the oauth.vk.com / api.vk.com replacement. */
@RunWith(StubRunner.class)
public class VkontakteTest {

	/** Idles the main looper until cond holds (posts run on worker threads). */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		// Polls cond every 50 ms for up to 20 s. A condition that is already true returns at once
		// without idling, and a timeout fails the test through the assert.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs what worker threads posted to the main thread, such as toasts and button
			// changes, and the sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Waits for the next toast and returns its text. */
	public static String nextToast() throws Exception {
		// The count is read first, so only a toast shown after this call counts. A toast shown
		// synchronously inside the preceding click would already be counted in before, and this
		// call would then time out.
		final int before = ShadowToast.shownToastCount();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** The history rows (statuslog) marked for the given network column. */
	public static List<String> history(String net) {
		ExternalDbOpenHelper helper = new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses");
		SQLiteDatabase db = helper.openDataBase();
		List<String> rows = new ArrayList<>();
		// net is pasted in as a column name, so it must be a statuslog column such as vk. Only
		// rows holding 1 in that column are returned.
		Cursor c = db.rawQuery("SELECT statustext FROM statuslog WHERE " + net + " = 1", null);
		while (c.moveToNext()) rows.add(c.getString(0));
		c.close();
		helper.close();
		return rows;
	}

	/** Ends the sign-in page as VK does: hands the dialog's WebViewClient the redirect it answers with. */
	public static void completeLogin() throws Exception {
		// Idling first lets the click's queued work show the sign-in dialog before getLatestDialog
		// looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects stay off so the 302 and its Location header reach the test. Following them
		// would load the target instead.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// The Location goes to the client as a WebView would pass it on that redirect, and the
		// idle after runs what the client posted.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView) v;
		// Depth-first search. The instanceof in the loop condition ends the loop at once for views
		// that aren't groups, and null means no WebView was found below v.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = findWebView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	public static VkApi.Account account() {
		// Needs a saved session, because the first element of the token array names the account in
		// the VK replacement.
		return VkApi.account(new VkSession(RuntimeEnvironment.getApplication()).getAccessToken()[0]);
	}

	static VkontakteActivity start(String status) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VkontakteActivity.class);
		intent.putExtra("status", status);
		return Robolectric.buildActivity(VkontakteActivity.class, intent).setup().get();
	}

	@Test
	public void signInPostStatusAndWallThenSignOut() throws Exception {
		String status = "Every love story is beautiful, but ours is my favourite.";
		Intent in = FromMain.statusEntry("vk,fb,tw", 1, 0, R.string.menu_vkcoms);
		// This quote is what the later server and history checks compare against, so the menu
		// entry's status extra is checked first.
		assertEquals(status, in.getStringExtra("status"));
		VkontakteActivity activity = Robolectric.buildActivity(VkontakteActivity.class, in).setup().get();
		Button login = activity.findViewById(R.id.login);
		assertEquals("Sign in", login.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.poststatus).getVisibility());
		login.performClick();
		completeLogin();
		assertEquals("Sign out", login.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.poststatus).getVisibility());

		activity.findViewById(R.id.poststatus).performClick();
		assertEquals("Status set", nextToast());
		activity.findViewById(R.id.postwall).performClick();
		assertEquals("Posted", nextToast());
		VkApi.Account a = account();
		assertEquals(Arrays.asList(status), a.statuses);
		assertEquals(status, a.wall.get(0).message);
		assertEquals(Arrays.asList(status, status), history("vk"));

		// VkOAuth.logouts is static and shared across tests, so the count is read beforehand and
		// compared as a difference.
		int logouts = VkOAuth.logouts;
		login.performClick();
		waitFor(() -> "Sign in".equals(login.getText().toString()));
		assertEquals(logouts + 1, VkOAuth.logouts);
		assertEquals(View.GONE, activity.findViewById(R.id.postwall).getVisibility());
	}

	@Test
	public void badTokenShowsTheMappedErrorAndKeepsNoHistory() throws Exception {
		// The token is saved before the activity starts, and the test expects the VK replacement
		// to refuse it.
		new VkSession(RuntimeEnvironment.getApplication()).saveAccessToken("revoked", "0", "42");
		VkontakteActivity activity = start("Good night");
		activity.findViewById(R.id.poststatus).performClick();
		assertEquals("Авторизация не удалась. Выйдите из профиля и авторизуйтесь заново", nextToast());
		assertTrue(history("vk").isEmpty());
		// Signing out after the failed post shows the buttons for the new state, not the old error.
		Button login = activity.findViewById(R.id.login);
		login.performClick();
		waitFor(() -> "Sign in".equals(login.getText().toString()));
	}

	@Test
	public void signInAndOutFromAuthActivity() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class);
		intent.setData(Uri.parse("LogIn"));
		AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		Button login = activity.findViewById(R.id.authVK);
		login.performClick();
		completeLogin();
		assertEquals("Sign out", login.getText().toString());
		login.performClick();
		waitFor(() -> "Sign in".equals(login.getText().toString()));
	}
}
