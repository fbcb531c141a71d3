/*
 * Two start-up prompts that share the default preferences. app_stupdate posts the device language
 * to the server on a background task and keeps the offered item whose database number, read by
 * baseNumber, beats the installed "stbase". Back on the main thread it offers a dialog that opens
 * Download. app_stbackup shows a backup reminder at most once every seven days, and not at all
 * while an automatic backup is on. Both build their dialogs on the given context, so it must be
 * one that can show them.
 */
package phrases.statuts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Offers at start a statuses database newer than the installed one, and reminds the user to
 * back up the favourites.
 */
public class AppStUpdate {

	/**
	 * Endpoint for the form post. Its XML answer carries an answer element with a result, plus
	 * item elements that each hold a base number, a name and a time.
	 */
	private static final String URL = "http://statuses.example/cgi-bin/apps/update.cgi";

	/**
	 * Asks the app's server (update.cgi) for the databases of this language. When one of them has
	 * a higher number than the installed "stbase" (none or "stbase0": the built-in one), offers to
	 * open Download.
	 */
	public static void app_stupdate(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The language is read before the task starts and is sent as the Download.KEY_LANG form
		// field.
		final String lang = Locale.getDefault().getLanguage();
		new AsyncTask<Void, Void, Element>() {
			@Override
			protected Element doInBackground(Void... unused) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(Download.KEY_LANG, lang));
				XMLParserPost parser = new XMLParserPost();
				String xml = parser.getXmlFromUrlPost(URL, params);
				// "non" is what XMLParserPost returns when the request fails. Both it and an empty
				// body end the check without a prompt.
				if ("non".equals(xml) || "".equals(xml)) {
					return null;
				}
				// The document is null only when no parser can be made. Text that is not XML gives
				// an empty document, whose missing answer element makes getValue return "" and so
				// fails the "OK" test below.
				Document doc = parser.getDomElement(xml);
				if (doc == null) {
					return null;
				}
				Element answer = (Element) doc.getElementsByTagName(Download.KEY_ANS).item(0);
				if (!"OK".equals(parser.getValue(answer, Download.KEY_RESULT))) {
					return null;
				}
				// installed starts at the installed base's number ("stbase2" gives 2, none gives
				// 0) and is raised to each better item. Because the test is strict, newest ends as
				// the first item with the highest number: with installed 2 and items 1, 3, 3, the
				// first 3 wins.
				int installed = baseNumber(prefs.getString("stbase", ""));
				Element newest = null;
				NodeList items = doc.getElementsByTagName(Download.KEY_ITEM);
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					int number = baseNumber(parser.getValue(item, Download.KEY_BASE));
					if (number > installed) {
						installed = number;
						newest = item;
					}
				}
				return newest;
			}

			@Override
			protected void onPostExecute(Element newest) {
				// Null means the check failed or nothing newer exists, so no dialog is shown.
				if (newest == null) {
					return;
				}
				XMLParserPost parser = new XMLParserPost();
				new AlertDialog.Builder(context)
						.setTitle(R.string.update_db)
						.setMessage(context.getString(R.string.download_db) + ": "
								+ parser.getValue(newest, Download.KEY_BASENAME) + " ("
								+ parser.getValue(newest, Download.KEY_ADDTIME) + ")")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Download is started with no extras; the dialog only names the
								// database and its time.
								context.startActivity(new Intent(context, Download.class));
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		}.execute();
	}

	/** The number a database name ends with ("stbase3" is 3); 0 for the built-in one or none. */
	static int baseNumber(String base) {
		// Walks back over the trailing digits. For "stbase12", i stops at 6 and substring(6) gives
		// 12. For "stbase" or "", i stays at the length and 0 is returned, the same as for
		// "stbase0".
		int i = base.length();
		while (i > 0 && Character.isDigit(base.charAt(i - 1))) {
			i--;
		}
		if (i == base.length()) {
			return 0;
		}
		return Integer.parseInt(base.substring(i));
	}

	/**
	 * At most once a week, and only while neither automatic backup is on, offers the backup
	 * settings.
	 */
	public static void app_stbackup(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Either automatic backup already keeps the favourites, so no reminder is needed.
		if (prefs.getBoolean("backup_db_sd_auto", false) || prefs.getBoolean("backup_db_drive_auto", false)) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		// Seconds since the last reminder; 604800 is seven days of seconds. With no stored time
		// the default 0 makes the gap huge, so the first check always passes.
		if ((currentTime - prefs.getLong("time_backup_remind", 0)) / 1000 < 604800) {
			return;
		}
		// The time is stored before the dialog shows, so a reminder the user cancels also waits a
		// full week.
		prefs.edit().putLong("time_backup_remind", currentTime).commit();
		new AlertDialog.Builder(context)
				.setTitle(R.string.pref_backup)
				.setMessage(R.string.backup_remind)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(context, SetPreferences.class);
						intent.setData(Uri.parse("preferences://activity2"));
						context.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
