/*
 * Binds the NetworkActivity screen to Moi Mir: connect builds a fresh MoiMir tied to this activity
 * and registers the activity as its listener, and the other hooks forward to it.
 */
package phrases.statuts.moimir;

import phrases.statuts.NetworkActivity;
import phrases.statuts.R;

/**
 * Shows one status and lets the user log in or out of Moi Mir and post it to their stream with
 * the wall button.
 */
public class MMActivity extends NetworkActivity implements MoiMir.MMListener {
	private MoiMir mm = null;

	public MMActivity() {
		super(R.drawable.net_mm, R.string.mm, R.id.postwall, R.string.successwall, "mm");
	}

	protected void connect() {
		// connect must run before the other hooks, since mm starts null.
		mm = MoiMir.getInstanceOut(this);
		mm.setListener(this);
	}

	protected boolean isAuthorized() {
		return mm.isAuthorized();
	}

	protected void logOut() {
		mm.logOut();
	}

	protected void showLoginDialog() {
		mm.showLoginDialog();
	}

	protected String post(String status) {
		return mm.postToStatus(status);
	}
}
