/*
 * Only the first file passed to execute is read. A missing file and a file BitmapFactory cannot
 * decode both end in a null result.
 */
package phrases.statuts.effphoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Decodes the cropped picture file off the UI thread; the caller takes the bitmap in
 * onPostExecute (null when the file can't be decoded).
 */
public class ProcessProfilePhotoTask extends AsyncTask<File, Void, Bitmap> {

	@Override
	protected Bitmap doInBackground(File... files) {
		try {
			// An IOException from opening or reading lands in the catch below.
			FileInputStream in = new FileInputStream(files[0]);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
