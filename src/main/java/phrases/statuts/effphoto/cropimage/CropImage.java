/*
 * onCreate reads the extras, decodes the picture at reduced size, and builds the layout around a
 * CropView that owns the crop rectangle in picture pixels. onSaveClicked cuts the decoded bitmap
 * by that rectangle, so the saved part is at most the decoded resolution, and overwrites the
 * source file. A failure to read or write ends the activity with RESULT_CANCELED.
 */
package phrases.statuts.effphoto.cropimage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import phrases.statuts.R;

/**
 * Crops the picture at "image-path": a frame of aspectX:aspectY, as large as the picture allows,
 * which the user moves over it; Save cuts the framed part, scales it to outputX x outputY
 * ("scale"), writes it back to "image-path" as a JPEG and returns that path.
 */
public class CropImage extends Activity {

	private static final int MAX_SIDE = 2048;

	private String mImagePath;
	private int mOutputX, mOutputY;
	private boolean mScale;
	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mImagePath = intent.getStringExtra("image-path");
		// By default scaling is on and outputX and outputY are 0, so without those extras the crop
		// is saved at its own size.
		mScale = intent.getBooleanExtra("scale", true);
		mOutputX = intent.getIntExtra("outputX", 0);
		mOutputY = intent.getIntExtra("outputY", 0);
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		mBitmap = mImagePath == null ? null : decode(mImagePath);
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Without a valid aspect the picture's own ratio is used, so the frame covers the whole
		// picture.
		if (aspectX <= 0 || aspectY <= 0) {
			aspectX = mBitmap.getWidth();
			aspectY = mBitmap.getHeight();
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mCropView = new CropView(this, mBitmap, aspectX, aspectY);
		// Weight 1 with height 0 gives the crop view all the height the button row leaves.
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button back = new Button(this);
		back.setText(R.string.ui_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText(R.string.ui_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
		buttons.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/**
	 * Decodes the picture, halving it until neither side exceeds MAX_SIDE; null when it can't be
	 * read.
	 */
	private static Bitmap decode(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(path);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// A 5000 x 3000 picture goes from 5000 > 2048 to sample 2, then from 2500 > 2048 to 4,
			// and decodes at 1250 x 750.
			while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = new FileInputStream(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	private void onSaveClicked() {
		Rect r = mCropView.getCrop();
		// The rectangle is in coordinates of the decoded bitmap, and CropView keeps it inside that
		// bitmap, so createBitmap gets a valid region.
		Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		if (mScale && mOutputX > 0 && mOutputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, mOutputX, mOutputY, true);
		}
		try {
			FileOutputStream out = new FileOutputStream(mImagePath);
			// Quality is 90 of 100, and the file is replaced in place whatever format it had.
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.e("CropImage", "cannot write " + mImagePath, e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		// The caller gets back the path it sent, which now holds the cropped picture.
		result.putExtra("image-path", mImagePath);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Shows the picture fitted into the view, darkened outside the crop frame; dragging moves the
	 * frame, which always stays inside the picture.
	 */
	static class CropView extends View {
		private Bitmap mPicture;
		private Rect mCrop;
		private RectF mShown = new RectF();
		private float mScaleToView = 1;
		private float mLastX, mLastY;
		private Paint mShade = new Paint();
		private Paint mFrame = new Paint();

		CropView(Context context, Bitmap picture, int aspectX, int aspectY) {
			super(context);
			mPicture = picture;
			int w = picture.getWidth(), h = picture.getHeight();
			// The frame starts as wide as the picture and is bound by height if too tall: a 1000 x
			// 800 picture at 1:1 gives 1000 x 1000, which is too tall, so it becomes 800 x 800 at
			// (100, 0). The long product keeps w * aspectY from overflowing int.
			int cw = w, ch = (int) ((long) w * aspectY / aspectX);
			if (ch > h) {
				ch = h;
				cw = (int) ((long) h * aspectX / aspectY);
			}
			mCrop = new Rect((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
			mShade.setColor(0x99000000);
			mFrame.setColor(Color.WHITE);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(3);
		}

		Rect getCrop() {
			return mCrop;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The whole picture is fitted: a 1000 x 800 picture in a 1080 x 1500 view scales by
			// 1.08 to 1080 x 864, centred 318 px down.
			mScaleToView = Math.min((float) w / mPicture.getWidth(), (float) h / mPicture.getHeight());
			float sw = mPicture.getWidth() * mScaleToView, sh = mPicture.getHeight() * mScaleToView;
			mShown.set((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mPicture, null, mShown, null);
			// The frame corners go from picture to view coordinates through the same scale and
			// offset.
			float l = mShown.left + mCrop.left * mScaleToView, t = mShown.top + mCrop.top * mScaleToView;
			float r = mShown.left + mCrop.right * mScaleToView, b = mShown.top + mCrop.bottom * mScaleToView;
			// Four shade bands: full width above and below the frame, then left and right of it
			// between t and b, so no area is darkened twice.
			canvas.drawRect(mShown.left, mShown.top, mShown.right, t, mShade);
			canvas.drawRect(mShown.left, b, mShown.right, mShown.bottom, mShade);
			canvas.drawRect(mShown.left, t, l, b, mShade);
			canvas.drawRect(r, t, mShown.right, b, mShade);
			canvas.drawRect(l, t, r, b, mFrame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = ev.getX();
				mLastY = ev.getY();
				// Claiming the down is what lets the moves arrive here.
				return true;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) ((ev.getX() - mLastX) / mScaleToView);
				int dy = (int) ((ev.getY() - mLastY) / mScaleToView);
				// Limits the step so the frame stops at the picture's edges.
				dx = Math.max(-mCrop.left, Math.min(mPicture.getWidth() - mCrop.right, dx));
				dy = Math.max(-mCrop.top, Math.min(mPicture.getHeight() - mCrop.bottom, dy));
				mCrop.offset(dx, dy);
				// Only the applied step is added back, so truncated or clamped motion carries
				// over: at scale 2, a 3 px move shifts the frame 1 picture px and leaves 1 view px
				// pending.
				mLastX += dx * mScaleToView;
				mLastY += dy * mScaleToView;
				invalidate();
				return true;
			}
			return super.onTouchEvent(ev);
		}
	}
}
