/*
 * onCreate lists the album once into imagePaths, sizes square cells from the screen width, and
 * fills a GridView whose adapter and click handler index that same list, so a tapped position
 * names the shown picture. Each bind decodes its thumbnail through decodeThumb, which reads the
 * file twice: once for its size, once for the pixels.
 */
package phrases.statuts.effphoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import phrases.statuts.MyStatusActivity;
import phrases.statuts.effphoto.imageslider.AppConstant;

/**
 * The gallery of the pictures saved under AppConstant.PHOTO_ALBUM, newest first, in
 * AppConstant.NUM_OF_COLUMNS columns; a tap opens MyStatusActivity with the picture ("img_path").
 */
public class PhotoStatusView extends Activity {

	private ArrayList<String> imagePaths = new ArrayList<String>();
	private int columnWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imagePaths = getFilePaths();

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				AppConstant.GRID_PADDING, getResources().getDisplayMetrics());
		// The width left after the padding around and between columns is shared evenly: with 3
		// columns, 8 px padding and a 1080 px screen, (1080 - 4 * 8) / 3 = 349.
		columnWidth = (getResources().getDisplayMetrics().widthPixels - (AppConstant.NUM_OF_COLUMNS + 1) * padding)
				/ AppConstant.NUM_OF_COLUMNS;
		GridView gridView = new GridView(this);
		gridView.setNumColumns(AppConstant.NUM_OF_COLUMNS);
		gridView.setColumnWidth(columnWidth);
		// NO_STRETCH keeps cells at exactly columnWidth, matching the square layout params the
		// adapter gives each ImageView.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding(padding, padding, padding, padding);
		gridView.setHorizontalSpacing(padding);
		gridView.setVerticalSpacing(padding);
		gridView.setAdapter(new GridViewImageAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PhotoStatusView.this, MyStatusActivity.class);
				intent.putExtra("img_path", imagePaths.get(position));
				startActivity(intent);
			}
		});
		setContentView(gridView);
	}

	/**
	 * The files of the album whose extension AppConstant.FILE_EXTN lists, newest first.
	 */
	private ArrayList<String> getFilePaths() {
		ArrayList<String> paths = new ArrayList<String>();
		File directory = new File(Environment.getExternalStorageDirectory(), AppConstant.PHOTO_ALBUM);
		File[] files = directory.listFiles();
		// listFiles gives null when the folder is missing or unreadable, and the gallery is then
		// empty.
		if (files == null) {
			return paths;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// b before a puts the newest first, and sorting before filtering keeps that order
				// in paths.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			String name = file.getName();
			// A name without a dot yields the whole name; "IMG.JPG" yields "jpg".
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			if (file.isFile() && AppConstant.FILE_EXTN.contains(ext)) {
				paths.add(file.getAbsolutePath());
			}
		}
		return paths;
	}

	/**
	 * A thumbnail no larger than about twice the cell, decoded with a power-of-two sample size.
	 */
	private Bitmap decodeThumb(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds only: outWidth and outHeight are filled but no pixels are allocated.
			opts.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(path);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// Doubles while both halved sides still cover a cell: a 4000 x 3000 picture with cells
			// of 349 stops at 8, decoding 500 x 375.
			while (opts.outWidth / (sample * 2) >= columnWidth && opts.outHeight / (sample * 2) >= columnWidth) {
				sample *= 2;
			}
			// Fresh options, so inJustDecodeBounds is off for the real decode.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = new FileInputStream(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (IOException e) {
			// A missing file gives a null bitmap, which leaves the cell empty.
			return null;
		}
	}

	private class GridViewImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(PhotoStatusView.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Layout params are set once, when the view is created; a recycled view keeps
				// them.
				imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
			}
			imageView.setImageBitmap(decodeThumb(imagePaths.get(position)));
			return imageView;
		}
	}
}
