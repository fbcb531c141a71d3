/*
 * Tests PhotoStatus, the screen that turns a status text into a picture, using native Robolectric
 * graphics so drawn bitmaps hold real pixels. Helpers act like a user: they dispatch touches and
 * seek-bar taps, set colours through the colour dialog's sliders, click list-dialog items, and
 * poll until an ImageView shows a new bitmap, since decoding and effects finish off the UI thread.
 * Pixel helpers then judge the output: ink boxes the dark text, near compares colours within 40
 * per channel, and variation sums the green steps between neighbours. The tests cover styling,
 * gallery pick and crop, the ten effects, saving and sharing, the text editor, posting to VK,
 * Facebook and Twitter through stub servers, and the saved-pictures grid.
 */
package phrases.statuts.effphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import phrases.statuts.FromMain;
import phrases.statuts.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import phrases.statuts.effphoto.cropimage.CropImage;
import phrases.statuts.vkontakte.VkSession;
import phrases.statuts.vkontakte.Vkontakte;
import stubserver.FbGraph;
import stubserver.VkApi;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStatusTest {

	static void idle() {
		// idleFor also advances the scheduler clock by 50 ms, so delayed posts due within that
		// window run as well, not only those due now.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Builds a single-pointer event with meta state 0 and equal down and event times. It is
		// recycled after dispatch because obtain takes it from a pool.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	/** A tap on the bar at the given fraction of its track, as a finger sets it. */
	static void tapSeek(SeekBar bar, float fraction) {
		idle();
		// x lies on the track between the paddings. For example, width 300 with padding 15 on each
		// side and fraction 1 gives 15 + 1 × 270 = 285, the right end of the track.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// A down and an up at the same point form a tap, so the bar sets its progress from x and
		// calls its listener as it would for a finger.
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
	}

	/** Picks the colour in the open ColorPickerDialog with its sliders and presses OK. */
	static void pickColor(int color) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ViewGroup root = (ViewGroup) d.findViewById(android.R.id.content);
		// Slider values are handed out in the order the SeekBars appear in the tree: red, green,
		// blue, then alpha. The dialog must therefore hold four bars in that order.
		int[] values = { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
		int bar = 0;
		Button ok = null;
		// In depth-first order, the last Button found is taken as OK.
		for (View v : all(root, new java.util.ArrayList<View>())) {
			if (v instanceof SeekBar)
				((SeekBar) v).setProgress(values[bar++]);
			if (v instanceof Button)
				ok = (Button) v;
		}
		ok.performClick();
		idle();
	}

	/**
	 * Collects the view and all its descendants depth-first, each parent before its children.
	 */
	static java.util.List<View> all(View v, java.util.List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static Bitmap shown(ImageView v) {
		// Assumes the view holds a BitmapDrawable. changed compares the returned bitmap object by
		// identity.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static int count(Bitmap b, int color) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (near(b.getPixel(x, y), color))
					n++;
		return n;
	}

	/**
	 * Alpha is ignored. For example, (220, 20, 20) is near Color.RED, since every difference is
	 * under 40, but (210, 0, 0) is not, since 255 − 210 = 45.
	 */
	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	static Bitmap plain(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		return b;
	}

	static final String STATUS = "Every day is a new beginning, take a deep breath and start again";

	static PhotoStatus open() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class);
		in.putExtra("status", STATUS);
		return Robolectric.buildActivity(PhotoStatus.class, in).setup().get();
	}

	/** Clicks an item of the latest list dialog (IconContextMenu, effects, picture source). */
	static void choose(int pos) {
		// Assumes the latest dialog is a list AlertDialog. A freshly built row view is passed, so
		// the list's item-click listener runs as it would for a tap.
		android.widget.ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		idle();
	}

	/** Waits for the image view to show another bitmap (effects and decoding run off the UI thread). */
	static Bitmap changed(ImageView v, Bitmap before) throws InterruptedException {
		// Waits up to 500 rounds of 50 ms of scheduler time plus a 20 ms sleep. A different bitmap
		// object counts as a change even if its pixels match. With before null, the first bitmap
		// shown counts.
		for (int i = 0; i < 500; i++) {
			idle();
			if (v.getDrawable() != null && shown(v) != before)
				return shown(v);
			Thread.sleep(20);
		}
		throw new AssertionError("picture not changed");
	}

	/** {left, top, right, bottom} of the dark pixels, or null. */
	static int[] ink(Bitmap b) {
		int[] r = null;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				// A pixel counts as dark if alpha is above 200 and all three channels are below
				// 60. The box grows one pixel at a time, and its edges are inclusive.
				if (Color.alpha(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) {
					if (r == null)
						r = new int[] { x, y, x, y };
					r[0] = Math.min(r[0], x); r[1] = Math.min(r[1], y);
					r[2] = Math.max(r[2], x); r[3] = Math.max(r[3], y);
				}
			}
		return r;
	}

	@Test
	public void textIsDrawnAndFontSizeWidthAndBackgroundChange() throws Exception {
		Intent in = FromMain.statusEntry("fb,tw", 7, 1, R.string.menu_photos);
		// Pins which status the entry picks, so the sizes measured below refer to known text.
		assertEquals("You don't have to be great to start, but you have to start to be great.", in.getStringExtra("status"));
		PhotoStatus ps = Robolectric.buildActivity(PhotoStatus.class, in).setup().get();
		ImageView text = (ImageView) ps.findViewById(R.id.myText);
		Bitmap first = shown(text);
		int[] box = ink(first);
		assertNotNull(box);
		ps.findViewById(R.id.typefont).performClick();
		choose(2);
		Bitmap font = shown(text);
		// Choosing another font must redraw the text bitmap with different pixels.
		assertFalse(font.sameAs(first));
		ps.findViewById(R.id.sizefont).performClick();
		tapSeek((SeekBar) ps.findViewById(R.id.size_seek), 1f); // 52
		int[] big = ink(shown(text));
		// At the largest size, the ink must be more than twice as tall as at first.
		assertTrue(big[3] - big[1] > 2 * (box[3] - box[1]));
		ps.findViewById(R.id.textwide).performClick();
		tapSeek((SeekBar) ps.findViewById(R.id.wide_seek), 1f); // lines 700 - 320 wide
		int[] narrow = ink(shown(text));
		// Narrower lines force more wrapping, so the ink must be at most 380 px wide and yet
		// taller than at the large size alone.
		assertTrue(narrow[2] - narrow[0] <= 380);
		assertTrue(narrow[3] - narrow[1] > big[3] - big[1]);
		ps.findViewById(R.id.fillcolor).performClick();
		pickColor(Color.RED);
		Bitmap back = shown((ImageView) ps.findViewById(R.id.iv_photo));
		assertEquals(700, back.getWidth());
		// The fill colour goes into the 700 px wide photo layer. (350, 210) is a point in its
		// middle.
		assertEquals(Color.RED, back.getPixel(350, 210));
	}

	/**
	 * Picks a 1000 x 500 picture from the gallery in PhotoStatus and crops it in CropImage,
	 * dragging the frame by dx; returns the picture PhotoStatus then shows. Top half: the left 150
	 * columns blue, the rest red; bottom half green.
	 */
	static Bitmap pickAndCrop(PhotoStatus ps, int dx) throws Exception {
		Bitmap src = plain(1000, 500, Color.GREEN);
		Canvas c = new Canvas(src);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(Color.RED);
		c.drawRect(0, 0, 1000, 250, paint);
		paint.setColor(Color.BLUE);
		c.drawRect(0, 0, 150, 250, paint);
		File f = new File(ps.getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95 keeps the bands close to their colours, and near tolerates what
		// compression changes.
		src.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ps.findViewById(R.id.btn_crop).performClick();
		idle();
		choose(1); // from the gallery
		Intent pick = shadowOf(ps).getNextStartedActivityForResult().intent;
		// Answers the picker request with the file's URI, as a gallery would. PhotoStatus then
		// starts CropImage for a result.
		shadowOf(ps).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
		idle();
		Intent in = shadowOf(ps).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), in.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, in).setup().get();
		ViewGroup root = (ViewGroup) crop.findViewById(android.R.id.content);
		// Assumes the crop view is the first child of the content's first child, and that (100,
		// 100) lies inside the frame.
		View frame = ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		touch(frame, MotionEvent.ACTION_DOWN, 100, 100);
		touch(frame, MotionEvent.ACTION_MOVE, 100 + dx, 100);
		touch(frame, MotionEvent.ACTION_UP, 100 + dx, 100);
		// The save button is found by its label and clicked.
		for (View v : all(root, new java.util.ArrayList<View>()))
			if (v instanceof Button && crop.getString(R.string.ui_save).equals(((Button) v).getText().toString()))
				v.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		ImageView photo = (ImageView) ps.findViewById(R.id.iv_photo);
		// Records the bitmap shown before the result arrives, so changed waits for the cropped
		// picture and not the old one.
		Bitmap before = photo.getDrawable() == null ? null : shown(photo);
		shadowOf(ps).receiveResult(in, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		return changed(photo, before);
	}

	@Test
	public void pickedPhotoIsCroppedToTheFrameTheUserMoved() throws Exception {
		// A VK photo status (4:1) opened before leaves the next screen's crop at 5:3.
		Robolectric.buildActivity(PhotoStatus.class, new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class)
				.putExtra("status", STATUS).putExtra("phflag", 1)).setup();
		PhotoStatus ps = open();
		// The 5:3 frame, 833 x 500, starts centred (its left edge in the blue band) and is
		// dragged right out of it.
		Bitmap shownPic = pickAndCrop(ps, 200);
		// 700 × 420 keeps the 5:3 ratio, since 700 / 420 = 5 / 3.
		assertEquals(700, shownPic.getWidth());
		assertEquals(420, shownPic.getHeight());
		// The frame covers the full 500 px height, so the top of column 3 shows the red band and
		// the bottom shows the green half.
		assertTrue(near(shownPic.getPixel(3, 50), Color.RED));
		assertTrue(near(shownPic.getPixel(3, 400), Color.GREEN));
		PhotoStatus other = open();
		// Undragged, the centred frame's left edge, (1000 − 833) / 2 = 83, stays inside the 150 px
		// blue band.
		assertTrue(near(pickAndCrop(other, 0).getPixel(3, 50), Color.BLUE));
	}

	static long variation(Bitmap b) {
		long v = 0;
		// The last row and column are skipped because they lack a lower or right neighbour.
		// Blurring flattens these steps and lowers the sum.
		for (int y = 0; y < b.getHeight() - 1; y++)
			for (int x = 0; x < b.getWidth() - 1; x++) {
				int p = b.getPixel(x, y), r = b.getPixel(x + 1, y), d = b.getPixel(x, y + 1);
				v += Math.abs(Color.green(p) - Color.green(r)) + Math.abs(Color.green(p) - Color.green(d));
			}
		return v;
	}

	@Test
	public void eachEffectWorksOnThePixels() throws Exception {
		PhotoStatus ps = open();
		Bitmap pic = pickAndCrop(ps, 0);
		ImageView view = (ImageView) ps.findViewById(R.id.iv_photo);
		// Slot 0 is left empty, so out[pos] matches the effect's list position.
		Bitmap[] out = new Bitmap[11];
		Bitmap last = pic;
		for (int pos = 1; pos <= 10; pos++) {
			ps.findViewById(R.id.photoeff2).performClick();
			choose(pos);
			last = out[pos] = changed(view, last);
			ps.findViewById(R.id.photoeff2).performClick();
			choose(0); // Original again
			last = changed(view, last);
			// Returning to Original must bring back the same bitmap object, so no effect draws
			// into the source picture.
			assertSame(pic, last);
		}
		// The sample points lie in the red band (600, 50), the green half (600, 400) and the blue
		// band (3, 50) of the undragged crop.
		int red = pic.getPixel(600, 50), green = pic.getPixel(600, 400), blue = pic.getPixel(3, 50);
		int sepia = out[1].getPixel(600, 50);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia) && Color.blue(sepia) > 40);
		assertTrue(variation(out[2]) < variation(pic));
		assertTrue(near(out[3].getPixel(600, 50), Color.rgb(127, 127, 127)));
		assertTrue(variation(out[4]) < variation(pic));
		assertEquals(0, Color.alpha(out[5].getPixel(0, 0)));
		assertEquals(pic.getPixel(600, 50), out[5].getPixel(600, 50));
		// Effect 6 must flip the picture vertically: row 400 of 420 rows ends up at 419 − 400 =
		// 19.
		assertEquals(green, out[6].getPixel(600, 419 - 400));
		// Effect 7 must mirror the picture horizontally, sending x to 699 − x.
		assertEquals(blue, out[7].getPixel(699 - 3, 50));
		assertEquals(red, out[7].getPixel(699 - 600, 50));
		assertEquals(red, out[8].getPixel(600, 50));
		assertTrue(near(out[8].getPixel(600, 419), Color.WHITE));
		assertTrue(Color.blue(out[9].getPixel(600, 50)) > Color.blue(red) + 60);
		// XOR with 0x00FFFFFF flips each colour byte and keeps alpha. For example, 0xFFFF0000
		// becomes 0xFF00FFFF.
		assertEquals(red ^ 0x00FFFFFF, out[10].getPixel(600, 50));
	}

	@Test
	public void draggedTextIsSavedWhereItWasLetGoAndShared() throws Exception {
		PhotoStatus ps = open();
		ps.findViewById(R.id.fillcolor).performClick();
		// On a white background the text is the only dark ink, so ink finds it both on screen and
		// in the saved file.
		pickColor(Color.WHITE);
		View layer = ps.findViewById(R.id.drag_layer);
		touch(layer, MotionEvent.ACTION_DOWN, 50, 50);
		touch(layer, MotionEvent.ACTION_MOVE, 70, 80);
		touch(layer, MotionEvent.ACTION_MOVE, 100, 110);
		touch(layer, MotionEvent.ACTION_UP, 100, 110);
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ps);
		// The drag from (50, 50) to (100, 110) moves the text by (50, 60), and that offset is what
		// gets stored.
		assertEquals(50, p.getInt("left_text", 0));
		assertEquals(60, p.getInt("top_text", 0));
		assertEquals(50, ps.findViewById(R.id.myText).getLeft());

		ps.findViewById(R.id.savepic).performClick();
		File album = new File(android.os.Environment.getExternalStorageDirectory(), "Statusesinfo");
		File[] saved = album.listFiles((d, n) -> n.startsWith("Image_status-") && n.endsWith(".jpg"));
		assertEquals(1, saved.length);
		Bitmap pic = BitmapFactory.decodeStream(new java.io.FileInputStream(saved[0]));
		// The text bitmap, 700 x 420, is shown over the 320 px wide preview: the drop moved it by
		// 50, 60 on screen, 700 / 320 times that in the picture.
		int[] text = ink(shown((ImageView) ps.findViewById(R.id.myText)));
		int[] there = ink(pic);
		// With integer division, 50 × 700 / 320 = 109 and 60 × 700 / 320 = 131, each checked
		// within 3 px.
		assertEquals(text[0] + 50 * 700 / 320, there[0], 3);
		assertEquals(text[1] + 60 * 700 / 320, there[1], 3);

		ps.findViewById(R.id.share).performClick();
		// Sharing must start a chooser around a JPEG send intent whose stream file is not empty.
		Intent chooser = shadowOf(ps).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(uri.getPath()).length() > 0);
	}

	@Test
	public void textStyleEditorResultShowsInPhotoStatus() {
		org.robolectric.android.controller.ActivityController<PhotoStatus> c = Robolectric.buildActivity(PhotoStatus.class,
				new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class).putExtra("status", "Hello")).setup();
		PhotoStatus ps = c.get();
		ps.findViewById(R.id.textborder).performClick();
		Intent in = shadowOf(ps).getNextStartedActivity();
		// PhotoStatus is paused and stopped while the editor is in front, then restarted below, so
		// it picks up the new style the way it would on return.
		c.pause().stop();
		TextEditor ed = Robolectric.buildActivity(TextEditor.class, in).setup().get();
		ed.findViewById(R.id.text_color).performClick();
		pickColor(Color.RED);
		ed.findViewById(R.id.border_color).performClick();
		pickColor(Color.BLUE);
		ed.findViewById(R.id.shadow_color).performClick();
		pickColor(Color.GREEN);
		tapSeek((SeekBar) ed.findViewById(R.id.border_seek), 0.1f);
		tapSeek((SeekBar) ed.findViewById(R.id.shadow_seek), 0.2f);
		tapSeek((SeekBar) ed.findViewById(R.id.hori_seek), 0.8f);
		ed.findViewById(R.id.save_btn).performClick();
		assertTrue(ed.isFinishing());
		c.restart().resume();
		idle();
		Bitmap text = shown((ImageView) ps.findViewById(R.id.myText));
		assertTrue(count(text, Color.RED) > 10);
		assertTrue(count(text, Color.BLUE) > 10);
		int shade = 0; // the shadow, greener than red and blue, to the right of the text
		for (int y = 0; y < text.getHeight(); y++)
			for (int x = 0; x < text.getWidth(); x++) {
				int px = text.getPixel(x, y);
				// A shadow pixel is partly opaque and its green exceeds both red and blue by more
				// than 30.
				if (Color.alpha(px) > 40 && Color.green(px) > Color.red(px) + 30 && Color.green(px) > Color.blue(px) + 30)
					shade++;
			}
		assertTrue(shade > 10);
		// Opened again, the editor's shadow offset bar stands where it was left.
		ed = Robolectric.buildActivity(TextEditor.class, in).setup().get();
		// Reopened with the same intent, the offset bar tapped at 0.8 above must read 40.
		assertEquals(40, ((SeekBar) ed.findViewById(R.id.hori_seek)).getProgress());
	}

	@SuppressWarnings("unchecked")
	static <T> T noop(Class<T> c) {
		// Every method of the proxy returns null. It therefore suits only listeners whose called
		// methods return void or an object, because a primitive result would fail to unbox.
		return (T) java.lang.reflect.Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, (p, m, a) -> null);
	}

	/** Ends a sign-in page as the network does: its WebViewClient gets the redirect the replacement answers. */
	static void finishWebLogin() throws Exception {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		android.webkit.WebView web = null;
		for (View v : all(d.getWindow().getDecorView(), new java.util.ArrayList<View>()))
			if (v instanceof android.webkit.WebView)
				web = (android.webkit.WebView) v;
		// Fetches the page's URL directly with redirects off, then hands the Location header to
		// the page's WebViewClient as if the WebView had navigated there.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		idle();
	}

	@Test
	public void pictureIsPostedToVkFacebookAndTwitter() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Vkontakte vk = Vkontakte.getInstanceOut(a);
		vk.setListener(noop(Vkontakte.VkontakteListener.class));
		vk.showLoginDialog();
		finishWebLogin();
		FacebookSdk.sdkInitialize(a);
		CallbackManager cm = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(cm, noop(FacebookCallback.class));
		LoginManager.getInstance().logInWithPublishPermissions(a, java.util.Arrays.asList("publish_actions"));
		cm.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		phrases.statuts.twitter.Twitter tw = phrases.statuts.twitter.Twitter.getInstanceOut(a);
		tw.setListener(noop(phrases.statuts.twitter.Twitter.TwitterListener.class));
		tw.showLoginDialog();
		finishWebLogin();
		// Twitter sign-in completes off the main thread, so this polls up to 250 times.
		for (int i = 0; i < 250 && !tw.isAuthorized(); i++) {
			idle();
			Thread.sleep(20);
		}

		PhotoStatus ps = open();
		ps.findViewById(R.id.fillcolor).performClick();
		pickColor(Color.YELLOW);
		int ticked = 0;
		// myTable must hold exactly one checkbox per network, three in all.
		for (View v : all(ps.findViewById(R.id.myTable), new java.util.ArrayList<View>()))
			if (v instanceof android.widget.CheckBox) {
				((android.widget.CheckBox) v).setChecked(true);
				ticked++;
			}
		assertEquals(3, ticked);
		ps.findViewById(R.id.myButton).performClick();
		String done = ps.getString(R.string.successwall);
		// Waits while the latest dialog is still the progress dialog or nothing is showing yet.
		for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
				|| !ShadowDialog.getLatestDialog().isShowing()); i++) {
			idle();
			Thread.sleep(20);
		}
		String report = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// split with limit −1 keeps trailing empty pieces, so pieces minus one counts the
		// occurrences of the success text. There must be one per network. The text is read as a
		// regular expression.
		assertEquals(report, 3, report.split(done, -1).length - 1);
		// Again to Twitter alone: the history row names Twitter only.
		ShadowDialog.getLatestDialog().dismiss();
		((android.widget.CheckBox) ((ViewGroup) ((ViewGroup) ps.findViewById(R.id.myTable)).getChildAt(0)).getChildAt(0)).setChecked(false);
		((android.widget.CheckBox) ((ViewGroup) ((ViewGroup) ps.findViewById(R.id.myTable)).getChildAt(1)).getChildAt(0)).setChecked(false);
		ps.findViewById(R.id.myButton).performClick();
		phrases.statuts.vkontakte.VkontakteTest.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		// The VK history keeps its one row from the first post, while Twitter gains a second.
		assertEquals(1, phrases.statuts.vkontakte.VkontakteTest.history("vk").size());
		assertEquals(2, phrases.statuts.vkontakte.VkontakteTest.history("tw").size());

		VkApi.Post post = VkApi.account(new VkSession(a).getAccessToken()[0]).wall.get(0);
		assertEquals((byte) 0xFF, post.photo.data[0]); // a JPEG
		assertNotNull(FbGraph.posts(AccessToken.getCurrentAccessToken().getToken()).get(0).photo);
		// Finds the Twitter user through the access token stored in Tw:Settings. Two posts must
		// have uploaded two media items.
		String twUser = stubserver.TwitterServer.ACCESS.get(a.getSharedPreferences("Tw:Settings", 0).getString("TwAccessToken", ""))[1];
		assertEquals(2, stubserver.TwitterServer.MEDIA.get(twUser).size());
	}

	@Test
	public void galleryListsSavedPicturesAndOpensOne() throws Exception {
		File album = new File(android.os.Environment.getExternalStorageDirectory(), "Statusesinfo");
		album.mkdirs();
		String[] names = { "a.jpg", "b.png", "notes.txt" };
		for (int i = 0; i < names.length; i++) {
			File f = new File(album, names[i]);
			FileOutputStream out = new FileOutputStream(f);
			plain(40, 30, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The modification times make b.png newer than a.jpg, and notes.txt the newest of all.
			f.setLastModified(1000000L * (i + 1));
		}
		phrases.statuts.Main main = FromMain.start();
		shadowOf(main.getListView()).performItemClick(12);
		PhotoStatusView gallery = FromMain.open(main, PhotoStatusView.class);
		android.widget.GridView grid = (android.widget.GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		// notes.txt holds PNG bytes as well, so it is left out by its name alone, which leaves two
		// items.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = shadowOf(gallery).getNextStartedActivity();
		assertEquals(phrases.statuts.MyStatusActivity.class.getName(), open.getComponent().getClassName());
		// Item 0 must be b.png, the newest picture, so the grid lists the newest first.
		assertEquals(new File(album, "b.png").getAbsolutePath(), open.getStringExtra("img_path"));
	}
}
