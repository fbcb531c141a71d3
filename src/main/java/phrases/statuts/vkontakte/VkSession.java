/*
 * Stores one VK sign-in in the private preferences and hands it back: saveAccessToken writes all
 * four values in one commit, getAccessToken returns them as strings in the order token, lifetime,
 * user id, save time, and resetAccessToken overwrites them with empty values and zero rather than
 * removing the keys.
 */
package phrases.statuts.vkontakte;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the VK token, its lifetime in seconds, the user id and the save time in the private
 * preferences "Vk:Settings".
 */
public class VkSession {

	private SharedPreferences _prefs;
	private Context _context;

	private final String PREFS_NAME = "Vk:Settings";

	/**
	 * One editor, made in the constructor, serves every write; each method ends with commit, which
	 * writes synchronously, so a read right after sees the new values.
	 */
	private SharedPreferences.Editor _editor;

	public VkSession( Context context ) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_editor = _prefs.edit();
	}

	public void saveAccessToken( String accessToken, String expiresIn, String userId ) {
		_editor.putString("VkAccessToken", accessToken);
		_editor.putString("VkExpiresIn", expiresIn);
		_editor.putString("VkUserId", userId);
		// Milliseconds since the epoch, while the lifetime is kept as the string it was given.
		_editor.putLong("VkAccessTime", System.currentTimeMillis());
		_editor.commit();
	}

	public String[] getAccessToken() {

		// Never null. Missing values come back as empty strings and "0".
		String[] params = new String[] {
				_prefs.getString("VkAccessToken", ""),
				_prefs.getString("VkExpiresIn", ""),
				_prefs.getString("VkUserId", ""),
				String.valueOf(_prefs.getLong("VkAccessTime", 0))
		};

		return params;
	}

	public void resetAccessToken() {
		_editor.putString("VkAccessToken", "");
		_editor.putString("VkExpiresIn", "");
		_editor.putString("VkUserId", "");
		_editor.putLong("VkAccessTime", 0);
		_editor.commit();
	}
}
