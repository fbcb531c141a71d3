/*
 * One editor, made in the constructor, serves every write. saveAccessToken stamps the current time
 * in milliseconds next to the token and lifetime. resetAccessToken blanks all three. Each write is
 * committed at once, so getAccessToken sees it right away.
 */
package phrases.statuts.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook token, its lifetime in seconds and the save time in the private preferences
 * "Fb:Settings".
 */
public class FbSession {

	private SharedPreferences _prefs;
	private Context _context;

	private final String PREFS_NAME = "Fb:Settings";

	private SharedPreferences.Editor _editor;

	public FbSession( Context context ) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_editor = _prefs.edit();
	}

	public void saveAccessToken( String accessToken, String expires ) {
		_editor.putString("FbAccessToken", accessToken);
		_editor.putString("FbExpires", expires);
		_editor.putLong("FbAccessTime", System.currentTimeMillis());
		_editor.commit();
	}

	/**
	 * The array order is token, expires, then the save time in milliseconds as a decimal string.
	 */
	public String[] getAccessToken() {

		// Never null. Missing values come back as empty strings and "0".
		String[] params = new String[] {
				_prefs.getString("FbAccessToken", ""),
				_prefs.getString("FbExpires", ""),
				String.valueOf(_prefs.getLong("FbAccessTime", 0))
		};

		return params;
	}

	public void resetAccessToken() {
		_editor.putString("FbAccessToken", "");
		_editor.putString("FbExpires", "");
		_editor.putLong("FbAccessTime", 0);
		_editor.commit();
	}
}
