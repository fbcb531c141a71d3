/*
 * Binds the NetworkActivity screen to Odnoklassniki: connect builds a fresh Odnoklass tied to this
 * activity and registers the activity as its listener. The other hooks forward to it, with post
 * setting the status.
 */
package phrases.statuts.odnoklassniki;

import phrases.statuts.NetworkActivity;
import phrases.statuts.R;

/**
 * Shows one status and lets the user log in or out of Odnoklassniki and set it as their status
 * with the status button.
 */
public class OKActivity extends NetworkActivity implements Odnoklass.OKListener {
	private Odnoklass ok = null;

	public OKActivity() {
		super(R.drawable.net_ok, R.string.ok, R.id.poststatus, R.string.successstatus, "ok");
	}

	protected void connect() {
		// connect must run before the other hooks, since ok starts null.
		ok = Odnoklass.getInstanceOut(this);
		ok.setListener(this);
	}

	protected boolean isAuthorized() {
		return ok.isAuthorized();
	}

	protected void logOut() {
		ok.logOut();
	}

	protected void showLoginDialog() {
		ok.showLoginDialog();
	}

	protected String post(String status) {
		return ok.postToStatus(status);
	}
}
