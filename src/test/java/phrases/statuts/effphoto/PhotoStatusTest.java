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

import phrases.statuts.R;
import phrases.statuts.effphoto.cropimage.CropImage;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class PhotoStatusTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	/** A tap on the bar at the given fraction of its track, as a finger sets it. */
	static void tapSeek(SeekBar bar, float fraction) {
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
	}

	/** Picks the colour in the open ColorPickerDialog with its sliders and presses OK. */
	static void pickColor(int color) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ViewGroup root = (ViewGroup) d.findViewById(android.R.id.content);
		int[] values = { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
		int bar = 0;
		Button ok = null;
		for (View v : all(root, new java.util.ArrayList<View>())) {
			if (v instanceof SeekBar)
				((SeekBar) v).setProgress(values[bar++]);
			if (v instanceof Button)
				ok = (Button) v;
		}
		ok.performClick();
		idle();
	}

	static java.util.List<View> all(View v, java.util.List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static Bitmap shown(ImageView v) {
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

	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	static Bitmap plain(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		return b;
	}

	@Test
	public void textEditorChangesColoursBorderAndShadow() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		plain(700, 420, Color.WHITE).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TextEditor.class);
		in.putExtra("status", "Hello world");
		in.putExtra("font", 1);
		in.putExtra("font_size", 40);
		in.putExtra("phflag", 0);
		in.putExtra("image", jpeg.toByteArray());
		TextEditor ed = Robolectric.buildActivity(TextEditor.class, in).setup().get();
		ed.findViewById(R.id.text_color).performClick();
		pickColor(Color.RED);
		ed.findViewById(R.id.border_color).performClick();
		pickColor(Color.BLUE);
		ed.findViewById(R.id.shadow_color).performClick();
		pickColor(Color.GREEN);
		tapSeek((SeekBar) ed.findViewById(R.id.border_seek), 0.2f);
		tapSeek((SeekBar) ed.findViewById(R.id.shadow_seek), 0.2f);
		tapSeek((SeekBar) ed.findViewById(R.id.hori_seek), 0.8f);
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ed);
		assertEquals(Color.RED, p.getInt("text_color", 0));
		assertEquals(Color.BLUE, p.getInt("border_color", 0));
		assertEquals(Color.GREEN, p.getInt("shadow_color", 0));
		assertEquals(2, p.getInt("border_size", 0));
		assertEquals(5, p.getInt("shadow_size", 0));
		Bitmap preview = shown((ImageView) ed.findViewById(R.id.txt_img));
		assertTrue(count(preview, Color.RED) > 100);
		assertTrue(count(preview, Color.BLUE) > 100);
		int shade = 0; // the blurred shadow: greener than red and blue
		for (int y = 0; y < preview.getHeight(); y++)
			for (int x = 0; x < preview.getWidth(); x++) {
				int c = preview.getPixel(x, y);
				if (Color.green(c) > Color.red(c) + 30 && Color.green(c) > Color.blue(c) + 30)
					shade++;
			}
		assertTrue(shade > 100);
		ed.findViewById(R.id.save_btn).performClick();
		assertTrue(ed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		// Opened again, the shadow offset bar stands where it was left.
		ed = Robolectric.buildActivity(TextEditor.class, in).setup().get();
		assertEquals(40, ((SeekBar) ed.findViewById(R.id.hori_seek)).getProgress());
	}

	@Test
	public void cropImageReturnsTheFramedPartAtTheAskedSize() throws Exception {
		// 1000 x 500: the left 150 columns blue, the rest red; a 5:3 frame is 833 x 500, centred.
		Bitmap src = plain(1000, 500, Color.RED);
		Canvas c = new Canvas(src);
		android.graphics.Paint blue = new android.graphics.Paint();
		blue.setColor(Color.BLUE);
		c.drawRect(0, 0, 150, 500, blue);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(f);
		src.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
		in.putExtra("image-path", f.getPath());
		in.putExtra("scale", true);
		in.putExtra("outputX", 700);
		in.putExtra("outputY", 420);
		in.putExtra("aspectX", 5);
		in.putExtra("aspectY", 3);
		CropImage crop = Robolectric.buildActivity(CropImage.class, in).setup().get();
		ViewGroup root = (ViewGroup) crop.findViewById(android.R.id.content);
		View frame = ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		// Drag the frame all the way right: its left edge leaves the blue band.
		touch(frame, MotionEvent.ACTION_DOWN, 10, 100);
		touch(frame, MotionEvent.ACTION_MOVE, 300, 100);
		touch(frame, MotionEvent.ACTION_UP, 300, 100);
		Button save = null;
		for (View v : all(root, new java.util.ArrayList<View>()))
			if (v instanceof Button && crop.getString(R.string.ui_save).equals(((Button) v).getText().toString()))
				save = (Button) v;
		save.performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		String path = shadowOf(crop).getResultIntent().getStringExtra("image-path");
		Bitmap result = BitmapFactory.decodeStream(new java.io.FileInputStream(path));
		assertEquals(700, result.getWidth());
		assertEquals(420, result.getHeight());
		assertTrue(near(result.getPixel(3, 200), Color.RED));
	}
}
