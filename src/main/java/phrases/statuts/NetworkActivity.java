/*
 * Base screen for one network, filled in by subclasses through the constructor's resource ids and
 * the abstract connect, isAuthorized, logOut, showLoginDialog and post. onCreate reads the status
 * from the intent and calls connect before the first isAuthorized check, then
 * configureViewForState shows or hides the buttons by login state. The worker threads fill
 * resultMessage and then message the main-thread handler, which closes the progress dialog and
 * acts on the result. Edit and photo status hand the text to another screen and close this one.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.newpopupmenu.GoogleAdListener;

/**
 * Shows one status and lets the user log in or out of one network and post it with one of the
 * layout's two post buttons (the other stays hidden); the screens of Twitter, Odnoklassniki and
 * Moi Mir. Network calls run on worker threads and report back through the handler with the id
 * of the pressed button. A successful post is logged in the history under the network's column.
 */
public abstract class NetworkActivity extends Activity implements View.OnClickListener {
	/**
	 * Resource ids fixed by the subclass. icon and name fill the header, and success is the toast
	 * text after a post.
	 */
	private final int icon;
	private final int name;
	private final int postId;
	private final int success;
	/**
	 * Used as a column name in the statuslog table, so it must name a column that exists there.
	 */
	private final String column;

	private Button postButton;
	private Button otherPostButton;
	private Button loginButton;
	private Button editButton;
	private Button photoStatusButton;

	/**
	 * status comes from the intent. resultMessage is written by a worker thread and read by the
	 * handler after that thread sends its message.
	 */
	private String status;
	private String resultMessage;
	private Handler handler;
	private ProgressDialog pdialog;

	private static final String TABLE_LOG = "statuslog";
	private static final String DB = "mystatuses";
	private static final String KEY_STATUS = "status";

	/**
	 * @param postId R.id.poststatus or R.id.postwall, the button that posts
	 * @param success the text shown after a post
	 * @param column the network's column in the history ("tw", "ok", "mm")
	 */
	protected NetworkActivity(int icon, int name, int postId, int success, String column) {
		this.icon = icon;
		this.name = name;
		this.postId = postId;
		this.success = success;
		this.column = column;
	}

	/** Gets the network's object bound to this screen, with this screen as its listener. */
	protected abstract void connect();

	protected abstract boolean isAuthorized();

	protected abstract void logOut();

	protected abstract void showLoginDialog();

