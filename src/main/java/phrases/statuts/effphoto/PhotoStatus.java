/*
 * Builds an image status. The user loads a photo from the camera or gallery and has it cropped to
 * a fixed output size. The status text is drawn as a separate bitmap that sits over the photo in a
 * draggable view. The photo bitmap and the style fields (colors, font, size, width, alignment,
 * border and shadow) are shared state, and every change to them is followed by drawText, which
 * re-renders the text bitmap, and by resetting the photo view. Photo loading runs as a chain
 * through onActivityResult: pick, then doCrop, then a crop result, then processPhotoUpdate.
 * drawTextToBitmap merges photo and text for saving, sharing and the two posting tasks, which post
 * to each ticked network and log the outcome to a local database.
 */
package phrases.statuts.effphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.R;
import phrases.statuts.ShowIntAds;
import phrases.statuts.effphoto.cropimage.CropImage;
import phrases.statuts.effphoto.pickcolor.ColorPickerDialog;
import phrases.statuts.facebook.Facebook;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.twitter.Twitter;
import phrases.statuts.vkontakte.Vkontakte;

/**
 * Acts as the listener for the text view's touches, both seek bars and the color picker, so each
 * callback tells its source apart by comparing with the stored views or by the key string.
 */
public class PhotoStatus extends Activity implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener, ColorPickerDialog.OnColorChangedListener {

	/**
	 * Intent extra keys; the activity reads KEY_STATUS and KEY_PHFLAG, and forwards KEY_mFACE,
	 * KEY_mSIZE and KEY_PHFLAG to TextEditor.
	 */
	static final String KEY_STATUS = "status";
	static final String KEY_mFACE = "font";
	static final String KEY_mSIZE = "font_size";
	static final String KEY_TEXT = "text";
	static final String KEY_FILL = "fill";
	static final String KEY_BORDER = "border";
	static final String KEY_PHFLAG = "phflag";
	public static final boolean Debugging = false;
	// ////////////google ads////////////
	private InterstitialAd interstitial;
	/**
	 * Screen position of the drag layer, filled in onCreate; it also serves as the fallback text
	 * offset when the preferences hold none.
	 */
	private final int[] mCoordinatesTemp = new int[2];

	private DragController mDragController; // Object that handles a drag-drop
											// sequence. It intersacts with
											// DragSources and DragTargets
	private DragLayer mDragLayer; // The ViewGroup within which an object can be
									// dragged.

	private boolean mLongClickStartsDrag = false;

