/*
 * Screen for sharing one status text, passed in the intent, on Facebook. Login and logout use the
 * SDK's LoginManager, whose result returns through onActivityResult and the shared
 * CallbackManager. updateView then sets the login button and the visible actions. Posting to the
 * wall runs Facebook.postToWall on a worker thread, and a main-thread Handler shows the result. On
 * success it logs the status in a local SQLite table, which also drops entries older than a set
 * number of seconds. The edit and photo buttons pass the text to other screens and close this one.
 */
package phrases.statuts.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;
import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.newpopupmenu.GoogleAdListener;

public class FacebookActivity extends Activity implements   View.OnClickListener,Facebook.FacebookListener {
	String status;
	private int numRec=0;
	ProgressDialog pdialog;
	Handler handler;
	private final static String DB = "mystatuses";
	private final static String TABLE_LOG = "statuslog";
	static final String KEY_STATUS = "status";

	private  final static List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Static and shared: onFblogin registers its login callback on it, and onActivityResult
	 * forwards results to it.
	 */
	public static  CallbackManager callbackmanager;

	private Button postStatusButton;
	private Button photoStatusButton;
	private Button loginButton;
	private Button postWallButton;
	private Button backButton;
	private Button editButton;
	private Facebook fb = null;
	/**
	 * Written by the posting thread and read by the handler; null means success, because the
	 * Facebook posting methods return null when a post works.
	 */
	String resultMessage;
	protected static final String TAG_CANCEL = null;
	protected static final String TAG_ERROR = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

