package phrases.statuts.effphoto;

import java.io.File;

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
		return BitmapFactory.decodeFile(files[0].getPath());
	}
}