	/**
	 * All three boxes are always created but are only added to the table for an authorized
	 * account, so a box that is never shown stays unchecked and the posting tasks skip that
	 * network.
	 */
	CheckBox chkVkWall, chkfb, chktw;
	String status;
	String postResult;
	String reportText = "";
	/**
	 * Per-network results, 1 for success and 0 otherwise, written into the log row by addMyStatus;
	 * okSuccess and mmSuccess are never set in this class and so are always logged as 0.
	 */
	int vkSuccess = 0;
	int okSuccess = 0;
	int mmSuccess = 0;
	int fbSuccess = 0;
	int twSuccess = 0;
	ProgressDialog pDialog;
	TableLayout table;
	protected PhotoStatus thiz;
	private static final String TAG = null;
	private static final String DB_MY = "mystatuses";
	private static final String TABLE_LOG = "statuslog";
	private Vkontakte vk = null;
	private Facebook fb = null;
	private Twitter tw = null;
	/**
	 * Static, so every instance of the activity shares them; they are loaded from preferences in
	 * onCreate and again in onResume, and read by drawText.
	 */
	private static int borderSize;
	private static int shadowSize;
	private static int shadowH;
	private static int shadowV;
	/**
	 * Log retention in seconds: addMyStatus deletes rows older than the current time minus htime,
	 * and a value of 0 or less turns logging off in the posting tasks.
	 */
	int htime;
	/**
	 * Request codes that onActivityResult switches on to continue the pick-and-crop chain.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	public static final int CODE_CROP_IMAGE = 4;
	private Uri mImageCaptureUri;
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	private ImageView mImageView;
	private ImageView mTextView;
	private ColorPickerDialog mDialog;
	private final int MENU_FONT = Menu.FIRST;
	/**
	 * Crop aspect ratio and output size; onCreate changes them to 4:1 and 700 by 134 when phflag
	 * is 1, and the photo, the text bitmap and the merged image all use cropX by cropY.
	 */
	int aspectX = 5;
	int aspectY = 3;
	private IconContextMenu iconContextMenu = null;
	private int cropX = 700;
	private int cropY = 420;
	/**
	 * photo is the current background, possibly altered by effects; originalPhoto keeps the image
	 * as last loaded so that effect 0 can restore it; composedPhoto is the latest merged result.
	 */
	private Bitmap photo;
	private Bitmap stext;
	private Bitmap originalPhoto, composedPhoto;
	/**
	 * Static fields reached by the effect thread and its handler created in onCreate.
	 */
	private static ProgressDialog pdialog;
	private static Handler handler;
	private SeekBar wideSBar, sizeSBar;
	/**
	 * Ratio of output pixels to on-screen pixels, used to map the dragged text position into the
	 * output bitmap; it stays 1 when the screen is at least cropX wide.
	 */
	private float mc = 1f;
	private int textcolor = Color.BLACK;
	private int bordcolor = Color.TRANSPARENT;
	private int shadowcolor = Color.BLACK;
	private int backcolor = Color.WHITE;
	/**
	 * Added to 1 to give the StaticLayout line-spacing multiplier, so 0 means single spacing.
	 */
	private int linespace = 0;
	private Layout.Alignment text_align = Layout.Alignment.ALIGN_CENTER;
	private Typeface mFace = Typeface.DEFAULT_BOLD;
	/**
	 * Menu id of the chosen font, 1 for the default bold face and 2 to 12 for the asset fonts,
	 * passed on to TextEditor.
	 */
	private int mFaceID = 1;
	/**
	 * Text size before density scaling; drawText multiplies it by the display density.
	 */
	private float mSize = 18;
	/**
	 * Pixels taken off the layout width; half of it becomes the left inset, so the text block
	 * stays centered.
	 */
	private int mWide = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.thiz = this;
		// Small and normal screens are locked to portrait; larger ones keep the default
		// orientation.
		boolean bSmallScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL);
		boolean bNormalScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
		if (bSmallScreen | bNormalScreen)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Stored as a string, so a non-numeric value makes parseInt throw here and stops onCreate.
		String htime1 = prefs.getString("htime", "604800");
		htime = Integer.parseInt(htime1);
		textcolor = prefs.getInt("text_color", Color.BLACK);
		bordcolor = prefs.getInt("border_color", Color.BLACK);
		shadowcolor = prefs.getInt("shadow_color", Color.BLACK);
		// onResume runs after onCreate and rereads these keys with a default of 2 for the two
		// sizes, so those are the values in effect when the preferences hold none.
		borderSize = prefs.getInt("border_size", 0);
		shadowSize = prefs.getInt("shadow_size", 0);
		shadowH = prefs.getInt("shadowH", 0);
		shadowV = prefs.getInt("shadowV", 0);
		setContentView(R.layout.photostatus);
		// create a new AdRequest and build it
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// sets the ad listener to the AdView so it can show/hide our banner ads
		// along with interstitial ads.
		adView.setAdListener(new GoogleAdListener(this, adView));

		// Request for Ads
		adView.loadAd(adRequest);

		// Prepare the interstitial ad
		interstitial = new InterstitialAd(this);
		ShowIntAds.create_iads(this, interstitial); // fullscreen
		Intent in = getIntent();
		status = in.getStringExtra(KEY_STATUS);
		int phflag = in.getIntExtra(KEY_PHFLAG, 0);
		// phflag 1 switches to the wide banner format: smaller text, a 4:1 crop, and posting
		// through SendMultiPostVK.
		if (phflag == 1) {
			mSize = 14;
			cropY = 134;
			aspectX = 4;
			aspectY = 1;
		}
		Resources res = getResources();
		final String[] items = new String[] {
				getString(R.string.picfromcam),
				getString(R.string.picfromsd) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.selectimg));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { // для камеры
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// where the image will be stored:
					String root = Environment.getExternalStorageDirectory()
							.toString();
					java.io.File myDir = new java.io.File(
							root + "/Statusesinfo/photos/");
					myDir.mkdirs();
					// create a file name
					String fname = "tmp_avatar_ph.jpg";
					// A leftover capture is deleted so the camera writes a fresh file;
					// mImageCaptureUri keeps its location for doCrop and for deleting it after the
					// crop.
					File file = new File(myDir, fname);
					if (file.exists()) {
						file.delete();
					}

					mImageCaptureUri = Uri.fromFile(file);
					try {
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								mImageCaptureUri);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else { // для sd
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent,
							PhotoStatus.this
									.getString(R.string.action_using)),
							PICK_FROM_FILE);
				}
			}
		});

		ImageButton fillButton = findViewById(R.id.fillcolor);
		fillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorDialog("fill");
			}
		});

		ImageButton shareButton = findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo == null) {
					Toast.makeText(v.getContext(), R.string.mystatus7,
							Toast.LENGTH_SHORT).show();
				} else {
					// Sharing writes the merged image to a fixed file name, so each share
					// overwrites the previous file before its Uri goes to the chooser.
					composedPhoto = drawTextToBitmap();
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					String root = Environment.getExternalStorageDirectory()
							.toString();
					java.io.File myDir = new java.io.File(root
							+ "/Statusesinfo");
					myDir.mkdirs();
					String fname = "Image_status-share.jpg";
					File file = new File(myDir, fname);
					try {
						java.io.FileOutputStream out = new java.io.FileOutputStream(
								file);
						composedPhoto.compress(
								Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
						Uri uri = Uri.fromFile(file);
						share.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(share,
								getResources().getText(R.string.send_share2)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		ImageButton saveButton = findViewById(R.id.savepic);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo == null) {
					Toast.makeText(v.getContext(), R.string.mystatus7,
							Toast.LENGTH_SHORT).show();
				} else {
					composedPhoto = drawTextToBitmap();
					SaveImage(composedPhoto, 0);
				}
			}
		});
		DisplayMetrics displayMetrics = getApplicationContext().getResources()
				.getDisplayMetrics();
		LinearLayout.LayoutParams rel_btn;
		LinearLayout rl = findViewById(R.id.phstatus);
		// Example: a 480-pixel-wide screen gives a 480 by 288 container (420 / 700 * 480) and mc =
		// 700 / 480, about 1.46, so the preview keeps the output's aspect ratio.
		float widthDisplay = (float) displayMetrics.widthPixels;
		if (widthDisplay < cropX) {
			float h = (float) cropY / cropX * widthDisplay;
			rel_btn = new LinearLayout.LayoutParams((int) widthDisplay,
					(int) h);
			rl.setLayoutParams(rel_btn);
			mc = (float) cropX / widthDisplay;
		}
		if (widthDisplay >= cropX) {
			rel_btn = new LinearLayout.LayoutParams(cropX, cropY);
			rel_btn.gravity = Gravity.CENTER;
			rl.setLayoutParams(rel_btn);
		}

		final AlertDialog dialog = builder.create();

		Button backButton = findViewById(R.id.backlist);
		mDragController = new DragController(this);
		mDragLayer = findViewById(R.id.drag_layer);
		mDragLayer.setDragController(mDragController);
		// Let the drag controller know about the drop targets,
		mDragController.addDropTarget(mDragLayer);
		// used for getting the location on the screen
		// of our Drop Targets
		mDragLayer.getLocationOnScreen(mCoordinatesTemp);
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		SharedPreferences.Editor editor = prefs.edit();
		// Saves the drag layer's screen position as the text offset; drawTextToBitmap reads these
		// keys back and scales them by mc.
		editor.putInt("left_text", mCoordinatesTemp[0]);
		editor.putInt("top_text", mCoordinatesTemp[1]);
		editor.commit();

		ImageButton cropButton = findViewById(R.id.btn_crop);
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// просто запускаем диалог выбора картинки
				dialog.show();
			}
		});

		mImageView = findViewById(R.id.iv_photo);
		mTextView = findViewById(R.id.myText);

		// Renders the status with the loaded style before any photo is chosen; drawText returns
		// null if rendering throws, for example on a null status.
		stext = drawText(getApplicationContext(), status, textcolor,
				bordcolor, linespace,
				mFace, mSize);
		mTextView.setImageBitmap(stext);

		mTextView.setOnClickListener(this);
		mTextView.setOnLongClickListener(this);
		// The touch listener starts the drag on touch down; see onTouch.
		mTextView.setOnTouchListener(this);
		final LinearLayout texteditMenu = this
				.findViewById(R.id.texteditMenu);
		wideSBar = findViewById(R.id.wide_seek);
		// The progress is set before the listener is attached, so no callback fires; progress 0
		// maps to mWide 20, the field's starting value.
		wideSBar.setProgress(0);
		wideSBar.setOnSeekBarChangeListener(this);
		final LinearLayout wideText = findViewById(R.id.widetext);
		ImageButton backSeek = findViewById(R.id.backseek);
		backSeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wideText.setVisibility(View.GONE);
				texteditMenu.setVisibility(View.VISIBLE);
			}
		});
		// Asset paths; menu ids 2 to 12 load fonts[id - 2], and id 1 uses the default bold face.
		final String[] fonts = new String[] { "fonts/Molot.otf",
				"fonts/London.otf", "fonts/Days.otf", "fonts/20db.otf",
				"fonts/Dited.otf", "fonts/mini_sch_dance.otf",
				"fonts/neucha.otf", "fonts/puzzle.otf", "fonts/suwikisu.otf",
				"fonts/Unimportant.otf", "fonts/zopa.otf"};
		iconContextMenu = new IconContextMenu(this, 1);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 1", -1,
				null, 18, 1);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 2", -1,
				fonts[0], 18, 2);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 3", -1,
				fonts[1], 18, 3);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 4", -1,
				fonts[2], 18, 4);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 5", -1,
				fonts[3], 18, 5);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 6", -1,
				fonts[4], 18, 6);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 7", -1,
				fonts[5], 18, 7);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 8", -1,
				fonts[6], 18, 8);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 9", -1,
				fonts[7], 18, 9);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 10", -1,
				fonts[8], 18, 10);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 11", -1,
				fonts[9], 18, 11);
		iconContextMenu.addItem(res, getString(R.string.text_font) + " 12", -1,
				fonts[10], 18, 12);

		iconContextMenu
				.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					@Override
					public void onClick(int menuId) {
						// Each pick loads the typeface from assets again; the chosen face is kept
						// in mFace and its id in mFaceID for TextEditor.
						switch (menuId) {
						case 1:
							mFace = Typeface.DEFAULT_BOLD;
							break;
						case 2:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[0]);
							break;
						case 3:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[1]);
							break;
						case 4:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[2]);
							break;
						case 5:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[3]);
							break;
						case 6:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[4]);
							break;
						case 7:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[5]);
							break;
						case 8:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[6]);
							break;
						case 9:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[7]);
							break;
						case 10:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[8]);
							break;
						case 11:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[9]);
							break;
						case 12:
							mFace = Typeface.createFromAsset(
									getApplicationContext().getAssets(),
									fonts[10]);
							break;
						default:
							break;
						}
						mImageView.setImageBitmap(photo);
						stext = drawText(getApplicationContext(), status,
								textcolor, bordcolor, linespace, mFace,
								mSize);
						mTextView.setImageBitmap(stext);
						mFaceID = menuId;
					}
				});
		ImageButton btnFace = findViewById(R.id.typefont);
		btnFace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iconContextMenu
						.createMenu(getString(R.string.select_font)).show();

			}
		});
		sizeSBar = findViewById(R.id.size_seek);
		// Progress 3 maps to 3 * 2 + 12 = 18, the default text size; it is set before the
		// listener, so nothing is redrawn here.
		sizeSBar.setProgress(3);
		sizeSBar.setOnSeekBarChangeListener(this);
		final LinearLayout sizeText = findViewById(R.id.sizetext);
		ImageButton backSeek2 = findViewById(R.id.backseek2);
		backSeek2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeText.setVisibility(View.GONE);
				texteditMenu.setVisibility(View.VISIBLE);
			}
		});
		ImageButton btnSize = findViewById(R.id.sizefont);
		btnSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeText.setVisibility(View.VISIBLE);
				texteditMenu.setVisibility(View.GONE);
			}
		});
		String[] effects = getResources().getStringArray(R.array.photoeffect);
		ArrayAdapter<String> effectAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, effects);
		AlertDialog.Builder effectBuilder = new AlertDialog.Builder(this);

		effectBuilder.setTitle(getString(R.string.select_photoeff));
		effectBuilder.setAdapter(effectAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int pos) {
				// Effects run on a worker thread. The Handler, created here on the UI thread,
				// receives a message when the thread ends, and there it dismisses the progress
				// dialog and refreshes both views, since views may only be touched from the UI
				// thread.
				pdialog = ProgressDialog.show(PhotoStatus.this, "",
						getString(R.string.making));
				handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						try {
							pdialog.dismiss();
							pdialog = null;
						} catch (Exception e) {

						}
						mImageView.setImageBitmap(photo);
						stext = drawText(getApplicationContext(), status,
								textcolor, bordcolor, linespace, mFace,
								mSize);
						mTextView.setImageBitmap(stext);
					}
				};
				new Thread() {

					public void run() {
						try {
							// Each effect is applied to the current photo, so effects stack. pos 0
							// restores originalPhoto, the image as originally loaded.
							if (pos == 1)
								photo = ImageProcessor.createSepiaToningEffect(
										photo, 35, 1.5, .6, .12);

							if (pos == 2)
								photo = ImageProcessor.applyGaussianBlur(photo);
							else if (pos == 3)
								photo = ImageProcessor.emboss(photo);
							else if (pos == 4)
								photo = ImageProcessor.smooth(photo, 2);
							else if (pos == 5)
								photo = ImageProcessor.roundCorner(photo, 25);
							else if (pos == 6)
								photo = ImageProcessor.flip(photo, 1);
							else if (pos == 7)
								photo = ImageProcessor.flip(photo, 2);
							else if (pos == 8)
								photo = ImageProcessor.applyReflection(photo);
							else if (pos == 9)
								photo = ImageProcessor.tintImage(photo, 25);
							else if (pos == 10)
								photo = ImageProcessor.doInvert(photo);
							else if (pos == 0) {
								photo = originalPhoto;
							}
						} catch (Exception e) {
							// On failure photo keeps its previous value, and the message below is
							// still sent so the dialog closes.
							Log.e("tag", "" + e.getMessage());
						}
						handler.sendEmptyMessage(0);
					}
				}.start();
			}
		});
		final AlertDialog effectDialog = effectBuilder.create();

		ImageButton effectButton = findViewById(R.id.photoeff2);
		effectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (photo == null) {
					Toast.makeText(PhotoStatus.this, R.string.mystatus7,
							Toast.LENGTH_SHORT).show();
				} else {
					effectDialog.show();
				}
			}
		});
		ImageButton wideButton = findViewById(R.id.textwide);
		wideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wideText.setVisibility(View.VISIBLE);
				texteditMenu.setVisibility(View.GONE);
			}
		});
		ImageButton borderButton = findViewById(R.id.textborder);
		borderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button opens TextEditor, which needs an image; with no photo loaded, a
				// white cropX by cropY bitmap is created first and kept as photo.
				if (photo == null) {
					photo = Bitmap.createBitmap(cropX, cropY,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(photo);
					canvas.drawColor(Color.WHITE);
				}
				Intent intent = new Intent(PhotoStatus.this, TextEditor.class);
				intent.putExtra("status", status);
				intent.putExtra(KEY_mFACE, mFaceID);
				intent.putExtra(KEY_mSIZE, (int)mSize);
				intent.putExtra(KEY_PHFLAG, phflag);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The photo travels to TextEditor as JPEG bytes at quality 100 in an intent extra.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				intent.putExtra("image", byteArray);
				startActivity(intent);
			}
		});
		String[] textplaces = getResources().getStringArray(R.array.aligntext);
		ArrayAdapter<String> alignAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, textplaces);
		AlertDialog.Builder alignBuilder = new AlertDialog.Builder(this);
		alignBuilder.setTitle(getString(R.string.text_align));
		alignBuilder.setAdapter(alignAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int pos) {
				// Position 0 aligns to the start, 2 to the opposite side, and any other position
				// centers the text.
				if (pos == 0)
					text_align = Layout.Alignment.ALIGN_NORMAL;
				else if (pos == 2)
					text_align = Layout.Alignment.ALIGN_OPPOSITE;
				else
					text_align = Layout.Alignment.ALIGN_CENTER;

				mImageView.setImageBitmap(photo);
				stext = drawText(getApplicationContext(), status, textcolor,
						bordcolor, linespace, mFace, mSize);
				mTextView.setImageBitmap(stext);
			}

		});
		final AlertDialog alignDialog = alignBuilder.create();
		ImageButton alignButton = findViewById(R.id.textplace);
		alignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alignDialog.show();

			}
		});

		// Find Send Button
		Button notifySubmitButton = findViewById(R.id.myButton);
		table = findViewById(R.id.myTable);
		vk = Vkontakte.getInstanceOut(this);
		chkVkWall = new CheckBox(this);
		// Each network's box is shown only when its account is signed in; the same pattern follows
		// for Facebook and Twitter.
		if (vk.isAuthorized()) {
			TableRow row = new TableRow(this);
			chkVkWall.setText(getString(R.string.vkw));
			chkVkWall.setTextColor(Color.BLACK);
			row.addView(chkVkWall);
			table.addView(row);
		} else {
			chkVkWall.setChecked(false);
		}
		// The Facebook SDK is initialized before the wrapper instance is fetched and asked for its
		// login state.
		FacebookSdk.sdkInitialize(this);
		fb = Facebook.getInstanceOut(this);
		chkfb = new CheckBox(this);
		if (fb.isLoggedInFB()) {
			TableRow row = new TableRow(this);
			chkfb.setText(getString(R.string.fbw));
			chkfb.setTextColor(Color.BLACK);
			row.addView(chkfb);
			table.addView(row);
		} else {
			chkfb.setChecked(false);
		}
		tw = Twitter.getInstanceOut(this);
		chktw = new CheckBox(this);
		if (tw.isAuthorized()) {
			TableRow row = new TableRow(this);
			chktw.setText(getString(R.string.tww));
			chktw.setTextColor(Color.BLACK);
			row.addView(chktw);
			table.addView(row);
		} else {
			chktw.setChecked(false);
		}

		notifySubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: a network connection, a status of at least two characters,
				// then a loaded photo; a posting task starts only when all three pass.
				if (!isOnline()) {
					String t = getString(R.string.send_noinet);
					Toast toast = Toast.makeText(getApplicationContext(), t,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (status.length() < 2) {
					Toast.makeText(v.getContext(), R.string.mystatus5,
							Toast.LENGTH_SHORT).show();
				} else if (photo == null) {
					Toast.makeText(v.getContext(), R.string.mystatus7,
							Toast.LENGTH_SHORT).show();
				} else {
					// Banner mode posts through SendMultiPostVK, which splits the image into tiles
					// for VK; otherwise SendMultiPost sends it whole.
					if (phflag == 1)
						new SendMultiPostVK(PhotoStatus.this).execute(); // вызов
																						// асинхронной
																						// задачи
					else
						new SendMultiPost(PhotoStatus.this).execute(); // вызов
																							// асинхронной
																							// задачи

				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoStatus.this.finish();
			}
		});
	}

	private void showProgressDialog() {
		// The dialog is built once and reused across posts; setCancelable(false) keeps it up until
		// a task dismisses it.
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	}

	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Dismissing first keeps a showing dialog from outliving its window when the activity is
	 * destroyed.
	 */
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * This posts the composed image to every ticked network and collects one line per network in
	 * reportText. The activity is held weakly, so the result dialog is skipped once it is gone or
	 * finishing.
	 */
	public class SendMultiPost extends AsyncTask<Integer, Void, Void> {

		/**
		 * Checked in onPostExecute so that no dialog is built for an activity that is gone or
		 * finishing.
		 */
		private final WeakReference<PhotoStatus> mainActivityWeakRef;

		protected SendMultiPost(PhotoStatus mainActivity) {
			mainActivityWeakRef = new WeakReference<PhotoStatus>(mainActivity);
		}

		@Override
		protected void onPreExecute() {
			// Вызывается перед doInBackground(), имеет доступ к ui, без него не
			// стартуем
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Integer... mId) {
			// Теперь это происходит в отдельном от ui-потоке, но мы ограниченны
			// в доступе к ui - напр. Toast.makeText.show() не будет работать!
			// Можно обновлять ui используя Activity.runOnUiThread(Runnable)
			try {
				// reportText and the success flags are activity fields, so they are reset at the
				// start of each run.
				reportText = "";
				vkSuccess = fbSuccess = twSuccess = 0;
				composedPhoto = drawTextToBitmap();
				// The merged image is also written to a file with flag 1, which shows no toast
				// because this runs off the UI thread; Twitter posts from that file path, while VK
				// and Facebook take the bitmap.
				String path = SaveImage(composedPhoto, 1);
				if (PhotoStatus.this.chkVkWall.isChecked()) {
					if (composedPhoto != null)
						postResult = vk.postWithBitmap("", composedPhoto);
					else
						postResult = vk.postToWall(PhotoStatus.this.status);
					// A null result means success; otherwise the returned text is reported as that
					// network's error.
					if (postResult == null) {
						reportText = reportText + getString(R.string.vk) + ": "
								+ getString(R.string.successwall) + "\n";
						vkSuccess = 1;
					} else {
						reportText = reportText + getString(R.string.vk) + ": " + postResult + "\n";
						vkSuccess = 0;
					}
				}
				if (PhotoStatus.this.chkfb.isChecked()) {
					if (composedPhoto != null)
						postResult = fb.postWithBitmap("", composedPhoto);
					else
						postResult = fb.postToWall(PhotoStatus.this.status);
					if (postResult == null) {
						reportText = reportText + getString(R.string.fb) + ": "
								+ getString(R.string.successwall) + "\n";
						fbSuccess = 1;
					} else {
						reportText = reportText + getString(R.string.fb) + ": " + postResult + "\n";
						fbSuccess = 0;
					}
				} 
				if (PhotoStatus.this.chktw.isChecked()) {
					if (path != null)
						postResult = tw.postWithPhoto(PhotoStatus.this.status, path);
					else
						postResult = tw.postToWall(PhotoStatus.this.status);
					if (postResult == null) {
						reportText = reportText + getString(R.string.tw) + ": "
								+ getString(R.string.successwall) + "\n";
						twSuccess = 1;
					} else {
						reportText = reportText + getString(R.string.tw) + ": " + postResult + "\n";
						twSuccess = 0;
					}
				}
				// An empty reportText means no network checkbox was ticked, so the "nothing sent" text is
				// shown and nothing is logged. Logging happens only when htime is positive.
				if ("".equals(reportText))
					reportText = getString(R.string.mystatus3);
				else if (htime > 0)
					addMyStatus(DB_MY, TABLE_LOG, vkSuccess, okSuccess, mmSuccess,
							fbSuccess, twSuccess, status, htime);
				// The temporary file is removed once every ticked network has been tried.
				if (path != null) {
					File file = new File(path);
					file.delete();
				}
			} catch (Exception e) {
				Log.e("tag", "" + e.getMessage());
				// The exception text is appended, so networks reported before it still show in the
				// dialog.
				reportText = reportText + e + "\n";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Вызывается после doInBackground(), имеет доступ к ui
			if (mainActivityWeakRef.get() != null
					&& !mainActivityWeakRef.get().isFinishing()) {
				// Runs on the UI thread: dismisses the progress dialog and shows reportText under
				// a fixed title.
				dismissProgressDialog();
				AlertDialog.Builder added_bld = new AlertDialog.Builder(
						mainActivityWeakRef.get());
				added_bld
						.setMessage(reportText)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									// OK may show an interstitial, depending on
									// ShowIntAds.show_ads, before the dialog closes.
									public void onClick(
											DialogInterface dialog, int id) {
										// ads
										boolean iads = ShowIntAds.show_ads(
												PhotoStatus.this, 1);
										if (iads)
											ShowIntAds.displayInterstitial(
													PhotoStatus.this,
													PhotoStatus.this.interstitial);
										// end ads
										dialog.cancel();
									}
								});
				AlertDialog alert = added_bld.create();
				alert.setTitle(R.string.mystatus2);
				alert.show();
			}
		}

	}

	/**
	 * Same flow as SendMultiPost; only the VK branch differs, posting the image as four square
	 * tiles.
	 */
	public class SendMultiPostVK extends AsyncTask<Integer, Void, Void> {

		private final WeakReference<PhotoStatus> mainActivityWeakRef;

		protected SendMultiPostVK(PhotoStatus mainActivity) {
			mainActivityWeakRef = new WeakReference<PhotoStatus>(mainActivity);
		}

		@Override
		protected void onPreExecute() {
			// Вызывается перед doInBackground(), имеет доступ к ui, без него не
			// стартуем
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Integer... mId) {
			// Теперь это происходит в отдельном от ui-потоке, но мы ограниченны
			// в доступе к ui - напр. Toast.makeText.show() не будет работать!
			// Можно обновлять ui используя Activity.runOnUiThread(Runnable)
			try {
				reportText = "";
				vkSuccess = fbSuccess = twSuccess = 0;
				composedPhoto = drawTextToBitmap();
				String path = SaveImage(composedPhoto, 1);
				if (PhotoStatus.this.chkVkWall.isChecked()) {
					if (composedPhoto != null) {
						// Example: the image is scaled to 397 by 97, and 97 by 97 tiles are cut at
						// x = 0, 100, 200 and 300, leaving 3-pixel gaps; the last tile ends at 300
						// + 97 = 397, the exact width.
						Bitmap bMapScaled = Bitmap.createScaledBitmap(composedPhoto,
								397, 97, true);
						Bitmap[] bitmapsArray = new Bitmap[4];
						bitmapsArray[0] = Bitmap.createBitmap(bMapScaled, 0, 0,
								97, 97);
						bitmapsArray[1] = Bitmap.createBitmap(bMapScaled, 100,
								0, 97, 97);
						bitmapsArray[2] = Bitmap.createBitmap(bMapScaled, 200,
								0, 97, 97);
						bitmapsArray[3] = Bitmap.createBitmap(bMapScaled, 300,
								0, 97, 97);
						// Tiles are passed right to left, the rightmost tile first.
						postResult = vk.photoStatus(
								"",
								bitmapsArray[3],
								bitmapsArray[2], 
								bitmapsArray[1], 
								bitmapsArray[0]);
					} else
						postResult = vk.postToWall(PhotoStatus.this.status);
					if (postResult == null) {
						reportText = reportText + getString(R.string.vk) + ": "
								+ getString(R.string.successwall) + "\n";
						vkSuccess = 1;
					} else {
						reportText = reportText + getString(R.string.vk) + ": " + postResult + "\n";
						vkSuccess = 0;
					}
				}
				if (PhotoStatus.this.chkfb.isChecked()) {
					if (composedPhoto != null)
						postResult = fb.postWithBitmap("", composedPhoto);
					else
						postResult = fb.postToWall(PhotoStatus.this.status);
					if (postResult == null) {
						reportText = reportText + getString(R.string.fb) + ": "
								+ getString(R.string.successwall) + "\n";
						fbSuccess = 1;
					} else {
						reportText = reportText + getString(R.string.fb) + ": " + postResult + "\n";
						fbSuccess = 0;
					}
				}
				if (PhotoStatus.this.chktw.isChecked()) {
					if (path != null)
						postResult = tw.postWithPhoto(PhotoStatus.this.status, path);
					else
						postResult = tw.postToWall(PhotoStatus.this.status);
					if (postResult == null) {
						reportText = reportText + getString(R.string.tw) + ": "
								+ getString(R.string.successwall) + "\n";
						twSuccess = 1;
					} else {
						reportText = reportText + getString(R.string.tw) + ": " + postResult + "\n";
						twSuccess = 0;
					}
				}
				if ("".equals(reportText))
					reportText = getString(R.string.mystatus3);
				else if (htime > 0)
					addMyStatus(DB_MY, TABLE_LOG, vkSuccess, okSuccess, mmSuccess,
							fbSuccess, twSuccess, status, htime);
				if (path != null) {
					File file = new File(path);
					file.delete();
				}
			} catch (Exception e) {
				Log.e("tag", "" + e.getMessage());
				reportText = reportText + e + "\n";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Вызывается после doInBackground(), имеет доступ к ui
			if (mainActivityWeakRef.get() != null
					&& !mainActivityWeakRef.get().isFinishing()) {
				dismissProgressDialog();
				AlertDialog.Builder added_bld = new AlertDialog.Builder(
						mainActivityWeakRef.get());
				added_bld
						.setMessage(reportText)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// ads
										boolean iads = ShowIntAds.show_ads(
												PhotoStatus.this, 1);
										if (iads)
											ShowIntAds.displayInterstitial(
													PhotoStatus.this,
													PhotoStatus.this.interstitial);
										// end ads
										dialog.cancel();
									}
								});
				AlertDialog alert = added_bld.create();
				alert.setTitle(R.string.mystatus2);
				alert.show();
			}
		}

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connecting network counts as online; no active network gives false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled or failed step leaves photo and the temporary files as they were.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {

		case PICK_FROM_CAMERA:

			// The camera wrote to mImageCaptureUri, which doCrop uses as the crop source.
			doCrop(PICK_FROM_CAMERA);

			break;

		case CROP_FROM_CAMERA:

			if (data != null) {
				// An external crop writes to the temp file named by getTempUri, so the result is
				// read from that file, not from data.
				File tempFile = getTempFile();

				processPhotoUpdate(tempFile);

				// delete temporary file
				if (mImageCaptureUri != null) {
					// The camera capture is deleted after cropping; the exists check skips a Uri
					// whose path names no file, as with a gallery content Uri.
					File f = new File(mImageCaptureUri.getPath());
					if (f.exists()) {
						f.delete();
					}
				}
			}
			break;

		case PICK_FROM_FILE:

			if (data != null) {
				// The gallery Uri is kept, and its content is copied into the temp file, which the
				// in-app cropper reads when no external crop activity exists.
				mImageCaptureUri = data.getData();
				try {

					InputStream inputStream = null;
					inputStream = getContentResolver().openInputStream(
							data.getData());

					FileOutputStream fileOutputStream = new FileOutputStream(
							getTempFile());

					copyStream(inputStream, fileOutputStream);

					fileOutputStream.close();

					inputStream.close();

				} catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}

				doCrop(PICK_FROM_FILE);
			}
			break;

		case CODE_CROP_IMAGE:
			if (data != null) {
				// The in-app CropImage returns the cropped file's path in the image-path extra.
				String path = data.getStringExtra("image-path");
				if (path != null) {
					File tempFile = new File(path);
					processPhotoUpdate(tempFile);
				}
			}
			break;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller must close both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Chooses the cropper: with no activity for the crop action the in-app CropImage is used, with
	 * exactly one that activity is started directly, and with several the user picks from a
	 * dialog.
	 */
	private void doCrop(int pickFrom) {

		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*"); // Sets the type of the intent starting the
									// new activity

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, 0); // Gets information about activities capable of
							// performing the specified intent action

		int size = list.size();

		if (size == 0) {

			Intent i = new Intent(this, CropImage.class);
			// The gallery image was copied into the temp file, while a camera capture is read from
			// its own file.
			if (pickFrom == PICK_FROM_FILE)
				i.putExtra("image-path", getTempFile().getPath());
			else
				i.putExtra("image-path", mImageCaptureUri.getPath());
			i.putExtra("scale", true);
			i.putExtra("outputX", cropX);
			i.putExtra("outputY", cropY);
			i.putExtra("aspectX", aspectX);
			i.putExtra("aspectY", aspectY);
			startActivityForResult(i, CODE_CROP_IMAGE);

		} else {

			intent.setData(mImageCaptureUri);

			intent.putExtra("crop", "true");
			intent.putExtra("outputX", cropX);
			intent.putExtra("outputY", cropY);
			intent.putExtra("aspectX", aspectX);
			intent.putExtra("aspectY", aspectY);
			intent.putExtra("scale", true);
			// With return-data false and an output Uri, the cropper writes to the temp file
			// instead of returning a bitmap, and CROP_FROM_CAMERA then reads that file.
			intent.putExtra("return-data", false);
			intent.putExtra("output", getTempUri());
			intent.putExtra("output", getTempUri());
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

			if (size == 1) {

				// The copy is pinned to the single matching activity so that no chooser appears.
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);

				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));

				startActivityForResult(i, CROP_FROM_CAMERA);

			} else {

				for (ResolveInfo res : list) {

					final CropOption co = new CropOption();

					co.title = getPackageManager().getApplicationLabel(
							res.activityInfo.applicationInfo);
					co.icon = getPackageManager().getApplicationIcon(
							res.activityInfo.applicationInfo);
					co.appIntent = new Intent(intent);

					co.appIntent
							.setComponent(new ComponentName(
									res.activityInfo.packageName,
									res.activityInfo.name));

					cropOptions.add(co);

				}

				CropOptionAdapter adapter = new CropOptionAdapter(
						getApplicationContext(), cropOptions);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.crop_app));
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								startActivityForResult(
										cropOptions.get(item).appIntent,
										CROP_FROM_CAMERA);
							}
						});

				// Cancelling the chooser ends the chain with no crop and forgets the capture Uri.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (mImageCaptureUri != null) {
							mImageCaptureUri = null;
						}
					}
				});

				AlertDialog alert = builder.create();

				alert.show();

			}
		}
	}

	public Bitmap drawTextToBitmap_old() {
		try {
			Bitmap result1 = Bitmap.createBitmap(mDragLayer.getWidth(),
					mDragLayer.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas1 = new Canvas(result1);
			// Draw background
			canvas1.drawColor(Color.WHITE);
			Bitmap result = Bitmap.createBitmap(mDragLayer.getWidth(),
					mDragLayer.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			mDragLayer.draw(canvas);

			Bitmap result2 = Bitmap.createBitmap(mDragLayer.getWidth(),
					mDragLayer.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(result2);
			canvas2.drawBitmap(result1, new Matrix(), null);
			canvas2.drawBitmap(result, new Matrix(), null);
			return result2;
		} catch (Exception e) {
			return null;
		}

	}
	/**
	 * Merges the photo and the text bitmap into a cropX by cropY image; any exception, such as one
	 * from a null photo, gives null, which is why callers check photo first.
	 */
	public Bitmap drawTextToBitmap() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Offset in view pixels, scaled by mc below; for example, left 100 with mc about 1.46
			// draws the text at x about 146 in the output.
			float left=prefs.getInt("left_text", mCoordinatesTemp[0]);
			float top=prefs.getInt("top_text", mCoordinatesTemp[1]);
			Bitmap result1 = Bitmap.createBitmap(cropX,cropY, Bitmap.Config.ARGB_8888);
			Canvas canvas1 = new Canvas(result1);
			// Draw background
			canvas1.drawColor(Color.WHITE);
			Bitmap result2 = Bitmap.createBitmap(cropX,cropY, Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(result2);
			canvas2.drawBitmap(photo, new Matrix(), null);
			canvas2.drawBitmap(stext, mc*left, mc*top, null);
			// The photo-and-text layer is drawn over a white layer, so any transparent pixels come
			// out white in the saved JPEG.
			Bitmap result_end = Bitmap.createBitmap(cropX,cropY, Bitmap.Config.ARGB_8888);
			Canvas canvas3 = new Canvas(result_end);
			canvas3.drawBitmap(result1, new Matrix(), null);
			canvas3.drawBitmap(result2, new Matrix(), null);
			return result_end;
		} catch (Exception e) {
			return null;
		}

	}
	/**
	 * Renders mText into a transparent cropX by cropY bitmap, wrapped and centered vertically,
	 * with a shadow from the static fields and an optional outline; any exception, for example
	 * from a null mText, returns null.
	 */
	public Bitmap drawText(Context context, String mText, int mTextColor,
			int mBorderColor, int lineSpacing, Typeface font,
			float fontsize) {
		try {
			Resources resources = context.getResources();
			float scale = resources.getDisplayMetrics().density;
			Bitmap result2 = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result2);
			TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			// Example: size 18 at density 2 gives 36-pixel text.
			mTextPaint.setTextSize(fontsize * scale);
			mTextPaint.setTypeface(font);
			mTextPaint.setColor(mTextColor);
			mTextPaint.setShadowLayer(shadowSize, shadowH, shadowV,
					shadowcolor);
			Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
			TextPaint strokePaint = new TextPaint();
			if (borderSize > 0) {
				strokePaint.setAntiAlias(true);
				strokePaint.setColor(mBorderColor);
				strokePaint.setTextSize(fontsize * scale);
				strokePaint.setTypeface(font);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(borderSize);
				Rect bounds1 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				strokePaint.getTextBounds(mText, 0, mText.length(), bounds1);
			}
			// The wrap width is the bitmap width minus mWide: 700 - 20 = 680 pixels with the
			// defaults.
			StaticLayout mTextLayout = new StaticLayout(mText, mTextPaint,
					canvas.getWidth() - mWide, text_align, (1 + linespace),
					(float) 1.0, false);
			int txtHeight = mTextLayout.getHeight();
			canvas.save();
			int x = mWide / 2;
			// Centers the block vertically: with 420 rows and a 100-pixel block, y = 160; a block
			// taller than the bitmap gives a negative y and is clipped at top and bottom.
			int y = (result2.getHeight() - txtHeight) / 2;
			// Draw the text
			canvas.translate(x, y);
			canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas
					.getHeight()));
			mTextLayout.draw(canvas);

			// Draw the border
			if (borderSize > 0) {
				// The outline uses the same width, alignment and spacing as the fill, so the
				// glyphs line up, and it is drawn after the fill so it sits on top.
				StaticLayout mTextLayout2 = new StaticLayout(mText, strokePaint,
						(canvas.getWidth() - mWide), text_align, (1 + linespace),
						(float) 1.0, false);
				mTextLayout2.draw(canvas);
			}
			canvas.restore();
			return result2;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Inserts one log row stamped in Unix seconds, then prunes the table; for example, with a
	 * current time of 2,000,000 and htime 604800, rows whose data is below 1,395,200 are deleted.
	 */
	public void addMyStatus(String db, String table, int vk, int ok,
			int mm, int fb, int tw, String status, int htime) {
		ExternalDbOpenHelper extHelper = new ExternalDbOpenHelper(
				getApplicationContext(), db);
		SQLiteDatabase database = extHelper.openDataBase();
		ContentValues values = new ContentValues();
		long currentTime1 = System.currentTimeMillis() / 1000; // unixtime
		int currentTime = (int)currentTime1;
		values.put("statustext", status);
		values.put("vk", vk);
		values.put("ok", ok);
		values.put("mm", mm);
		values.put("fb", fb);
		values.put("tw", tw);
		values.put("data", currentTime);
		database.insert(table, null, values);
		int t = currentTime - htime;
		String where = "data < " + t; // ищем данные по условию
		database.delete(table, where, null);
		extHelper.close();
	}

	@Override
	public void onColorChanged(String key, int color) {
		// The fill color replaces photo with a solid bitmap of that color, discarding the loaded
		// image; originalPhoto is left as it was, so effect 0 brings the image back.
		if (key == "fill") {
			photo = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(photo);
			canvas.drawColor(color);
			backcolor = color;
		} else if (key == "border") {
			bordcolor = color;
		} else {
			textcolor = color;
		}
		mImageView.setImageBitmap(photo);
		stext = drawText(getApplicationContext(), status, textcolor,
				bordcolor, linespace, mFace, mSize);
		mTextView.setImageBitmap(stext);
	}

	/**
	 * Opens the picker on the current color for the key, with the alpha slider shown; the picker
	 * reports back through onColorChanged with the same key. Always returns false.
	 */
	private boolean ColorDialog(String key) {
		int color;
		if (key == "fill") {
			color = backcolor;
		} else if (key == "border") {
			color = bordcolor;
		} else {
			color = textcolor;
		}

		mDialog = new ColorPickerDialog(this, key, color);
		mDialog.setOnColorChangedListener(this, key);
		boolean mAlphaSliderEnabled = true;
		boolean mHexValueEnabled = false;
		if (mAlphaSliderEnabled)
			mDialog.setAlphaSliderVisible(true);
		if (mHexValueEnabled)
			mDialog.setHexValueEnabled(true);
		mDialog.show();
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Rereading on every resume lets values saved under these keys while another screen was in
		// front take effect on return, and the text is redrawn with them.
		textcolor = prefs.getInt("text_color", Color.BLACK);
		bordcolor = prefs.getInt("border_color", Color.BLACK);
		shadowcolor = prefs.getInt("shadow_color", Color.BLACK);
		borderSize = prefs.getInt("border_size", 2);
		shadowSize = prefs.getInt("shadow_size", 2);
		shadowH = prefs.getInt("shadowH", 0);
		shadowV = prefs.getInt("shadowV", 0);
		mImageView.setImageBitmap(photo);
		stext = drawText(getApplicationContext(), status, textcolor,
				bordcolor, linespace, mFace, mSize);
		mTextView.setImageBitmap(stext);
	}

	/**
	 * Each call writes a new file named from the current time in milliseconds, cast to int, and
	 * replaces any file with that name. It returns the absolute path, or null after a failure
	 * (with a toast for flag 0, as the send tasks call it off the UI thread).
	 */
	private String SaveImage(Bitmap finalBitmap, int flag) {

		String root = Environment.getExternalStorageDirectory().toString();
		java.io.File myDir = new java.io.File(root + "/Statusesinfo");
		myDir.mkdirs();
		int n = (int) (System.currentTimeMillis());
		String fname = "Image_status-" + n + ".jpg";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		String currentPhotoPath;
		try {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			currentPhotoPath = file.getAbsolutePath();
			File f = new File(currentPhotoPath);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);

			FileOutputStream out = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// The media scanner is told about the file only after it is written and closed, so the
			// gallery indexes the finished image.
			this.sendBroadcast(mediaScanIntent);
			if (flag == 0)
				Toast.makeText(this,
						getString(R.string.mystatus8) + " " + root
								+ "/Statusesinfo/" + fname, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			if (flag == 0)
				Toast.makeText(this, R.string.mystatus9, Toast.LENGTH_SHORT).show();
			return null;
		}
		return currentPhotoPath;
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Prefers tempPhoto.jpg in the external storage root, created if missing; without mounted
	 * storage it falls back to the capture Uri's path, or to null when there is none.
	 */
	private File getTempFile() {
		File file = null;
		if (isSDCARDMounted()) {

			file = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(thiz, R.string.set_db, Toast.LENGTH_LONG).show();
			}
		} else {
			if (mImageCaptureUri != null)
				file = new File(mImageCaptureUri.getPath());
		}
		return file;
	}

	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * The bitmap is decoded off the UI thread. The result is stored in both photo and originalPhoto, so
	 * the "original" effect can restore it later.
	 */
	private void processPhotoUpdate(File tempFile) {

		// onPostExecute runs on the UI thread, so the views can be updated directly there.
		ProcessProfilePhotoTask task = new ProcessProfilePhotoTask() {
			@Override
			protected void onPostExecute(Bitmap result) {
				photo = result;
				originalPhoto = result;
				mImageView.setImageBitmap(photo);
				stext = drawText(getApplicationContext(), status,
						textcolor, bordcolor, linespace, mFace,
						mSize);
				mTextView.setImageBitmap(stext);
			}
		};

		task.execute(tempFile);
	}

	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		if (Build.VERSION.SDK_INT < 11) {
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				res = cursor.getString(column_index);
			}
		} else {
			Cursor cursor = null;
			cursor = getContentResolver().query(contentUri, proj, null, null,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				int column_index = (cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				if (column_index >= 0)
					res = cursor.getString(column_index);

			}
			if (cursor != null)
				cursor.close();
		}

		return res;
	}

	/**
	 * Scales to newHeight density-independent pixels while keeping the aspect ratio; for example,
	 * newHeight 100 at density 2 gives h = 200, and a 700 by 420 photo becomes 333 by 200.
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight,
			Context context) {

		final float densityMultiplier = context.getResources()
				.getDisplayMetrics().density;

		int h = (int) (newHeight * densityMultiplier);
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

		photo = Bitmap.createScaledBitmap(photo, w, h, true);

		return photo;
	}

	/**
	 * Drag and drop handling
	 */

	public void onClick(View v) {
		if (mLongClickStartsDrag) {
			toast("Press and hold to drag an image.");
		}
	}

	/**
	 * Starts a drag only in long-click mode and only in touch mode; otherwise it returns false, so
	 * the long click is not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		// do not start drag automatically
		if (mLongClickStartsDrag) {
			// Are we in touch mode?
			if (!v.isInTouchMode()) {
				toast("isInTouchMode returned false. "
						+ "Try touching the view again.");
			} else {
				// Start the data source from a long-click
				return startDrag(v);
			}
		}
		return false; // let controller consume touch event
	}

	/**
	 * In the default mode a touch down starts the drag and returns true, which consumes the down
	 * event; every other action returns false.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mLongClickStartsDrag) {
			// Long click starts the drag, let it handle the touch
			return false;
		} else {
			// On touch down, start the drag
			final int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				return startDrag(v);
			}
		}
		return false;// let controller consume touch event
	}

	/**
	 * The view is passed both as the dragged view and as its drag info, with a move action; this
	 * always returns true.
	 */
	public boolean startDrag(View v) {
		View dragInfo = v;
		mDragController.startDrag(v, mDragLayer, dragInfo,
				DragController.DRAG_ACTION_MOVE);
		return true;
	}

	public void toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs only when Debugging is true, and it is false, so calls log nothing.
	 */
	public void trace(String msg) {
		if (Debugging)
			Log.d(this.getClass().getSimpleName(), msg);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == wideSBar) {// wide of text
			// Example: progress 0 gives a width cut of 20 and progress 10 gives 30; the larger the
			// cut, the narrower the text block.
			mWide = progress + 20;
			stext = drawText(getApplicationContext(), status,
					textcolor, bordcolor, linespace, mFace, mSize);
			mTextView.setImageBitmap(stext);
		}
		if (seekBar == sizeSBar) {// size of text
			// Example: progress 0 gives size 12, and progress 3 gives 18.
			mSize = (float) (progress * 2 + 12);
			stext = drawText(getApplicationContext(), status, textcolor,
					bordcolor, linespace, mFace, mSize);
			mTextView.setImageBitmap(stext);

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Values are saved once the user releases the bar, not on each change; no code in this class
	 * reads these two keys back.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (seekBar == wideSBar) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("wide_text", mWide);
			editor.commit();
		}
		if (seekBar == sizeSBar) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("text_size", mSize);
			editor.commit();
		}
	}
}