	/** Posts the status; null on success, else the text to show. */
	protected abstract String post(String status);

	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);

		// configureViewForState calls status.length(), so this screen needs the "status" extra.
		status = getIntent().getStringExtra(KEY_STATUS);

		// connect runs before the isAuthorized call at the end of onCreate, so the subclass's
		// network object exists when the state is first read.
		connect();

		ImageView imgNet = findViewById(R.id.imageVK);
		TextView nameNet = findViewById(R.id.nameVK);
		imgNet.setImageResource(icon);
		nameNet.setText(getString(name));
		TextView statusView = findViewById(R.id.vkstatus);
		statusView.setText(status);

		editButton = findViewById(R.id.edit);
		editButton.setOnClickListener(this);
		postButton = findViewById(postId);
		postButton.setOnClickListener(this);
		// The other post button is whichever of postwall and poststatus is not postId;
		// configureViewForState hides it in every state.
		otherPostButton = findViewById(postId == R.id.postwall ? R.id.poststatus : R.id.postwall);
		photoStatusButton = findViewById(R.id.photostatus);
		photoStatusButton.setOnClickListener(this);
		loginButton = findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		findViewById(R.id.backlist).setOnClickListener(this);

		// The handler is created on the main thread, so its messages are handled there and may
		// touch views.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Any exception from dismissing, for instance when pdialog is null, is ignored so
				// that the result below is still handled.
				try {
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {
				}
				// History is kept for htime seconds (default one week); 0 or less turns it off.
				int htime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(NetworkActivity.this)
						.getString("htime", "604800"));
				// A null resultMessage means success: for the post button the success toast shows
				// and the post is logged, and for login the buttons are redrawn. A non-null
				// message is shown as a toast whatever button sent it.
				if (resultMessage == null) {
					if (msg.what == postId) {
						Toast.makeText(NetworkActivity.this, success, Toast.LENGTH_SHORT).show();
						// With the default "604800" the row is added and rows older than seven
						// days are dropped; "0" skips the history entirely.
						if (htime > 0) {
							addMyStatus(DB, TABLE_LOG, column, status, htime);
						}
					} else if (msg.what == R.id.login) {
						configureViewForState(isAuthorized());
					}
				} else Toast.makeText(NetworkActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
			}
		};

		configureViewForState(isAuthorized());
	}

	/** Edit and photo status need a status under 251 characters. */
	private void configureViewForState(boolean authorized) {
		// VISIBLE when logged in and GONE when not, so a logged-out user sees the login and back
		// buttons but neither post button.
		int showOrNotShow = authorized ? View.VISIBLE : View.GONE;
		loginButton.setText(authorized ? R.string.logout : R.string.login);
		otherPostButton.setVisibility(View.GONE);
		postButton.setVisibility(showOrNotShow);
		postButton.setClickable(authorized);
		// A 250-character status keeps edit and photo status. At 251 or more both are hidden even
		// when logged in.
		if (status.length() < 251) {
			editButton.setVisibility(showOrNotShow);
			photoStatusButton.setVisibility(showOrNotShow);
			photoStatusButton.setClickable(authorized);
		} else {
			editButton.setVisibility(View.GONE);
			photoStatusButton.setVisibility(View.GONE);
			photoStatusButton.setClickable(false);
		}
	}

	public void onClick(final View v) {
		// The login button toggles. When logged in it logs out on a new thread. When logged out it
		// opens the subclass's dialog, whose success comes back through onLoginComplete.
		if (v.getId() == R.id.login) {
			if (isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				// Cleared so that an earlier error text does not show after logging out.
				resultMessage = null;
				new Thread() {
					public void run() {
						// An exception is only logged; the handler still gets R.id.login, so the
						// progress dialog closes and the buttons are redrawn.
						try { logOut(); }
						catch (Exception e) { Log.e("tag", "" + e.getMessage()); }
						handler.sendEmptyMessage(R.id.login);
					}
				}.start();
			} else showLoginDialog();
		} else if (v.getId() == postId) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			new Thread() {
				public void run() {
					// post returns null on success. If it throws, the exception is only logged and
					// the handler is still sent postId.
					try { resultMessage = post(status); }
					catch (Exception e) { Log.e("tag", "" + e.getMessage()); }
					handler.sendEmptyMessage(postId);
				}
			}.start();
		} else if (v.getId() == R.id.edit) {
			send(MyStatusActivity.class, R.string.send_edit);
		} else if (v.getId() == R.id.photostatus) {
			send(PhotoStatus.class, R.string.send_phst);
		} else if (v.getId() == R.id.backlist) {
			finish();
		}
	}

	/** Hands the status to the screen claz and closes this one. */
	private void send(Class<?> claz, int message) {
		// The status goes under the same "status" key this screen reads. This screen then
		// finishes, so Back does not return to it.
		Intent intent = new Intent(this, claz);
		intent.putExtra(KEY_STATUS, status);
		startActivity(intent);
		Toast toast = Toast.makeText(this, getString(message), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		finish();
	}

	/**
	 * Listener callbacks for the network objects. Of these, only onLoginComplete acts, redrawing
	 * the buttons for the new state.
	 */
	public void onPostComplete(String result) {
	}

	public void onPostError(String result) {
	}

	public void onLoginComplete(String result) {
		configureViewForState(isAuthorized());
	}

	public void onLoginError(String result) {
	}

	public void didEndGettingUserInfo(String result) {
	}

	/**
	 * Adds a row for the posted status with the network's column set to 1 and data in epoch
	 * seconds, then drops rows older than htime seconds.
	 */
	public void addMyStatus(String db, String table, String net, String status, int htime) {
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), db);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		// The new row's data is currentTime, so it is never older than currentTime - htime and
		// survives the delete below as long as htime is positive, which the handler checks.
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		ContentValues values = new ContentValues();
		values.put("statustext", status);
		values.put(net, "1");
		values.put("data", currentTime);
		database.insert(table, null, values);
		database.delete(table, "data < ?", new String[] { String.valueOf(currentTime - htime) });
		// Closing the helper also closes the database it opened.
		dbOpenHelper.close();
	}
}
