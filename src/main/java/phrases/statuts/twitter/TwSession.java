/*
 * Stores the Twitter access token, its secret and the save time in a private preferences file
 * named Tw:Settings. saveAccessToken writes all three, and getAccessToken returns them as strings
 * in that order. resetAccessToken blanks them to empty strings and 0, which are also the values
 * getAccessToken returns when nothing was ever saved.
 */
package phrases.statuts.twitter;

import android.content.Context;
import android.content.SharedPreferences;

public class TwSession {	

	private SharedPreferences _prefs;
	private Context _context;
	
	private final String PREFS_NAME = "Tw:Settings";
	
	private SharedPreferences.Editor _editor;
	
	public TwSession( Context context ) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// One editor is created per instance and reused by every save and reset.
		_editor = _prefs.edit();
	}
	
	public void saveAccessToken( String accessToken, String accessTokenSecret ) {
		_editor.putString("TwAccessToken", accessToken);
		_editor.putString("TwAccessTokenSecret", accessTokenSecret);
		_editor.putLong("TwAccessTime", System.currentTimeMillis());
		_editor.commit();
	}
	
	public String[] getAccessToken() {

		String[] params = new String[] {
				_prefs.getString("TwAccessToken", ""),
				_prefs.getString("TwAccessTokenSecret", ""),
				String.valueOf(_prefs.getLong("TwAccessTime", 0))
		};
	
		return params;
	}
	
	public void resetAccessToken() {
		_editor.putString("TwAccessToken", "");
		_editor.putString("TwAccessTokenSecret", "");
		_editor.putLong("TwAccessTime", 0);
		_editor.commit();
	}
}
