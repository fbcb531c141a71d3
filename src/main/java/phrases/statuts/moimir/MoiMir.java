/*
 * showLoginDialog opens the OAuth page; when the redirect carries a token, onComplete saves the
 * token, user id, lifetime and save time and tells the listener. isAuthorized reloads those values
 * into fields as well as checking the lifetime. postToStatus calls it first so that sig and the
 * request use the stored token and user id. logOut clears cookies and the stored session.
 */
package phrases.statuts.moimir;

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
 * Moi Mir: login through the OAuth page in VkDialog (implicit flow, the token and the user id come
 * in the redirect's fragment), the session in the private preferences "Mm:Settings", and the
 * text posted to the user's stream with the REST method stream.post.
 */
public class MoiMir implements VkDialog.VkDialogListener {

	private static volatile MoiMir instance;

	public static final String APP_ID = "YOUR_MM_APP_ID";
	public static final String PRIVATE_KEY = "YOUR_MM_PRIVATE_KEY";
	public static final String CALLBACK_URL = "http://connect.mail.ru/oauth/success.html";
	private static final String OAUTH_AUTHORIZE_URL = "https://connect.mail.ru/oauth/authorize?client_id=" + APP_ID
			+ "&response_type=token&scope=stream&display=mobile&redirect_uri=" + CALLBACK_URL;
	private static final String MM_API_URL = "https://www.appsmail.ru/platform/api";
	private final String PREFS_NAME = "Mm:Settings";

	private Context _context;
	private MMListener _listener;
	private SharedPreferences _prefs;
	private String _accessToken;
	private String _userId;

	private MoiMir(Context context) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		CookieSyncManager.createInstance(context);
	}

	/**
	 * Always replaces the singleton with one bound to this context.
	 */
	public static MoiMir getInstanceOut(Context context) {
		synchronized (MoiMir.class) {
			instance = new MoiMir(context);
		}
		return instance;
	}

	public void setListener(MMListener listener) {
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
		_accessToken = _prefs.getString("MmAccessToken", "");
		_userId = _prefs.getString("MmUserId", "");
		// Throws NumberFormatException if a non-numeric expires_in was stored.
		long expiresIn = Long.parseLong(_prefs.getString("MmExpiresIn", "0"));
		// Age in whole seconds since the save: saved 3600 s ago with expires_in 86400 gives 3600 <
		// 86400, so still authorized.
		long age = (System.currentTimeMillis() - _prefs.getLong("MmAccessTime", 0)) / 1000;
		return !_accessToken.equals("") && (expiresIn == 0 || age < expiresIn);
	}

	public void logOut() {
		// Clears every WebView cookie, so the next login page starts without the old sign-in.
		CookieManager.getInstance().removeAllCookie();
		// With the token blank, isAuthorized reports false whatever the lifetime.
		_prefs.edit().putString("MmAccessToken", "").putString("MmUserId", "")
				.putString("MmExpiresIn", "0").putLong("MmAccessTime", 0).commit();
	}

	/**
	 * Posts the text to the user's stream. Returns null on success, else the text to show.
	 */
	public String postToStatus(String source) {
		// Called for its side effect of loading _accessToken and _userId; its result is ignored,
		// so an expired token is still sent.
		isAuthorized();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", APP_ID));
		params.add(new BasicNameValuePair("method", "stream.post"));
		params.add(new BasicNameValuePair("session_key", _accessToken));
		params.add(new BasicNameValuePair("text", source));
		// The signature covers the four parameters above and is added last, so it does not sign
		// itself.
		params.add(new BasicNameValuePair("sig", sig(params)));
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost post = new HttpPost(MM_API_URL);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(post);
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			// Any reply without an error object counts as success; when error_msg is absent the
			// text is "Error:" plus error_code.
			if (json.has("error")) {
				JSONObject error = json.getJSONObject("error");
				return error.optString("error_msg", "Error:" + error.getInt("error_code"));
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "No connect to Moi Mir";
	}

	/**
	 * md5 of the user id, the parameters sorted as "name=value" and joined without separators, and
	 * the application's private key.
	 */
	private String sig(List<NameValuePair> params) {
		List<String> pairs = new ArrayList<String>();
		for (NameValuePair p : params) {
			pairs.add(p.getName() + "=" + p.getValue());
		}
		// Sorting whole "name=value" strings orders them by name here: app_id, method,
		// session_key, text.
		Collections.sort(pairs);
		StringBuilder sb = new StringBuilder(_userId);
		for (String s : pairs) {
			sb.append(s);
		}
		sb.append(PRIVATE_KEY);
		try {
			// getBytes can throw UnsupportedEncodingException, an IOException, hence the catch
			// below; both failures are rethrown unchecked.
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives two lowercase hex digits; a negative byte is formatted unsigned,
				// so -1 becomes "ff".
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
	 * The redirect's fragment holds access_token, expires_in and x_mailru_vid (the user id).
	 */
	@Override
	public void onComplete(String url) {
		// Swapping the first "#" for "?" turns the fragment into a query that getQueryParameter
		// can read: "success.html#access_token=abc&expires_in=86400" becomes
		// "success.html?access_token=abc&expires_in=86400".
		Uri data = Uri.parse(url.replaceFirst("#", "?"));
		// A parameter missing from the URL gives null, and putString with null removes the key, so
		// it reads back as its default.
		_prefs.edit().putString("MmAccessToken", data.getQueryParameter("access_token"))
				.putString("MmUserId", data.getQueryParameter("x_mailru_vid"))
				.putString("MmExpiresIn", data.getQueryParameter("expires_in"))
				.putLong("MmAccessTime", System.currentTimeMillis()).commit();
		// setListener must have been called before the login finishes, or this throws
		// NullPointerException.
		_listener.onLoginComplete(url);
	}

	@Override
	public void onError(String error) {
		_listener.onLoginError(error);
	}

	/**
	 * MoiMir calls only onLoginComplete, with the redirect URL, and onLoginError, with the
	 * dialog's error text.
	 */
	public interface MMListener {
		public void onPostComplete(String result);

		public void onPostError(String error);

		public void onLoginComplete(String values);

		public void onLoginError(String error);

		public void didEndGettingUserInfo(String info);
	}
}
