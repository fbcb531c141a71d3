/*
 * After login in VkDialog, onComplete saves the token, session secret key, lifetime and save time
 * and tells the listener. isAuthorized reloads the token and secret into fields as well as
 * checking the lifetime. postToStatus calls it first because sig signs with the secret and the
 * request carries the token. logOut clears cookies and the stored session.
 */
package phrases.statuts.odnoklassniki;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import phrases.statuts.vkontakte.VkDialog;

/**
 * Odnoklassniki: login through the OAuth page in VkDialog (implicit flow, the token comes in the
 * redirect's fragment), the session in the private preferences "Ok:Settings", and the status set
 * with the REST method users.setStatus.
 */
public class Odnoklass implements VkDialog.VkDialogListener {

	private static volatile Odnoklass instance;

	public static final String APP_ID = "YOUR_OK_APP_ID";
	public static final String APP_KEY = "YOUR_OK_APP_PUBLIC_KEY";
	public static final String CALLBACK_URL = "https://connect.ok.ru/blank.html";
	private static final String OAUTH_AUTHORIZE_URL = "https://connect.ok.ru/oauth/authorize?client_id=" + APP_ID
			+ "&scope=VALUABLE_ACCESS;SET_STATUS&response_type=token&layout=m&redirect_uri=" + CALLBACK_URL;
	private static final String OK_API_URL = "https://api.ok.ru/fb.do";
	private final String PREFS_NAME = "Ok:Settings";

	private Context _context;
	private OKListener _listener;
	private SharedPreferences _prefs;
	private String _accessToken;
	private String _secretKey;

	private Odnoklass(Context context) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		CookieSyncManager.createInstance(context);
	}

	/**
	 * Always replaces the singleton with one bound to this context.
	 */
	public static Odnoklass getInstanceOut(Context context) {
		synchronized (Odnoklass.class) {
			instance = new Odnoklass(context);
		}
		return instance;
	}

	public void setListener(OKListener listener) {
		_listener = listener;
	}

	public void showLoginDialog() {
		new VkDialog(_context, OAUTH_AUTHORIZE_URL, CALLBACK_URL, this).show();
	}

	/**
	 * A stored token counts until expires_in seconds have passed since it was saved ("0" never
	 * expires).
	 */
	public boolean isAuthorized() {
		_accessToken = _prefs.getString("OkAccessToken", "");
		_secretKey = _prefs.getString("OkSecretKey", "");
		// Throws NumberFormatException if a non-numeric expires_in was stored.
		long expiresIn = Long.parseLong(_prefs.getString("OkExpiresIn", "0"));
		// Age in whole seconds since the save: saved 1800 s ago with expires_in 3600 gives 1800 <
		// 3600, so still authorized.
		long age = (System.currentTimeMillis() - _prefs.getLong("OkAccessTime", 0)) / 1000;
		return !_accessToken.equals("") && (expiresIn == 0 || age < expiresIn);
	}

	public void logOut() {
		// Clears every WebView cookie, so the next login page starts without the old sign-in.
		CookieManager.getInstance().removeAllCookie();
		_prefs.edit().putString("OkAccessToken", "").putString("OkSecretKey", "")
				.putString("OkExpiresIn", "0").putLong("OkAccessTime", 0).commit();
	}

	/**
	 * Sets the user's status. Returns null on success, else the text to show.
	 */
	public String postToStatus(String source) {
		// Run for its side effect of loading _accessToken and _secretKey; its result is ignored,
		// so an expired token is still sent.
		isAuthorized();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("application_key", APP_KEY));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("method", "users.setStatus"));
		params.add(new BasicNameValuePair("status", source));
		// Signed over the four parameters above; access_token is added after sig, so it is sent
		// but not signed.
		params.add(new BasicNameValuePair("sig", sig(params)));
		params.add(new BasicNameValuePair("access_token", _accessToken));
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost post = new HttpPost(OK_API_URL);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// A successful call answers the JSON value true; a failed one an object with error_msg.
			if (body.trim().startsWith("{")) {
				// Only replies starting with "{" are parsed; any other reply falls through to
				// null, and so does an object without error_code.
				JSONObject json = new JSONObject(body);
				if (json.has("error_code")) {
					// When error_msg is absent the text is "Error:" plus error_code.
					return json.optString("error_msg", "Error:" + json.getInt("error_code"));
				}
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when the request, the reply or its JSON failed.
		return "No connect to Odnoklassniki";
	}

	/**
	 * md5 of the parameters sorted as "name=value", joined without separators, followed by the
	 * session secret key.
	 */
	private String sig(List<NameValuePair> params) {
		List<String> pairs = new ArrayList<String>();
		for (NameValuePair p : params) {
			pairs.add(p.getName() + "=" + p.getValue());
		}
		// Sorting whole strings orders them by name: application_key, format, method, status, so
		// the signed text is "application_key=<key>format=jsonmethod=users.setStatusstatus=<text>"
		// followed by the secret.
		Collections.sort(pairs);
		StringBuilder sb = new StringBuilder();
		for (String s : pairs) {
			sb.append(s);
		}
		sb.append(_secretKey);
		return md5(sb.toString());
	}

	private static String md5(String s) {
		try {
			// getBytes can throw UnsupportedEncodingException, an IOException; both failures are
			// rethrown unchecked.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives two lowercase hex digits; a negative byte is formatted unsigned,
				// so -1 becomes "ff", and the 16 digest bytes give 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The redirect's fragment holds access_token, session_secret_key and expires_in.
	 */
	@Override
	public void onComplete(String url) {
		// Swapping the first "#" for "?" turns the fragment into a query that getQueryParameter
		// can read: "blank.html#access_token=abc&expires_in=1800" becomes
		// "blank.html?access_token=abc&expires_in=1800".
		Uri data = Uri.parse(url.replaceFirst("#", "?"));
		// A parameter missing from the URL gives null, and putString with null removes the key, so
		// it reads back as its default.
		_prefs.edit().putString("OkAccessToken", data.getQueryParameter("access_token"))
				.putString("OkSecretKey", data.getQueryParameter("session_secret_key"))
				.putString("OkExpiresIn", data.getQueryParameter("expires_in"))
				.putLong("OkAccessTime", System.currentTimeMillis()).commit();
		// setListener must have been called before the login finishes, or this throws
		// NullPointerException.
		_listener.onLoginComplete(url);
	}

	@Override
	public void onError(String error) {
		_listener.onLoginError(error);
	}

	/**
	 * Odnoklass calls only onLoginComplete, with the redirect URL, and onLoginError, with the
	 * dialog's error text.
	 */
	public interface OKListener {
		public void onPostComplete(String result);

		public void onPostError(String error);

		public void onLoginComplete(String values);

		public void onLoginError(String error);

		public void didEndGettingUserInfo(String info);
	}
}
