/*
 * Binds the NetworkActivity screen to Twitter: connect builds a fresh Twitter object tied to this
 * activity and registers the activity as its listener, and post forwards to postToWall.
 */
package phrases.statuts.twitter;

import android.os.Bundle;
import android.os.StrictMode;

import phrases.statuts.NetworkActivity;
import phrases.statuts.R;

/**
 * Shows one status and lets the user log in or out of Twitter and tweet it with the wall button.
 * Login fetches its tokens on the UI thread, which the thread policy allows as in AuthActivity.
 */
public class TwitterActivity extends NetworkActivity implements Twitter.TwitterListener {
	private Twitter tw = null;

	public TwitterActivity() {
		super(R.drawable.net_tw, R.string.tw, R.id.postwall, R.string.successwall, "tw");
	}

	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the lifted policy already holds for whatever the base
		// class starts there; it lets network calls run on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);
	}

	protected void connect() {
		tw = Twitter.getInstanceOut(this);
		tw.setListener(this);
	}

	protected boolean isAuthorized() {
		return tw.isAuthorized();
	}

	protected void logOut() {
		tw.logOut();
	}

	protected void showLoginDialog() {
		tw.showLoginDialog();
	}

	protected String post(String status) {
		return tw.postToWall(status);
	}
}
