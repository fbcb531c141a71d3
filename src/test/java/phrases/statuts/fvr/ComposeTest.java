package phrases.statuts.fvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.fvr.Ui.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import phrases.statuts.Main;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;

@RunWith(stubserver.StubRunner.class)
public class ComposeTest {

	/** The screen as Main's button opens it (an empty status), or with another intent. */
	static MyStatusActivity open(Intent i) {
		if (i == null)
			i = new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", "");
		return Robolectric.buildActivity(MyStatusActivity.class, i).setup().get();
	}

	static CheckBox box(Activity a, int text) {
		ViewGroup t = (ViewGroup) a.findViewById(R.id.myTable);
		for (int r = 0; r < t.getChildCount(); r++) {
			CheckBox c = (CheckBox) ((ViewGroup) t.getChildAt(r)).getChildAt(0);
			if (c.getText().toString().equals(s(text))) return c;
		}
		return null;
	}

	static String counter(Activity a) {
		return ((TextView) a.findViewById(R.id.charCount)).getText().toString();
	}

	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.statusSend)).setText(text);
	}

	/** Presses send and returns the toast or the report that follows. */
	static String send(Activity a) throws Exception {
		ShadowToast.reset();
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.myButton).performClick();
		until(new Check() {
			public boolean ok() {
				return ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != before
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static File png(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	static boolean picture(Activity a) {
		return ((ImageView) a.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable
				&& a.findViewById(R.id.delPic).getVisibility() == View.VISIBLE;
	}

	@Test
	public void messagesSaveAndHistory() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("htime", "3600").commit();
		long now = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = db();
		db.execSQL("insert into statuslog (statustext, vk, ok, mm, fb, tw, data) values ('old', 0, 0, 0, 1, 0, ?)",
				new Object[] { now - 7200 });
		db.close();
		MyStatusActivity a = open(null);
		assertEquals("250", counter(a));
		// signed in nowhere: no network to tick
		assertNull(box(a, R.string.vks));
		assertNull(box(a, R.string.tww));
		assertEquals(s(R.string.mystatus5), send(a));
		type(a, "A");
		assertEquals("249", counter(a));
		assertEquals(s(R.string.mystatus5), send(a));
		type(a, "Saved from here");
		assertEquals("235", counter(a));
		assertEquals(s(R.string.mystatus3), send(a));
		assertEquals(Arrays.asList("old"), query("select statustext from statuslog"));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(s(R.string.send_noinet), send(a));
		shadowOf(cm).setActiveNetworkInfo(on);
		((CheckBox) a.findViewById(R.id.chkfvr)).setChecked(true);
		assertEquals(s(R.string.fvr) + ": " + s(R.string.send_fvr), send(a));
		assertEquals(Arrays.asList("0|Saved from here"), query("select category, statustext from mystatuses"));
		// the post is in the history; the row older than "htime" is gone
		assertEquals(Arrays.asList("Saved from here|0|0|0|0|0"), query("select statustext, vk, ok, mm, fb, tw from statuslog"));
	}

	@Test
	public void pictureSpeechAndOpeners() throws Exception {
		MyStatusActivity a = open(null);
		a.findViewById(R.id.upload).performClick();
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
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File f = png(RuntimeEnvironment.getApplication().getCacheDir() + "/pic.png");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertTrue(picture(a));
		// speech input
		type(a, "Hello");
		a.findViewById(R.id.getSpeech).performClick();
		Intent sp = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sp.getAction());
		shadowOf(a).receiveResult(sp, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("world"))));
		assertEquals("Hello world", ((EditText) a.findViewById(R.id.statusSend)).getText().toString());
		// another app shares a text, or a picture
		a = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared text"));
		assertEquals("Shared text", ((EditText) a.findViewById(R.id.statusSend)).getText().toString());
		assertEquals("239", counter(a));
		a = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		assertTrue(picture(a));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Statusesinfo/Image_status-send.jpg").exists());
		// a notification or widget tap (act=1) asks what to do
		a = open(new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", "From widget")
				.putExtra("act", 1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(2);
		assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
