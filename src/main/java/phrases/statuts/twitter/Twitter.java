/*
 * Runs Twitter sign-in and posting through twitter4j for one process-wide instance.
 * showLoginDialog fetches a request token and opens a TwDialog. When the dialog reports the
 * callback URL, onComplete exchanges the verifier for an access token, saves it through TwSession
 * and notifies the TwitterListener. isAuthorized loads the saved token into fields, and postToWall
 * and postWithPhoto build their client from those fields, so isAuthorized must run before posting.
 * A listener must be set before login, since both login outcomes are reported to it.
 */
package phrases.statuts.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Twitter implements TwDialog.TwDialogListener{
	
	/**
	 * Counts post attempts across both post methods on this instance.
	 */
	private int postCount;
	private static volatile Twitter instance = null;
	
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String CALLBACK_URL = "http://twitter-callback.com";
	private Context _context;
	   private twitter4j.Twitter mTwitter;
	private RequestToken mRequestToken;
	
	String[] params;

	ProgressDialog pDialog;
	private String _accessToken;
	private String _accessTokenSecret;
	private long _accessTime;

	private TwitterListener _listener;
	
	private TwSession _twSess;
	
	private SharedPreferences _prefs;
	
	private final String PREFS_NAME = "Tw:Captcha";

	private Twitter(Context context) {
		_context = context;
		_twSess = new TwSession(_context);
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_prefs.edit();

		CookieSyncManager.createInstance(context); 
	}

	private void fillTokenData( String[] params ) {

		if( params != null ) {
			_accessToken = params[0];
			_accessTokenSecret = params[1];
		}
	}

	/**
	 * Instance
	 */
	public static Twitter getInstance( Context context) {
		// Creation is double-checked on the volatile field; the context of the first caller is
		// kept for the instance's whole life.
		if (instance == null) {
			synchronized(Twitter.class) {
				if(instance == null) instance = new Twitter(context);
			}
		}	
		return instance;
	}
	
	/**
	 * Instance Out
	 */
	public static Twitter getInstanceOut( Context context) {
		// Each call replaces the shared instance with a new one, discarding its request token,
		// token fields and post count.
		synchronized(Twitter.class) {
			instance = new Twitter(context);
		}
		return instance;
	}
	
	public void setListener(TwitterListener listener) {
		_listener = listener;
	}
	
	public void showLoginDialog() {
		 // Each call creates a fresh client and request token; onComplete later uses this same
		 // mTwitter to exchange the verifier.
		 mTwitter = new TwitterFactory().getInstance();
		 mRequestToken = null;
		 mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	        try {
				// Network call. On failure no dialog is shown and the listener gets an error.
				mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
				_listener.onLoginError("errorAuth");
				return;
			}
		TwDialog.TwDialogListener listener = Twitter.this;
		TwDialog dialog = new TwDialog(_context, mRequestToken.getAuthenticationURL(), listener);
		dialog.show();
		
	}
	

	public boolean isAuthorized() {

		// Check for access token existence
		boolean isAuthorized = false;
		String[] params = _twSess.getAccessToken();

		if( params != null ) {
			fillTokenData(params);
			// params[2] is the save time as a decimal string, or 0 when nothing was saved.
			_accessTime = Long.parseLong( params[2] );

			boolean tokenEmpty = _accessToken.equals("");
			boolean secrecyEmpty = _accessTokenSecret.equals("");
			boolean timeEmpty = _accessTime == 0;

			// The result is authorized unless the token, the secret and the time are all blank;
			// after resetAccessToken all three are blank, so this returns false.
			if (!(timeEmpty & tokenEmpty & secrecyEmpty)) {
				isAuthorized = true;
			}
			else {
				isAuthorized = false;
			}
		}

		return isAuthorized;
	}
	

	public void logOut() {
		// WebView cookies are removed together with the stored token.
		CookieManager.getInstance().removeAllCookie();
		resetAccessToken();
	}
	

	public void saveAccessToken(String accessToken, String accessTokenSecret) {
		_twSess.saveAccessToken( accessToken, accessTokenSecret );
	}
	

	public void resetAccessToken() {
		_twSess.resetAccessToken();
	}
	

	public String postToWall(String message) {
		String error = null;

		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		cb.setOAuthAccessToken(_accessToken);
		cb.setOAuthAccessTokenSecret(_accessTokenSecret);
		Configuration conf = cb.build();
		twitter4j.Twitter twitt = new TwitterFactory(conf).getInstance();

		// The count rises even when no post is sent. Example: calls 1 to 9 post; the tenth and
		// later calls skip the update and return null, the same result as a success.
		postCount++;
		try {
			if (postCount < 10) {
				twitt.updateStatus(message);
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			// Callers detect failure by a non-null return; both post methods use the same text.
			error = "error post to wall";
		}
		
		return error;
	}
	
	public String postWithPhoto(String message, String pathFile) {
		String error = null;
		File f = new File(pathFile);

		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		cb.setOAuthAccessToken(_accessToken);
		cb.setOAuthAccessTokenSecret(_accessTokenSecret);
		Configuration conf = cb.build();
		twitter4j.Twitter twitt = new TwitterFactory(conf).getInstance();
		postCount++;
		try {
			if (postCount < 10) {
				 StatusUpdate status = new StatusUpdate(message).possiblySensitive(false);               
				 // The file at pathFile is attached to the status as media.
				 status.media(f);
				 twitt.updateStatus(status);
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			error = "error post to wall";
		}
		
		return error;
	}


	@Override
	public void onComplete(String url) {
		// The verifier comes from the callback query. A failed exchange reaches the listener as an
		// error.
		String oauth_verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		AccessToken at = null;
	    try {
			at = mTwitter.getOAuthAccessToken(oauth_verifier);
			final String theToken = at.getToken();
			 final String theTokenSecret = at.getTokenSecret();
			 // The saved token is not copied into _accessToken here; isAuthorized loads it later.
			 saveAccessToken(theToken, theTokenSecret);
		} catch (TwitterException e) {
			e.printStackTrace();
			_listener.onLoginError("errorAuth");
			return;
		}
		_listener.onLoginComplete(url);
	}

	@Override
	public void onError(String error) {
		// Dialog errors, including errorAuth and page-load descriptions, pass straight to the
		// listener.
		_listener.onLoginError(error);;
	}
	

	/**
	 * Only onLoginComplete and onLoginError are called from this class.
	 */
	public interface TwitterListener {

		void onLoginComplete(String url);

		void onLoginError(String error);


		void onPostComplete(String message);
		void onPostError(String error);

		void didEndGettingUserInfo(String message);
	}
}
