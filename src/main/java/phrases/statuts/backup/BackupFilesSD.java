/*
 * Shows only dialogs and runs one BackupTask, which calls the hooks unavailable, save, load and
 * failed on a background thread. A backup opens and closes the database through
 * ExternalDbOpenHelper and copies its file. A restore loads the backup into a cache file, deletes
 * the database and copies the cache file in its place. Cancel, dismissing a dialog and the end of
 * the task all finish the activity.
 */
package phrases.statuts.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.R;

/**
 * Backs up the favourites database (mystatuses) to the device's storage and restores it from
 * there. Opened by hand it asks what to do; with the data "noDialog" (Main's weekly run) it backs
 * up without asking, shows only a failure, and closes. BackupFilesGDrive keeps the backup on
 * Google Drive instead, through unavailable, save, load and failed.
 */
public class BackupFilesSD extends Activity {

	/**
	 * DB_MY names the database in the app's databases folder. BACKUP_FILE names the copy on
	 * storage, on Drive and in the cache.
	 */
	static final String DB_MY = "mystatuses";
	static final String BACKUP_FILE = "mystatuses.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the exact data "noDialog" starts the silent run; other data or none shows the
		// question.
		if (getIntent().getData() != null && "noDialog".equals(getIntent().getData().toString())) {
			new BackupTask(false, true).execute();
			return;
		}
		ask(R.string.backup_ask)
				.setPositiveButton(R.string.backup_do, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new BackupTask(false, false).execute();
					}
				})
				.setNeutralButton(R.string.backup_restore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						askRestore();
					}
				})
				.show();
	}

	private void askRestore() {
		ask(R.string.backup_restore_ask)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new BackupTask(true, false).execute();
					}
				})
				.show();
	}

	/** A question whose Cancel, like dismissing it, closes the screen. */
	private AlertDialog.Builder ask(int message) {
		return new AlertDialog.Builder(this)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
	}

	/** Runs before a backup or a restore, off the main thread: null to go on, else the message. */
	protected Integer unavailable(boolean restore) {
		String state = Environment.getExternalStorageState();
		// Mounted storage allows both directions, and read-only storage still allows a restore
		// because it only reads. Otherwise a restore reports backup_none and a backup reports
		// backup_nostorage.
		if (Environment.MEDIA_MOUNTED.equals(state)) return null;
		if (restore && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return null;
		return restore ? R.string.backup_none : R.string.backup_nostorage;
	}

	/** The message when save or load throws. */
	protected int failed() {
		return R.string.backup_nostorage;
	}

	private File backupFile() {
		// Path: <external storage>/<package name>/mystatuses.db.
		return new File(new File(Environment.getExternalStorageDirectory(), getPackageName()), BACKUP_FILE);
	}

	/** Keeps a copy of the database file db as the backup. */
	protected void save(File db) throws IOException {
		File to = backupFile();
		// If the folder cannot be made, opening the output below throws and the task reports
		// failed().
		to.getParentFile().mkdirs();
		copy(db, to);
	}

	/** Copies the backup to the file to; false when there is none. */
	protected boolean load(File to) throws IOException {
		File from = backupFile();
		if (!from.isFile()) return false;
		copy(from, to);
		return true;
	}

	/**
	 * out is closed in finally and the stream copy closes the input, so both files are closed even
	 * when a read or write throws.
	 */
	static void copy(File from, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			copy(new FileInputStream(from), out);
		} finally {
			out.close();
		}
	}

	/** Copies in to out and closes in. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * One backup or restore run: restore picks the direction, and silent hides only a backup's
	 * success toast.
	 */
	class BackupTask extends AsyncTask<Void, Void, Integer> {
		private final boolean restore;
		private final boolean silent;

		BackupTask(boolean restore, boolean silent) {
			this.restore = restore;
			this.silent = silent;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// unavailable runs here, off the main thread, which BackupFilesGDrive needs for
				// its blocking token and network calls.
				Integer no = unavailable(restore);
				if (no != null) return no;
				File db = getDatabasePath(DB_MY);
				if (!restore) {
					// Opening makes the database from the asset when it is missing; closing the
					// last handle leaves every row in the one file that is copied.
					ExternalDbOpenHelper helper = new ExternalDbOpenHelper(BackupFilesSD.this, DB_MY);
					helper.openDataBase();
					helper.close();
					save(db);
					return R.string.backup_done;
				}
				// The backup is loaded into the cache first, so the database is deleted only after
				// a complete copy has arrived. A missing backup returns backup_none and leaves the
				// database untouched.
				File tmp = new File(getCacheDir(), BACKUP_FILE);
				if (!load(tmp)) return R.string.backup_none;
				// deleteDatabase also removes the journal files, so the copied file is not paired
				// with an old journal.
				deleteDatabase(DB_MY);
				// Creates the databases folder when it does not exist yet, as on a fresh install.
				db.getParentFile().mkdirs();
				copy(tmp, db);
				tmp.delete();
				return R.string.backup_restored;
			} catch (IOException e) {
				// An IOException from save, load or a copy becomes failed()'s message, while
				// unavailable's own messages are returned as they are.
				return failed();
			}
		}

		@Override
		protected void onPostExecute(Integer message) {
			// message is unboxed for the comparison and is never null here. A silent run shows
			// every message except backup_done, so a weekly run with no storage still shows
			// backup_nostorage.
			if (!silent || message != R.string.backup_done) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}
}
