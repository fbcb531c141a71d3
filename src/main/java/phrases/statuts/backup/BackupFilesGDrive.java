/*
 * Fills BackupFilesSD's four hooks for Google Drive. unavailable checks the network and fetches an
 * OAuth token for the first Google account on the task's background thread, and every later
 * request sends that token through open. A backup looks up any file of the same name with fileId,
 * deletes it and uploads a multipart body. A restore looks up the file and streams its content
 * into the given file. Any HTTP answer of 300 or more becomes an IOException, which the task turns
 * into failed()'s message.
 */
package phrases.statuts.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import phrases.statuts.R;

/**
 * Backs up the favourites database to the user's Google Drive and restores it from there, like
 * BackupFilesSD. Signs in with the device's first Google account (AccountManager) and keeps one
 * file in the app's own Drive folder (appDataFolder) through Drive's REST calls.
 */
public class BackupFilesGDrive extends BackupFilesSD {

	private static final String API = "https://www.googleapis.com";
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.appdata";
	private static final String BOUNDARY = "backup_part";
	/**
	 * Set in unavailable and read by open on every request of the same run.
	 */
	private String token;

	@Override
	protected Integer unavailable(boolean restore) {
		// A missing or disconnected network ends the run before any account work is done.
		NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) return R.string.send_noinet;
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts.length == 0) return R.string.backup_noaccount;
		try {
			// With this activity given, the account manager asks the user's consent itself.
			token = am.getAuthToken(accounts[0], SCOPE, null, this, null, null).getResult()
					.getString(AccountManager.KEY_AUTHTOKEN);
		} catch (Exception e) {
			token = null;
		}
		return token == null ? R.string.backup_nodrive : null;
	}

	@Override
	protected int failed() {
		return R.string.backup_nodrive;
	}

	@Override
	protected void save(File db) throws IOException {
		String id = fileId();
		// The old copy is deleted first so that one backup file remains. Its answer is checked
		// too, so a failed delete stops the upload.
		if (id != null) answer(open("DELETE", "/drive/v3/files/" + id));
		HttpURLConnection c = open("POST", "/upload/drive/v3/files?uploadType=multipart");
		c.setRequestProperty("Content-Type", "multipart/related; boundary=" + BOUNDARY);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		try {
			// The multipart/related body has two parts: the JSON metadata naming BACKUP_FILE in
			// appDataFolder, then the raw database bytes. It is closed by the boundary followed by
			// "--".
			out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
					+ "{\"name\":\"" + BACKUP_FILE + "\",\"parents\":[\"appDataFolder\"]}\r\n--" + BOUNDARY
					+ "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// copy closes the database input; out is closed in finally, and only then does answer
			// read the response.
			copy(new FileInputStream(db), out);
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
		answer(c);
	}

	@Override
	protected boolean load(File to) throws IOException {
		String id = fileId();
		if (id == null) return false;
		HttpURLConnection c = open("GET", "/drive/v3/files/" + id + "?alt=media");
		// An answer of 300 or more throws before the output file is opened, so a failed download
		// writes nothing to it.
		answer(c);
		OutputStream out = new FileOutputStream(to);
		try {
			copy(c.getInputStream(), out);
		} finally {
			out.close();
		}
		return true;
	}

	/** The id of the backup on Drive, or null. */
	private String fileId() throws IOException {
		// Searches appDataFolder for name='mystatuses.db', with the query URL-encoded. When
		// several files match, the first listed id is used.
		HttpURLConnection c = open("GET", "/drive/v3/files?spaces=appDataFolder&q="
				+ URLEncoder.encode("name='" + BACKUP_FILE + "'", "UTF-8"));
		answer(c);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(c.getInputStream(), body);
		try {
			JSONArray files = new JSONObject(body.toString("UTF-8")).getJSONArray("files");
			return files.length() == 0 ? null : files.getJSONObject(0).getString("id");
		} catch (JSONException e) {
			// Malformed JSON is rethrown as an IOException so that it reaches failed() like any
			// other Drive error.
			throw new IOException(e.toString());
		}
	}

	private HttpURLConnection open(String method, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestMethod(method);
		// open only prepares the connection; the request goes out when its output or its response
		// code is first asked for.
		c.setRequestProperty("Authorization", "Bearer " + token);
		return c;
	}

	/** Throws unless Drive accepted the call; a token it refuses is dropped so the next run gets a new one. */
	private void answer(HttpURLConnection c) throws IOException {
		int code = c.getResponseCode();
		// A 401 drops the token and then throws, while a 404 only throws.
		if (code == 401) AccountManager.get(this).invalidateAuthToken("com.google", token);
		if (code >= 300) throw new IOException("Drive answered " + code);
	}
}
