/*
 * Posts a status with a picture through the stub VK and Facebook services and reads back what they
 * received. The sign-in helpers log in to each network first, picture writes a solid-colour JPEG
 * to the cache, check ticks network boxes by label, result waits for the outcome dialog, and
 * historyRow reads the per-network marks a post leaves in the history database. The cases are the
 * VK wall with Facebook, a vanished file, a shared image, a rejected VK token, and PhotoStatus
 * uploading tiles to one album.
 */
package phrases.statuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.vkontakte.VkontakteTest.waitFor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.FacebookActivity;
import phrases.statuts.vkontakte.VkSession;
import phrases.statuts.vkontakte.VkontakteActivity;
import phrases.statuts.vkontakte.VkontakteTest;
import stubserver.FbGraph;
import stubserver.StubRunner;
import stubserver.VkApi;

/** Posting a picture: MyStatusActivity to the VK wall and Facebook, PhotoStatus as a VK photo status. */
@RunWith(StubRunner.class)
public class PostWithPictureTest {

	/**
	 * The "status" extra is the text each screen under test posts.
	 */
	static Intent intent(Class<?> screen, String status) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("status", status);
	}

	static void signInVk() throws Exception {
		// The status extra only lets the screen start; the login itself is finished by
		// VkontakteTest.completeLogin.
		VkontakteActivity vk = Robolectric.buildActivity(VkontakteActivity.class, intent(VkontakteActivity.class, "x")).setup().get();
		vk.findViewById(R.id.login).performClick();
		VkontakteTest.completeLogin();
	}

	static void signInFb() {
		FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class, intent(FacebookActivity.class, "x")).setup().get();
		fb.findViewById(R.id.login).performClick();
		// Delivers RESULT_OK with no data as the login's result, then idles the main looper so the
		// work it posts runs.
		fb.onActivityResult(0, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes an 800 x 480 JPEG at quality 90 filled with color; the file name holds the colour, so
	 * the same colour overwrites one file.
	 */
	static String picture(int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + color + ".jpg");
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}

	static void check(View root, String text) {
		// Walks the view tree depth first and ticks every CheckBox whose text equals text; it
		// never unticks, and a label that matches nothing leaves the screen unchanged.
		if (root instanceof CheckBox && text.equals(((TextView) root).getText().toString())) ((CheckBox) root).setChecked(true);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) check(((ViewGroup) root).getChildAt(i), text);
	}

	static String result() throws Exception {
		// ProgressDialog is itself an AlertDialog, so the progress shown while posting has to be
		// skipped to reach the outcome dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The last history row's vk and fb marks, after checking the number of rows. */
	static int[] historyRow(int rows) {
		// Opens the mystatuses database, where statuslog gets a row per posted status, and asserts
		// the row count before reading the last row.
		ExternalDbOpenHelper helper = new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses");
		SQLiteDatabase db = helper.openDataBase();
		Cursor c = db.rawQuery("SELECT vk, fb FROM statuslog", null);
		assertEquals(rows, c.getCount());
		c.moveToLast();
		int[] row = { c.getInt(0), c.getInt(1) };
		c.close();
		helper.close();
		return row;
	}

	@Test
	public void myStatusWithPicturePostsToVkWallAndFacebook() throws Exception {
		signInVk();
		signInFb();
		Intent intent = intent(MyStatusActivity.class, "Look at this").putExtra("img_path", picture(Color.RED));
		MyStatusActivity activity = Robolectric.buildActivity(MyStatusActivity.class, intent).setup().get();
		check(activity.findViewById(R.id.myTable), "Post on VK wall");
		check(activity.findViewById(R.id.myTable), "Post on FB");
		activity.findViewById(R.id.myButton).performClick();
		assertEquals("VK: Posted\nFB: Posted\n", result());

		// The stub account keeps wall posts in order, so index 0 is this first post.
		VkApi.Post wall = VkontakteTest.account().wall.get(0);
		assertEquals("Look at this", wall.message);
		assertNotNull(wall.photo);
		List<FbGraph.Post> fb = FbGraph.posts(AccessToken.getCurrentAccessToken().getToken());
		assertEquals("Look at this", fb.get(0).message);
		// A JPEG begins with byte 0xFF, so this shows Facebook received image bytes.
		assertEquals((byte) 0xFF, fb.get(0).photo[0]);
		int[] row = historyRow(1);
		// Both marks are 1 after posting to both networks.
		assertEquals(1, row[0]);
		assertEquals(1, row[1]);

		// The picture is gone by the time the post is sent: each network says so instead of the post stopping.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		String gone = picture(Color.GREEN);
		activity = Robolectric.buildActivity(MyStatusActivity.class, intent(MyStatusActivity.class, "Look at this").putExtra("img_path", gone)).setup().get();
		// Deleted after the screen is built but before the button is pressed, so the path is known
		// but the file is not there.
		new File(gone).delete();
		check(activity.findViewById(R.id.myTable), "Post on VK wall");
		check(activity.findViewById(R.id.myTable), "Post on FB");
		activity.findViewById(R.id.myButton).performClick();
		assertEquals("VK: error\nFB: error\n", result());

		// A picture that another app shares goes out at its own size (800 x 480).
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// An image shared by another app arrives as ACTION_SEND with a file URI in EXTRA_STREAM
		// instead of an img_path extra.
		activity = Robolectric.buildActivity(MyStatusActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture(Color.GREEN))))).setup().get();
		check(activity.findViewById(R.id.myTable), "Post on VK wall");
		activity.findViewById(R.id.myButton).performClick();
		assertEquals("VK: Posted\n", result());
		// Index 1, because the failed attempt before added nothing to the VK wall.
		byte[] sent = VkontakteTest.account().wall.get(1).photo.data;
		assertEquals(800, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A rejected VK token: VK's own message, and Facebook still gets the post.
		new VkSession(RuntimeEnvironment.getApplication()).saveAccessToken("revoked", "0", "42");
		// This screen starts with the session just overwritten by a token that VK is expected to
		// reject.
		activity = Robolectric.buildActivity(MyStatusActivity.class, intent).setup().get();
		check(activity.findViewById(R.id.myTable), "Post on VK wall");
		check(activity.findViewById(R.id.myTable), "Post on FB");
		activity.findViewById(R.id.myButton).performClick();
		assertEquals("VK: " + REJECTED + "\nFB: Posted\n", result());
	}

	/**
	 * Expected in Russian even though this test runs without the ru qualifier.
	 */
	static final String REJECTED = "Авторизация не удалась. Выйдите из профиля и авторизуйтесь заново";

	@Test
	public void photoStatusUploadsFourTilesToOneAlbum() throws Exception {
		signInVk();
		VkApi.Account a = null;
		// Three rounds: the first two post with a valid token, the third with a rejected one.
		for (int i = 0; i < 3; i++) {
			if (i == 2) // a rejected token gets VK's message
				new VkSession(RuntimeEnvironment.getApplication()).saveAccessToken("revoked", "0", "42");
			PhotoStatus activity = Robolectric.buildActivity(PhotoStatus.class,
					intent(PhotoStatus.class, "Photo status").putExtra("phflag", 1)).setup().get();
			Intent crop = new Intent().putExtra("image-path", picture(Color.BLUE));
			// onActivityResult is called by reflection with the crop request code and an
			// image-path extra, as a crop screen's result would arrive.
			ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, PhotoStatus.CODE_CROP_IMAGE),
					ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, crop));
			// The screen prepares its photo in the background; the button is pressed only once the
			// photo field is set.
			waitFor(() -> ReflectionHelpers.getField(activity, "photo") != null);
			check(activity.findViewById(R.id.myTable), "Post on VK wall");
			activity.findViewById(R.id.myButton).performClick();
			assertEquals(i < 2 ? "VK: Posted\n" : "VK: " + REJECTED + "\n", result());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// The account is read after the two successful rounds; the history then has two rows,
			// the latest marked for VK.
			if (i == 1) {
				a = VkontakteTest.account();
				assertEquals(1, historyRow(2)[0]);
			}
		}
		assertEquals(1, a.albums.size());
		assertEquals("Statuses.info", a.albums.get(0).title);
		// Four tiles per successful round over two rounds gives 8 photos, all in the single
		// "Statuses.info" album.
		assertEquals(8, a.albums.get(0).photos.size());
	}
}
