package phrases.statuts.vkontakte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubRunner;
import stubserver.VkApi;

/** Vkontakte as PhotoStatus and MyStatusActivity call it, against the api.vk.com replacement. */
@RunWith(StubRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class VkontakteTest {

	/** Ends the sign-in page as VK does: hands the dialog's WebViewClient the redirect it answers with. */
	static String completeLogin() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		assertEquals(302, c.getResponseCode());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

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

	static Vkontakte loggedIn(Activity activity) throws Exception {
		Vkontakte vk = Vkontakte.getInstanceOut(activity);
		vk.setListener(new Listener());
		vk.showLoginDialog();
		completeLogin();
		assertTrue(vk.isAuthorized());
		return vk;
	}

	static VkApi.Account account(Activity activity) {
		return VkApi.account(new VkSession(activity).getAccessToken()[0]);
	}

	@Test
	public void photoStatusCreatesTheAlbumOnceAndUploadsFourTiles() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Vkontakte vk = loggedIn(activity);
		Bitmap[] tiles = new Bitmap[4];
		for (int i = 0; i < 4; i++) tiles[i] = Bitmap.createBitmap(97, 97, Bitmap.Config.ARGB_8888);
		assertNull(vk.photoStatus("", tiles[3], tiles[2], tiles[1], tiles[0]));
		assertNull(vk.photoStatus("", tiles[3], tiles[2], tiles[1], tiles[0]));
		VkApi.Account a = account(activity);
		assertEquals(1, a.albums.size());
		assertEquals("Statuses.info", a.albums.get(0).title);
		assertEquals(8, a.albums.get(0).photos.size());
	}

	@Test
	public void wallPostWithPhotoAttachesTheUploadedPicture() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Vkontakte vk = loggedIn(activity);
		File file = new File(activity.getCacheDir(), "pic.jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		assertNull(vk.postWithPhoto("Hello", file.getPath()));
		VkApi.Account a = account(activity);
		assertEquals(1, a.wall.size());
		assertEquals("Hello", a.wall.get(0).message);
		assertEquals((byte) 0xFF, a.wall.get(0).photo.data[0]);
		assertEquals((byte) 0xD8, a.wall.get(0).photo.data[1]);
	}
}

class Listener implements Vkontakte.VkontakteListener {
	public void onPostComplete(String result) {}
	public void onPostError(String error) {}
	public void onLoginComplete(String values) {}
	public void onLoginError(String error) {}
	public void didEndGettingUserInfo(String info) {}
}
