package phrases.statuts.moimir;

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

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;
import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.newpopupmenu.GoogleAdListener;

/**
 * Shows one status and lets the user log in or out of Moi Mir and post it to their stream.
 * Network calls run on worker threads and report back through the handler with the id of the
 * pressed button.
 */
public class MMActivity extends Activity implements View.OnClickListener, MoiMir.MMListener {
	private Button postStatusButton;
	private Button postWallButton;
	private Button loginButton;
	private Button backButton;
	private Button editButton;
	private Button photoStatusButton;
	private MoiMir mm = null;

	String status;
	String st1;
	Handler handler;
	ProgressDialog pdialog;

	private static final String TABLE_LOG = "statuslog";
	private static final String DB = "mystatuses";
	static final String KEY_STATUS = "status";

	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);

		status = getIntent().getStringExtra(KEY_STATUS);

		mm = MoiMir.getInstanceOut(this);
		mm.setListener(this);

		ImageView imgNet = (ImageView) findViewById(R.id.imageVK);
		TextView nameNet = (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.net_mm);
		nameNet.setText(getString(R.string.mm));
		TextView mTextView = (TextView) findViewById(R.id.vkstatus);
		mTextView.setText(status);

		editButton = (Button) findViewById(R.id.edit);
		editButton.setOnClickListener(this);
		postStatusButton = (Button) findViewById(R.id.poststatus);
		photoStatusButton = (Button) findViewById(R.id.photostatus);
		photoStatusButton.setOnClickListener(this);
		postWallButton = (Button) findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.backlist);
		backButton.setOnClickListener(this);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {
				}
				// History is kept for htime seconds (default one week); 0 or less turns it off.
				int htime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MMActivity.this)
						.getString("htime", "604800"));
				if (st1 == null) {
					if (msg.what == R.id.postwall) {
						Toast.makeText(MMActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
						if (htime > 0) {
							addMyStatus(DB, TABLE_LOG, "mm", status, htime);
						}
					} else if (msg.what == R.id.login) {
						configureViewForState(mm.isAuthorized());
					}
				} else Toast.makeText(MMActivity.this, st1, Toast.LENGTH_SHORT).show();
			}
		};

		configureViewForState(mm.isAuthorized());
	}

	/**
	 * Only the wall button posts here; the status button stays hidden. Edit and photo status need
	 * a status under 251 characters.
	 */
	private void configureViewForState(boolean authorized) {
		int showOrNotShow = authorized ? View.VISIBLE : View.GONE;
		loginButton.setText(authorized ? R.string.logout : R.string.login);
		postStatusButton.setVisibility(View.GONE);
		postWallButton.setVisibility(showOrNotShow);
		postWallButton.setClickable(authorized);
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
		if (v.getId() == R.id.login) {
			if (mm.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				st1 = null;
				new Thread() {
					public void run() {
						try { mm.logOut(); }
						catch (Exception e) { Log.e("tag", "" + e.getMessage()); }
						handler.sendEmptyMessage(R.id.login);
					}
				}.start();
			} else mm.showLoginDialog();
		} else if (v.getId() == R.id.postwall) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			new Thread() {
				public void run() {
					try { st1 = mm.postToStatus(status); }
					catch (Exception e) { Log.e("tag", "" + e.getMessage()); }
					handler.sendEmptyMessage(R.id.postwall);
				}
			}.start();
		} else if (v.getId() == R.id.edit) {
			Intent intent = new Intent(this, MyStatusActivity.class);
			intent.putExtra(KEY_STATUS, status);
			startActivity(intent);
			Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		} else if (v.getId() == R.id.photostatus) {
			Intent intent = new Intent(this, PhotoStatus.class);
			intent.putExtra(KEY_STATUS, status);
			startActivity(intent);
			Toast toast = Toast.makeText(this, getString(R.string.send_phst), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		} else if (v.getId() == R.id.backlist) {
			finish();
		}
	}

	public void onPostComplete(String result) {
	}

	public void onPostError(String result) {
	}

	public void onLoginComplete(String result) {
		configureViewForState(mm.isAuthorized());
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
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		ContentValues values = new ContentValues();
		values.put("statustext", status);
		values.put(net, "1");
		values.put("data", currentTime);
		database.insert(table, null, values);
		database.delete(table, "data < ?", new String[] { String.valueOf(currentTime - htime) });
		dbOpenHelper.close();
	}
}