		// Объект AdView
		AdView adView = findViewById(R.id.adView);
		// Создание запроса
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);

		// Must not be null, because configureViewForState reads its length.
		status = getIntent().getStringExtra(KEY_STATUS);
		// Replaces the shared Facebook instance with one bound to this activity and makes this
		// activity its listener.
		fb = Facebook.getInstanceOut(this);
		fb.setListener(this);
		ImageView imgNet = findViewById(R.id.imageVK);
			TextView nameNet = findViewById(R.id.nameVK);
			imgNet.setImageResource(R.drawable.fb);
			nameNet.setText(getString(R.string.fb));


		TextView statusView = findViewById(R.id.vkstatus);
		statusView.setText(status);

		editButton = findViewById(R.id.edit);
		editButton.setOnClickListener(this);

		postStatusButton = findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);

		photoStatusButton = findViewById(R.id.photostatus);
		photoStatusButton.setOnClickListener(this);

		postWallButton = findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);

		// No click listener is set here; updateView sets one that matches the login state.
		loginButton = findViewById(R.id.login);

		backButton = findViewById(R.id.backlist);
		backButton.setOnClickListener(this);

		// Must run before updateView, which asks the SDK for the current token, and before the
		// CallbackManager is created.
		FacebookSdk.sdkInitialize(this);
		callbackmanager = CallbackManager.Factory.create();
		updateView();

	}
	/**
	 * Uses the SDK token, not the FbSession token, to give the button either a logout or a login
	 * action, then updates the other buttons to match.
	 */
	private void updateView(){
		//Facebook
		Facebook fb = Facebook.getInstanceOut(this);
		if(fb.isLoggedInFB()){
			loginButton.setText(R.string.logout);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLogout();
				}
			});

		}
		else{
			loginButton.setText(R.string.login);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFblogin();
				}
			});

		}
		configureViewForState(fb.isLoggedInFB());

	}

	/**
	 * Post-status is always hidden, and post-wall shows only when active. Edit and photo show only
	 * when active and the status has at most 250 characters. Example: a 300-character status hides
	 * edit and photo even after login.
	 */
	private void configureViewForState(boolean isActive){
		int visibility;
		int loginText;
		if (isActive){
			visibility = View.VISIBLE;
			loginText = R.string.logout;
		} else {
			visibility = View.GONE;
			loginText = R.string.login;
		}
		loginButton.setText(loginText);
		postWallButton.setVisibility(visibility);
		postWallButton.setClickable(isActive);
		postStatusButton.setVisibility(View.GONE);
		postStatusButton.setClickable(false);

		if (status.length() < 251) {
			editButton.setVisibility(visibility);
			photoStatusButton.setText(getString(R.string.imgstatus));
			photoStatusButton.setVisibility(visibility);
			photoStatusButton.setClickable(isActive);
		} else {
			editButton.setVisibility(View.GONE);
			photoStatusButton.setVisibility(View.GONE);
			photoStatusButton.setClickable(false);
		}
	}
	
	@Override
	public void onClick(final View v) {
		// A new handler on each click keeps v, so handleMessage can tell which button started the
		// work.
		handler = new Handler() {
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				try {
					// Any failure while dismissing, including a null dialog, is ignored.
					pdialog.dismiss();
					pdialog = null;
				} catch(Exception e) {};
		    	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(FacebookActivity.this);
		    	// Log retention in seconds, stored as a string preference with a default of
		    	// 604800; a non-numeric value throws NumberFormatException.
		    	int htime = Integer.parseInt(sPref.getString("htime", "604800"));
		    	if (resultMessage == null) {
					if (v.getId() == R.id.postwall) {
						Toast.makeText(FacebookActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
						// A value of zero or less turns off logging.
						if (htime > 0) {
							addMyStatus(DB, TABLE_LOG, "fb", status, htime);
						}

					}else if (v.getId() == R.id.login){
						configureViewForState(fb.isAuthorized());
					}
				}else {
					Toast.makeText(FacebookActivity.this,	resultMessage, Toast.LENGTH_SHORT).show();
					}
				};
		};		
				// The post runs on a worker thread, and the result is handled on the main thread
				// through handler, which is created above, before the thread starts.
				if (v.getId() == R.id.postwall) {
					// Shown before the thread starts, so handleMessage has a dialog to dismiss.
					pdialog = ProgressDialog.show(this, "", getString(R.string.making));
					Thread th = new Thread() {
						public void run() {
							try {
								// Blocking network call. Any exception, including the one thrown
								// when there is no SDK token, becomes the text "error".
								resultMessage = fb.postToWall(status);
							} catch (Exception e) {
								Log.e("tag", "" + e.getMessage());
								resultMessage = "error";

							}											
							// Sent only after resultMessage is set, so the handler reads the final
							// value.
							handler.sendEmptyMessage(0);
						}
					};
					th.start();
				} else if (v.getId() == R.id.edit) {
					// Passes the status under the same key this activity reads, then closes this
					// screen.
					Intent intent = new Intent(this, MyStatusActivity.class);
					intent.putExtra(KEY_STATUS, status);
					startActivity(intent);
					
					Toast toast = Toast.makeText(FacebookActivity.this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					finish();

				} else if (v.getId() == R.id.photostatus) {

					// Passes the status to the photo screen under the same key, then closes this
					// one.
					Intent intent = new Intent(this, PhotoStatus.class);
					intent.putExtra(KEY_STATUS, status);
					startActivity(intent);
					
					Toast toast = Toast.makeText(FacebookActivity.this, getString(R.string.send_phst), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					finish();
				} else if (v.getId() == R.id.backlist) {
					finish();
				}
		
	}
	@Override
	public void onPostComplete(String message) {		
	}
	@Override
	public void onPostError(String message) {
	}
	/**
	 * Reached after an FbDialog login has stored a token. The view follows the age of the
	 * FbSession token, not the SDK login state.
	 */
	@Override
	public void onLoginComplete(String message) {
		configureViewForState(fb.isAuthorized());	
	}
	@Override
	public void onLoginError(String message) {
	}
	@Override
	public void didEndGettingUserInfo(String userInfo) {
	}

	/**
	 * Inserts a row with the text, a "1" in the column named by netName and the current time in
	 * epoch seconds. Then deletes every row older than htime seconds. Example: at time 1,000,000
	 * with htime 604800, rows whose data is below 395200 are removed. The database is opened and
	 * closed on every call.
	 */
	public void addMyStatus(String dbName, String tableName, String netName, String myStatus, int htime) {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), dbName);
			SQLiteDatabase database = dbOpenHelper.openDataBase();
			ContentValues cv = new ContentValues();
			int currentTime = (int) (System.currentTimeMillis()/1000);
			String whereClaus;

			cv.put("statustext",myStatus);
			cv.put(netName, "1");
			cv.put("data", currentTime);

			database.insert(tableName, null, cv);
			int expireTime = currentTime - htime;
			whereClaus = "data < " + expireTime;
			database.delete(tableName, whereClaus, null);
			dbOpenHelper.close();
		}

	/**
	 * Starts SDK login asking for publish_actions. The callback is registered on the shared
	 * callbackmanager and runs once onActivityResult forwards the result.
	 */
	private void onFblogin(){
		LoginManager.getInstance().logInWithPublishPermissions(this, PERMISSIONS);
		LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				System.out.println("Success");
				// On success, a request for the user's own profile runs asynchronously, and the
				// view refreshes only when that request succeeds.
				GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback() {

					@Override
					public void onCompleted(JSONObject json,GraphResponse response) {
						if(response.getError()!=null){
							System.out.println("ERROR");
						}else{
							System.out.println("Success");
							try {
								String jsonresult = String.valueOf(json);
								System.out.println("JSON Result"+jsonresult);

								// Throws JSONException when there is no id, which skips
								// updateView.
								json.getString("id");

								updateView();


							} catch (JSONException e) {
								e.printStackTrace();
							}}}}).executeAsync();}
			@Override
			public void onCancel() {
				Log.d(TAG_CANCEL, "On cancel");
			}
			@Override
			public void onError(FacebookException error) {
				Log.d(TAG_ERROR, error.toString());
			}});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the LoginManager callback never runs.
		callbackmanager.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * SDK logout clears the current token, so updateView then shows the login action.
	 */
	private void onClickLogout() {
		LoginManager.getInstance().logOut();
		updateView();

	}
	/**
	 * True when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
			}
		return true;

	}
	
}
