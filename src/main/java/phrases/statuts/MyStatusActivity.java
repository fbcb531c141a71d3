/*
 * Implements a compose screen where a status text, optionally with an attached image, is typed and
 * then posted to every checked network, saved as a favourite or to history, copied, shared, or
 * handed to PhotoStatus. onCreate reads the launch intent to prefill text or image, adds one
 * checkbox row per authorized service, and wires the buttons. Image pickers and speech input
 * report back through onActivityResult, which sets the shared fields path and mImageCaptureUri.
 * The post button checks the text through charChanged and then runs SendMultiPost. SendMultiPost
 * reads status, path and the checkboxes, posts to each checked service, writes to the "mystatuses"
 * database, and reports the outcome in a dialog.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.Facebook;
import phrases.statuts.moimir.MoiMir;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.odnoklassniki.Odnoklass;
import phrases.statuts.twitter.Twitter;
import phrases.statuts.vkontakte.Vkontakte;

/**
 * The activity holds all compose state in instance fields, and the inner SendMultiPost task reads
 * and writes those fields directly rather than taking them as parameters.
 */
public class MyStatusActivity extends Activity {
	private static final String TABLE_MY = "mystatuses";
	private static final String DB_MY = "mystatuses";
	private static final String TABLE_LOG = "statuslog";

	/**
	 * General character limit shown by the counter; charChanged switches to 140 or 110 when the VK
	 * status or Twitter box is checked.
	 */
	private static final int maxlength = 250;

	static final String KEY_STATUS = "status";
	static final String KEY_ACT = "act";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * camera, gallery and speech results apart.
	 */
	private final static int PICK_FROM_CAMERA = 1;
	private final static int PICK_FROM_FILE = 2;
	private final static int PICK_FROM_MIC = 3;
	
	private EditText etStatus;
	private ImageView mImageView;	
	/**
	 * Path of the attached image, or null when there is none. SendMultiPost and charChanged both
	 * treat null as "text only", and delPic's visibility follows this field.
	 */
	private String path;	
	private File file;
	private InterstitialAd interstitial;
	
	/**
	 * Set to the camera output file before the capture intent starts, so onActivityResult can read
	 * the photo back; also passed to shareImagePlus when posting an image through PlusShare.
	 */
	private Uri mImageCaptureUri;
	private TextView charCount;
	private ImageView delText,delPic;
	
	private String TAG;
	/**
	 * Request code for the PlusShare intents; onActivityResult returns early for it, so such
	 * results never touch the image or text state.
	 */
	private static final int REQUEST_CODE_INTERACTIVE_POST = 4;
	static final String KEY_PATH = "img_path";
	static final String KEY_PHFLAG = "phflag";
	
	private Vkontakte vk = null;
	private Odnoklass ok = null;
	private MoiMir mm = null;
	private Facebook fb = null;
	private Twitter tw = null;
	
	/**
	 * Error text from the last service call, or null when that call succeeded; SendMultiPost
	 * overwrites it for each checked service.
	 */
	String postResult;
	CheckBox chkVkStatus,chkVkWall,chkok,chkmm,chkfb,chktw,chkgp,chkfvr;
	TableLayout table;
	/**
	 * Text that SendMultiPost posts. The post button copies it from etStatus just before starting
	 * the task, so later edits do not change a post already in progress.
	 */
	String status;
	String reportText = "";
	
	/**
	 * History retention in seconds, read from the "htime" preference. addMyStatus deletes rows
	 * older than now minus this value, and a value of 0 or less turns history saving off.
	 */
	int htime;
	Handler handler;
	/**
	 * Per-service 1/0 outcome flags written into the history row by addMyStatus; doInBackground
	 * resets them to 0 at the start of each run.
	 */
	int vkSuccess = 0;
	int okSuccess = 0;
	int mmSuccess = 0;
	int fbSuccess = 0;
	int twSuccess = 0;
	int gpSuccess = 0;
	
	ProgressDialog pdialog;
	
	// updates the free characters counter while typing
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			charChanged(s.length());
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A permit-all thread policy keeps StrictMode from flagging disk or network work done on
		// the main thread.
		if (Build.VERSION.SDK_INT > 9 ) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so it is parsed here; the default 604800 is read
		// as seconds by addMyStatus.
		String htim = preferences.getString("htime", "604800");
		htime = Integer.parseInt(htim);
		
		setContentView(R.layout.mystatus);

//add title		
        String title = getString(R.string.app_name);
		final TextView titleView = findViewById(R.id.hello);
		titleView.setText(title);

		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(MyStatusActivity.this, adView));
		
		adView.loadAd(adRequest);
		interstitial = new InterstitialAd(this);
		ShowIntAds.create_iads(this, interstitial);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		mImageView = findViewById(R.id.image);
		delText = findViewById(R.id.delText);
		delPic = findViewById(R.id.delPic); 
		delPic.setVisibility(View.GONE);
		
		// The gallery main screen can start this activity with an image path. The image is decoded
		// here so an unreadable file never stays attached.
		path = intent.getStringExtra(KEY_PATH);//open from gallery main screen
		if (path != null) {
			 File file = new File(path);
			 Bitmap bm = decodeFile(file);
			// decodeFile returns null on any IOException. Clearing path in that case keeps
			// SendMultiPost from uploading a file that could not be read.
			if (bm == null) {
				path = null;
			}else{
				 mImageView.setImageBitmap(bm);
				 delPic.setVisibility(View.VISIBLE);
			}
		 }
		
		// A share from another app wins over the internal extras: plain text fills status, and an
		// image goes through handleSendImage, which sets path and the preview.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {//open to send
				status = intent.getStringExtra(Intent.EXTRA_TEXT);
			} else if (type.startsWith("image/")) {
				handleSendImage(intent); 
	        } 
	    }else{
			status = intent.getStringExtra(KEY_STATUS);
			// act == 1 means the statuses list opened this screen. A chooser lets the user post
			// from here, open PhotoStatus with the text, or return to Main.
			final int act = intent.getIntExtra(KEY_ACT, 0);//open from statuses window
			if(act==1){
				String [] actchoose = {getString(R.string.postit),getString(R.string.imgstatus),getString(R.string.mainpage)};
				ArrayAdapter<String> actAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, actchoose);
				
			    AlertDialog.Builder actBuilder = new AlertDialog.Builder(this);
			        actBuilder.setTitle(getString(R.string.choose));
			        actBuilder.setAdapter(actAdapter, new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int item) {
			        	// Choosing item 0 does nothing beyond closing the chooser, which leaves
			        	// the text on this screen ready to post.
			        	if (item == 0) {//post from this screen
			        	}else if (item == 1) {//photostatus						        		
			        		Intent mIntent = new Intent(MyStatusActivity.this, PhotoStatus.class);
			        		mIntent.putExtra(KEY_STATUS, status);
			        		startActivity(mIntent);
			   		    	finish();
			        	}else if (item == 2) {//mainpage
			        	    showActivity(phrases.statuts.Main.class);
					        finish();
			        	}
			        }}).show();
			}
		}
		
		// The clear-text button is only offered when there is prefilled text; charChanged shows it
		// again once anything is typed.
		if(status!=null){
			delText.setVisibility(View.VISIBLE);
		}else{
			delText.setVisibility(View.GONE);
		}
		
		chkfvr = findViewById(R.id.chkfvr);
		
		ImageButton btAuth = findViewById(R.id.btAuth);
		Button backButton = findViewById(R.id.backlist);
		etStatus = findViewById(R.id.statusSend);
		etStatus.setText(status);
		charCount = findViewById(R.id.charCount);
		// Seeds the counter against the general limit because no checkbox is checked yet; for
		// example, a 30-character status shows 220.
		if(status!=null)
			charCount.setText(String.valueOf(maxlength - status.length()));
		else
			charCount.setText(String.valueOf(maxlength));
			
		// The watcher is attached only after the initial setText and before any other text change.
		// charChanged dereferences chkVkStatus and chktw, which are created further down, so
		// firing it earlier would fail.
		etStatus.addTextChangedListener(mTextEditorWatcher);	    
		
		// Stops a scrolling parent from taking the gesture while the multi-line field is dragged,
		// then hands interception back on ACTION_UP. Returning false lets the EditText still
		// process the touch itself.
		etStatus.setOnTouchListener(new View.OnTouchListener() {//scroll edittext
            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.statusSend) {
                    v.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()
                            & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                }
                return false;
            }
        });
		
		Button myButton = findViewById(R.id.myButton);
		table = findViewById(R.id.myTable);
        
        final String [] items			= new String [] {getString(R.string.picfromcam),getString(R.string.picfromsd)};
        ArrayAdapter<String> adapter	= new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder		= new AlertDialog.Builder(this);
            
        builder.setTitle(getString(R.string.selectimg));
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
            	if(item == 0){//from cam            	
            		// The camera writes to a fixed file under Statusesinfo/photos. Any old copy is
            		// deleted first so a cancelled capture cannot leave a stale photo behind, and
            		// the Uri is kept in mImageCaptureUri for onActivityResult.
            		Intent intent 	 = new Intent("android.media.action.IMAGE_CAPTURE");
        			String root = Environment.getExternalStorageDirectory().toString();
        			File myDir = new File(root + "/Statusesinfo/photos/");
        			myDir.mkdirs();
        			String fname = "tmp_avatar.jpg";
        			file = new File(myDir, fname);
        			if (file.exists()) file.delete();

        			mImageCaptureUri = Uri.fromFile(file);
            		
            		try {
            			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            			intent.putExtra("return-data", true);
            			startActivityForResult(intent, PICK_FROM_CAMERA);
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
                    		
                    dialog.cancel();
                }else {//from sd
                	// Gallery pick; the chosen content Uri comes back in onActivityResult as
                	// PICK_FROM_FILE.
                	Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                	startActivityForResult(intent, PICK_FROM_FILE);
                }            
            }
        });
        // The image-source dialog is built once and reused each time the upload button is tapped.
        final AlertDialog dialog = builder.create();
        ImageButton upload = findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	dialog.show();
            }
        });
        
        
        final String [] phstatuses			= getResources().getStringArray(R.array.phstatuses);
        ArrayAdapter<String> phstatusAdapter	= new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                phstatuses);
            AlertDialog.Builder phstatusBuilder	= new AlertDialog.Builder(this);
            
            phstatusBuilder.setTitle(getString(R.string.choose));
            phstatusBuilder.setAdapter( phstatusAdapter, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int item ) {
                	// Reads the current field text rather than the status field, and requires at
                	// least 2 characters before any of the four actions runs.
                	final String status = etStatus.getText().toString();
        			if (status.length() < 2) //no status
        				createToast(getString(R.string.mystatus5));
        			else if (item == 0) {//save as image							
						if(isOnline()){
							Intent mIntent = new Intent(MyStatusActivity.this, PhotoStatus.class);
	                		mIntent.putExtra(KEY_STATUS, status);	
	                		// KEY_PHFLAG = 1 separates "save as image" from "create image" (item
	                		// 1), which starts PhotoStatus with the same text but no flag. Both
	                		// need a connection and close this screen.
	                		mIntent.putExtra(KEY_PHFLAG, 1);
	                		startActivity(mIntent);
	                		createToast(getString(R.string.send_phst));
	                		finish();
	                	}else{//no internet
	                		String reportText = getString(R.string.send_noinet);
	                		createToast(reportText);
	                	}
					}else if (item == 1) {//create image							
						if(isOnline()){
							Intent mIntent = new Intent(MyStatusActivity.this, PhotoStatus.class);
	                		mIntent.putExtra(KEY_STATUS, status);	
	                		startActivity(mIntent);
	                		createToast(getString(R.string.send_ph));
	                		finish();
	                	}else{//no internet
	                		String reportText = getString(R.string.send_noinet);
	                		createToast(reportText);
	                	}
					}else if (item == 2) {//copy to clipboard
                        CharSequence reportText = getString(R.string.send_copy);
                        // Below API 11 only the deprecated android.text.ClipboardManager exists;
                        // later versions use ClipData on the content clipboard service.
                        if(Build.VERSION.SDK_INT < 11) {//copy to clipboard
    	                	ClipboardManager clippy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    	                	clippy.setText(status);
    	                } else {
    	                	android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
    	                	getSystemService(CLIPBOARD_SERVICE);
    	                	android.content.ClipData clip = android.content.ClipData
    	          				      .newPlainText("simple text", status);
    	                	clipboard.setPrimaryClip(clip);
    	                }	                        	     
                        createToast(reportText);               
					}else if (item == 3) {//share                       	
		       			Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        startActivity(Intent.createChooser(shareIntent,
                        		getString(R.string.send_share2)));    	                    		             
		                CharSequence reportText = getString(R.string.send_share);
		                createToast(reportText);
		        	}                
                }
            });
        	final AlertDialog phstatusDialog	= phstatusBuilder.create();
        	ImageButton phstatus = findViewById(R.id.phstatus);
            		phstatus.setOnClickListener(new View.OnClickListener() {

			            public void onClick(View v) {
			            	phstatusDialog.show();
			            }
        	});
			

		// Each service gets a checkbox, but a table row only when it reports itself authorized. A
		// checkbox left out of the table stays unchecked, so SendMultiPost skips that service.
		vk = Vkontakte.getInstanceOut(this); 
		chkVkStatus = new CheckBox(this);
		if(vk.isAuthorized()){
			TableRow row1 = new TableRow(this);		
			chkVkStatus.setText(getString(R.string.vks));
			chkVkStatus.setTextColor(Color.BLACK);
			row1.addView(chkVkStatus);
			table.addView(row1);
		}else{
			chkVkStatus.setChecked(false);
		}
		chkVkWall = new CheckBox(this);
		if(vk.isAuthorized()){
			TableRow row1 = new TableRow(this);		
			chkVkWall.setText(getString(R.string.vkw));
			chkVkWall.setTextColor(Color.BLACK);
			row1.addView(chkVkWall);
			table.addView(row1);
		}else{
			chkVkWall.setChecked(false);
		}
				
		ok = Odnoklass.getInstanceOut(this); 
		chkok = new CheckBox(this);
		if(ok.isAuthorized()){
			TableRow row2 = new TableRow(this);		
			chkok.setText(getString(R.string.oks));
			chkok.setTextColor(Color.BLACK);
			row2.addView(chkok);
			table.addView(row2);
		}else{
			chkok.setChecked(false);
		}
		
		mm = MoiMir.getInstanceOut(this); 
		chkmm = new CheckBox(this);
		if(mm.isAuthorized()){
			TableRow row3 = new TableRow(this);		
			chkmm.setText(getString(R.string.mmw));
			chkmm.setTextColor(Color.BLACK);
			row3.addView(chkmm);
			table.addView(row3);
		}else{
			chkmm.setChecked(false);
		}
		
		// The Facebook SDK is initialised before Facebook.getInstanceOut and isLoggedInFB are
		// called.
		FacebookSdk.sdkInitialize(this);
		fb = Facebook.getInstanceOut(this); 
		chkfb = new CheckBox(this);
		if(fb.isLoggedInFB()){
			TableRow row4 = new TableRow(this);		
			chkfb.setText(getString(R.string.fbw));
			chkfb.setTextColor(Color.BLACK);
			row4.addView(chkfb);
			table.addView(row4);
		}else{
			chkfb.setChecked(false);
		}

		tw = Twitter.getInstanceOut(this); 
		chktw = new CheckBox(this);
		if(tw.isAuthorized()){
			TableRow row5 = new TableRow(this);		
			chktw.setText(getString(R.string.tww));
			chktw.setTextColor(Color.BLACK);
			row5.addView(chktw);
			table.addView(row5);
		}else{
			chktw.setChecked(false);
		}
		
		
		// The Google+ row is always added but hidden unless the Google+ app package is present and
		// the device is API 9 or higher. A hidden box stays unchecked and never triggers
		// PlusShare.
		chkgp = new CheckBox(this);
		TableRow row6 = new TableRow(this);		
		chkgp.setText(getString(R.string.gpw));
		chkgp.setTextColor(Color.BLACK);
		row6.addView(chkgp);
		table.addView(row6);
		if (Build.VERSION.SDK_INT >= 9) {
		  if(isGooglePlusInstalled()){
			  chkgp.setVisibility(View.VISIBLE);
		  }else{
			  chkgp.setVisibility(View.GONE);
		  }
		}else{
			chkgp.setVisibility(View.GONE);
		}
		
	    // Hides the soft keyboard so it does not cover the prefilled text and checkbox rows when
	    // the screen opens.
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
        
        // Checking or unchecking the VK status or Twitter box changes which limit charChanged
        // applies, so the counter is recomputed on each click.
        chkVkStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	            	
            	final String status = etStatus.getText().toString();
				charChanged(status.length());	
            }
        });
        
        chktw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	            	
            	final String status = etStatus.getText().toString();
				charChanged(status.length());	
            }
        });
        
		// Clearing asks for confirmation, empties the field, and recomputes the counter; the
		// resulting charChanged(0) leaves the clear button hidden.
		delText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		        final AlertDialog.Builder added_bld = new AlertDialog.Builder(MyStatusActivity.this);
		        added_bld.setMessage(R.string.deltext)
		                      .setCancelable(false)
		                      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                          public void onClick(DialogInterface dialog, int id) {
		                        	  delText.setVisibility(View.GONE);
		                              etStatus.setText("");
		                              charChanged(etStatus.getText().toString().length());	
		                          }
		                      })
		                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                          public void onClick(DialogInterface dialog, int id) {
		                              
		                          }
		                      });
		                final AlertDialog alert = added_bld.create();
		                alert.show();

            }
        });
		
		// Removing the image resets the preview and sets path to null. The counter is recomputed
		// because the Twitter limit is 110 with an image and 140 without.
		delPic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	delPic.setVisibility(View.GONE);
				mImageView.setImageResource(R.drawable.photos);
				path = null;
				charChanged(etStatus.getText().toString().length());	
            }
        });
		
		myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
			CharSequence reportText;
            // Nothing is validated or posted offline; only a centred toast is shown.
            if(!isOnline()){
            	reportText = getString(R.string.send_noinet);
        		Toast mToast = Toast.makeText(getApplicationContext(), reportText, Toast.LENGTH_SHORT);
		        mToast.setGravity(Gravity.CENTER, 0, 0);
		        mToast.show();
            }else{
            	status = etStatus.getText().toString();
	            // Checks in order. First, text under 2 characters with no image is rejected.
	            // Second, an image-only post is still rejected when VK status or the OK box is
	            // checked, since those calls send only the text. Third, charChanged rejects text
	            // over the active limit. Otherwise posting starts.
	            if (status.length() < 2 & path == null) //no status
	                Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
	            else if (status.length() < 2 & path != null & 
	            		(chkVkStatus.isChecked() | chkok.isChecked()) ) //no status
	                Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
	            else if (charChanged(status.length())) //status long	                
	            	Toast.makeText(v.getContext(), R.string.mystatus1, Toast.LENGTH_SHORT).show(); 
	            else {//ok
	            	// The progress dialog cannot be cancelled, so it stays up until onPostExecute
	            	// dismisses it.
	            	final ProgressDialog progress 		= new ProgressDialog(v.getContext());
					progress.setMessage(getString(R.string.making));
					progress.setCanceledOnTouchOutside(false);
					progress.setCancelable(false);
					new SendMultiPost(progress, MyStatusActivity.this).execute();
	            }
            }

	        
            }
        });
        
		ImageButton speechButton = findViewById(R.id.getSpeech);
		speechButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
					try {            		
						// Free-form recognition; the first match is added to the field in
						// onActivityResult under PICK_FROM_MIC. Devices without a recognizer get a
						// toast instead.
						Intent mIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						mIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
								getString(R.string.speech_status));
						startActivityForResult(mIntent, PICK_FROM_MIC);
					} catch (ActivityNotFoundException e) {
						Toast mToast = Toast.makeText(getApplicationContext(),
								R.string.no_speech_status, Toast.LENGTH_SHORT);						
						mToast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
            }
        });

		btAuth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(isOnline()){
            		Intent rIntent = new Intent(MyStatusActivity.this.getApplicationContext(), 
	            				AuthActivity.class);
	                // The data Uri "SendStatus" and the current text go to AuthActivity, and this
	                // screen finishes, so no unsent text stays here.
	                Uri u 			= Uri.parse("SendStatus");
	                rIntent.setData(u);
	                rIntent.putExtra(KEY_STATUS, etStatus.getText().toString());
	                startActivity(rIntent);
	                finish();
			    }else{
			    	String reportText = getString(R.string.send_noinet);
	        		Toast mToast = Toast.makeText(getApplicationContext(), reportText, Toast.LENGTH_SHORT);
			        mToast.setGravity(Gravity.CENTER, 0, 0);
			        mToast.show();
			    }
            }
        });
		
		// The back button is hidden, so its listener only runs if the view is made visible
		// elsewhere.
		backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showActivity(phrases.statuts.Main.class);
                finish();
            }
        });
        
	}
	
	private void createToast(CharSequence reportText){
		Toast mToast = Toast.makeText(this, reportText, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();		                        			                        	                      
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {    
    	// PlusShare results are only logged on failure and never change the text or image state.
    	if (requestCode == REQUEST_CODE_INTERACTIVE_POST) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e(TAG, "Failed to create interactive post");
            }
            return;
        }else if (resultCode != Activity.RESULT_OK) {    
            return;
        }
        Bitmap bitmap = null;	
    	if (requestCode == PICK_FROM_MIC){
    		// Speech text replaces an empty field or is appended after a space; for example,
    		// "hello" plus match "world" gives "hello world".
    		ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(etStatus.getText().toString().length()<1)
				etStatus.setText(matches.get(0).toString());
			else
				etStatus.setText(etStatus.getText().toString() + " " + matches.get(0).toString());	    		
    	}else if (requestCode == PICK_FROM_FILE){
			// The gallery Uri is resolved to a file path through the media store, falling back to
			// the Uri's own path.
			mImageCaptureUri = intent.getData();
			path = getRealPathFromURI(mImageCaptureUri);
			if (path == null) path = mImageCaptureUri.getPath();
            if(path!=null){
	            // A path containing "http" is decoded straight from the content stream and saved
	            // locally with SaveImage, so path always points to a local file for the upload
	            // calls; it is null if saving failed.
	            if (path.contains("http")){//url
	     			try {
	     				BitmapFactory.Options options=new BitmapFactory.Options();										
	     				InputStream stream = getApplicationContext().getContentResolver()
	     						.openInputStream(mImageCaptureUri);
	     				bitmap = BitmapFactory.decodeStream(stream, null, options);
	     				stream.close();
	     			} catch (IOException e) {
	     				e.printStackTrace();
	     			}
	     			path = SaveImage(bitmap,1);
	     		}else{
	     			try {
						bitmap = decodeUri(mImageCaptureUri);
					} catch (IOException e) {
						e.printStackTrace();
					}
	     		}
            }
			mImageView.setImageBitmap(bitmap);  				
		}else{
			// Only the camera request reaches this branch. It uses the Uri chosen before capture
			// because the photo was written to that file.
			path = mImageCaptureUri.getPath(); 
			try {
				bitmap = decodeUri(mImageCaptureUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mImageView.setImageBitmap(bitmap);  
		}
		// Shows the remove-image button and reruns charChanged, because attaching an image lowers
		// the Twitter limit from 140 to 110.
		if(path!=null){
			delPic.setVisibility(View.VISIBLE);
			final String status = etStatus.getText().toString();
			charChanged(status.length());			
		}
        
    }
    
    /**
     * Returns a file system path for the Uri, or null when none can be found; both callers then
     * fall back to Uri.getPath().
     */
    @SuppressLint("NewApi") public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        // Before API 11, managedQuery is used and the first row's DATA column is read directly.
        if(Build.VERSION.SDK_INT < 11) {
        	Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            if(cursor != null) {
         	   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
         	   cursor.moveToFirst();
         	   res = cursor.getString(column_index);
            }
        }else{
        	String u = contentUri.toString();
        	if(u.contains("file://")){
        		res = contentUri.getPath();
        	}else if(u.contains(".fileprovider/")){
        		res = contentUri.getPath();
        	}else{        		
	        	// Content Uris are queried for the DATA column. A missing cursor, an empty result
	        	// or an absent column leaves res null, and the cursor is always closed here.
	        	Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	        	 if(cursor != null && cursor.moveToFirst()) {
	        	   int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        	   if (column_index >= 0) res = cursor.getString(column_index);
	        	 }
	        	 if(cursor != null) cursor.close();
        	}
        }
        return res;
     } 
    
	/**
	 * Decodes a small preview in two passes: bounds only, then a subsampled decode. The stream is
	 * reopened because the first pass consumes it.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream stream = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		final int REQUIRED_SIZE = 100;
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		// Halves the size while both halves stay at least 100. For example, 800x600 gives 400x300
		// at scale 2, then 200x150 at scale 4; the next halving gives 100x75, so the loop stops
		// with scale 4.
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		stream = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options2);
		stream.close();
		return bitmap;
	}
    
    private void showActivity(Class<?> cls) {
        Intent i 		= new Intent(this, cls);
        startActivity(i);
    }
    

	/**
	 * add status to favorite status db table
	 * @param savefile - database name
	 */
	public void addFVR(String savefile, String table, String status) {		
		// The table argument is not read here. ExternalDbOpenHelper.addFVR decides where the
		// favourite goes, and the helper is closed right after the insert.
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, savefile);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		ExternalDbOpenHelper.addFVR(this, database, status, 0);
		dbOpenHelper.close();
		
	}
	
	/**
	 * insert posted status into the history table and delete records older than htime seconds
	 * @param savefile - database name
	 */
	public void addMyStatus(String savefile, String table, int vk, int ok, int mm, int fb, int tw, String status, int htime) {
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.getApplicationContext(), savefile);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		ContentValues values = new ContentValues();
		// Rows are stamped in whole Unix seconds, cast to int so they match the "data" column used
		// in the expiry comparison below.
		long currentTime1 = System.currentTimeMillis()/1000L;
		int currentTime = (int)currentTime1;
		values.put("statustext", status);		
		values.put("vk", vk);
		values.put("ok", ok);
		values.put("mm", mm);
		values.put("fb", fb);
		values.put("tw", tw);
    	values.put("data", currentTime);
		database.insert(table, null, values);
		
		// Deletes every row older than now minus htime. For example, with htime 604800 and now
		// 1000000, rows with data below 395200 are removed, including the one just inserted if
		// htime were negative.
		int expireTime = currentTime - htime;
		String where = "data < " + expireTime;
		database.delete(table, where, null);
		dbOpenHelper.close();		
	}

   /**
    * Check is user have internet connection
    */
   public boolean isOnline() {
       ConnectivityManager cm =
           (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
       // A connecting network also counts as online, and no active network counts as offline.
       NetworkInfo netInfo = cm.getActiveNetworkInfo();
       return (netInfo != null && netInfo.isConnectedOrConnecting());
   }
   
   /**
    * Count how many free characters we have
    * @return true if the status is too long
    */
   public boolean charChanged(int length) {
       final boolean isLong;
       if (length>0)
    	   delText.setVisibility(View.VISIBLE);
		int result;
       // With neither box checked, the counter shows 250 minus the length in grey, which may be
       // negative.
       if( !chkVkStatus.isChecked() && !chktw.isChecked() ){
    	   isLong = false;
           charCount.setTextColor(Color.GRAY);
           result = maxlength - length;
           charCount.setText(String.valueOf(result));
           }else {        	  
        	   // Twitter with an image allows 110 characters, otherwise 140. For example, 120
        	   // characters with an image gives 110 - 120 = -10, so the counter turns red and the
        	   // method returns true.
        	   if(( path!=null & chktw.isChecked())){
           			result = 110 - length;
           	   }else{
           			result = 140 - length;
           	   }
           	   if (result < 0) {
	               isLong = true;
	               charCount.setTextColor(Color.RED);
           	   }else {
                   isLong = false;
                   charCount.setTextColor(Color.GRAY);
               }
           	   charCount.setText(String.valueOf(result));
       }
       
        return isLong;
  }    
	

   /**
    * Handles an image shared from another app in the same way as a gallery pick, except that a
    * local image is also re-encoded and copied through SaveImage, so path points to that copy.
    */
   void handleSendImage(Intent intent) {
	   mImageCaptureUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

	   Bitmap bitmap = null;
       if (mImageCaptureUri != null) {
	        	path = getRealPathFromURI(mImageCaptureUri);
	   			if (path == null) path = mImageCaptureUri.getPath();
	            if(path!=null){
	                if (path.contains("http")){//url
	         			try {
	         				BitmapFactory.Options options = new BitmapFactory.Options();										
	         				InputStream stream = getApplicationContext().getContentResolver().openInputStream(mImageCaptureUri);
	         				bitmap = BitmapFactory.decodeStream(stream, null, options);
	         				stream.close();
	         			} catch (IOException e) {
	         				e.printStackTrace();
	         			}
	         			path = SaveImage(bitmap,1);
	         		}else{
	         			try {
	    					bitmap = decodeUri(mImageCaptureUri);
	    					// A second, full-resolution decode is saved, so the copy keeps the
	    					// original size while bitmap stays the small preview. If the save
	    					// fails, SaveImage returns null and no image stays attached.
	    					InputStream stream = getContentResolver().openInputStream(mImageCaptureUri);
	    					path = SaveImage(BitmapFactory.decodeStream(stream),1);
	    					stream.close();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	         		}
	            }
	        	mImageView.setImageBitmap(bitmap);           
	            if(path!=null)
	            	delPic.setVisibility(View.VISIBLE);
	    }
	}
	/**
	 * Writes the bitmap as JPEG quality 100 to one fixed file under Statusesinfo, replacing any
	 * earlier image. Returns its absolute path, or null on any exception.
	 */
	private String SaveImage(Bitmap finalBitmap, int flag) {
		 
		   String root = Environment.getExternalStorageDirectory().toString();
		   File myDir = new File(root + "/Statusesinfo");
		   myDir.mkdirs();
		    String fname = "Image_status-send.jpg";
		    File file = new File (myDir, fname);
		    if (file.exists ()) file.delete (); 
		    String absPath = null;
		    try {
		    	// The media-scan broadcast is prepared first but only sent after the file is
		    	// written and closed, so the scanner sees the finished image.
		    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    	absPath = file.getAbsolutePath();
	            File imageFile = new File(absPath);
	            Uri contentUri = Uri.fromFile(imageFile);
	            mediaScanIntent.setData(contentUri);

		        FileOutputStream out = new FileOutputStream(file);
		        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.flush();
		        out.close();
	            this.sendBroadcast(mediaScanIntent);
			    // flag 0 reports the saved location or the error in a toast; callers in this
			    // activity pass 1 and stay silent.
			    if (flag == 0){
			        String filePath = getString(R.string.mystatus8) + " /mnt/sdcard/Statusesinfo/" + fname;
			        Toast.makeText(this,filePath, Toast.LENGTH_SHORT).show();
			    }
		    } catch (Exception e) {
		    	e.printStackTrace();
		        String errorText = getString(R.string.mystatus9);
			    if (flag == 0)
			      Toast.makeText(this,errorText , Toast.LENGTH_SHORT).show(); 
			    absPath = null;
		    }
		    return absPath;
	}
	
	// sharing of text messages
	public void shareTextPlus(String msg) {
		Intent shareIntent = new PlusShare.Builder(this)
		    .setType("text/plain")
		    .setText(msg)
		    .getIntent();
		startActivityForResult(shareIntent, REQUEST_CODE_INTERACTIVE_POST);
	}
	
	// sharing of text messages and photos
	public void shareImagePlus(String msg , Uri selectedImage) {
		ContentResolver cr = getContentResolver();
		// The MIME type comes from the ContentResolver for the chosen Uri, so the share intent
		// matches the attached image.
		String mime = cr.getType(selectedImage);
		PlusShare.Builder share = new PlusShare.Builder(this);
		share.setText(msg);
		share.addStream(selectedImage);
		share.setType(mime);
	    startActivityForResult(share.getIntent(), REQUEST_CODE_INTERACTIVE_POST);
	}
	
	// check to see if Google Plus is installed
	public boolean isGooglePlusInstalled() {
	    try {
	        // Looks up the Google+ package; NameNotFoundException means it is not installed.
	        getPackageManager().getApplicationInfo("com.google.android.apps.plus", 0);
	        return true;
	    } catch(PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Decodes a file, downsampled for the gallery preview. Any IOException is swallowed and null
	 * is returned, which onCreate treats as "no image".
	 */
	private Bitmap decodeFile(final File f){
	    
	    Bitmap b = null;
	    try {
	        final BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();
	        
	        int scale = 1;
	        // Doubles the sample size while both dimensions divided by it and halved stay at least
	        // 700. For example, 3000x2000 goes to scale 2, then 750 and 500 stop the loop, giving
	        // a 1500x1000 bitmap.
	        while (o.outWidth / scale / 2 >= 700 && o.outHeight / scale / 2 >= 700) {
	            scale *= 2;
	        }
	        final BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();
	    } catch (IOException e) {
	    }
	    return b;
	}
		
	 /**
	  * Posts the current status to each checked service off the UI thread, then shows the combined
	  * report. It reads the activity's fields directly, so it must be created by the activity that
	  * owns them.
	  */
	 public class SendMultiPost extends AsyncTask<Integer, Void, Void>{   
		 private ProgressDialog progress;
		 /**
		  * Only the activity is held weakly; onPostExecute checks it before touching dialogs, so a
		  * finished screen gets no report.
		  */
		 private final WeakReference<MyStatusActivity> mainActivityWeakRef;
	        protected SendMultiPost(ProgressDialog progress, MyStatusActivity mainActivity){
	            this.progress 	= progress;
	            mainActivityWeakRef = new WeakReference<MyStatusActivity>(mainActivity);
	        }
	        
	        @Override 
	        protected void onPreExecute() {
	            progress.show();
	        }
         
	        @Override
	        protected Void doInBackground(Integer... unused) {
	        	 try{                            
	                 reportText = "";                
	                 // Each run starts with an empty report and zeroed flags, so results from an
	                 // earlier post are never mixed in.
	                 vkSuccess = okSuccess = mmSuccess = fbSuccess = twSuccess = 0;
	                // Each service call returns null on success or an error text otherwise. One
	                // "name: result" line is added per checked service.
	                if (chkVkStatus.isChecked()){//vk
	                	postResult = vk.postToStatus(status);            
	        			if (postResult == null){//ok
	        				reportText = getString(R.string.vk) + ": " + 
	        				getString(R.string.successstatus) + "\n";
	        				vkSuccess = 1;
	        			}else{
	        				reportText = getString(R.string.vk) + ": " + 
	        				postResult + "\n";
	        				vkSuccess = 0;
	        			}
	                }	    
	                // The wall post overwrites vkSuccess, so when both VK boxes are checked the
	                // history records the wall outcome.
	                if (chkVkWall.isChecked()){//vk
	                	if (path != null){
	    	        		postResult = vk.postWithPhoto(status, path);
	    	        	}else{
	    	        		postResult = vk.postToWall(status);         
	    	        	}
	        			if (postResult == null){//ok
	        				reportText = reportText + getString(R.string.vk) + ": " + 
	        				getString(R.string.successwall) + "\n";
	        				vkSuccess = 1;
	        			}else{
	        				reportText = reportText + getString(R.string.vk) + ": " + 
	        				postResult + "\n";
	        				vkSuccess = 0;
	        			}
	                }
	                if (chkok.isChecked()){//ok
	                	postResult = ok.postToStatus(status);
	        			if (postResult == null){//ok
	        				reportText = reportText + getString(R.string.ok) + ": " + 
	        				getString(R.string.successstatus) + "\n";
	        				okSuccess = 1;
	        			}else{
	        				reportText = reportText + getString(R.string.ok) + ": " + 
	        				postResult + "\n";
	        				okSuccess = 0;
	        			}
	                }
	                if (chkmm.isChecked()){//mm
	                	postResult = mm.postToStatus(status);
	        			if (postResult == null){//mm
	        				reportText = reportText + getString(R.string.mm) + ": " + 
	        				getString(R.string.successwall) + "\n";
	        				mmSuccess = 1;
	        			}else{
	        				reportText = reportText + getString(R.string.mm) + ": " + 
	        				postResult + "\n";
	        				mmSuccess = 0;
	        			}
	                }
	                if (chktw.isChecked()){//twitter 
	                	if (path != null){
	                		postResult = tw.postWithPhoto(status, path);
	                	}else{
	                		postResult = tw.postToWall(status);         
	                	}
	        			if (postResult == null){//tw
	        				reportText = reportText + getString(R.string.tw) + ": " + 
	        				getString(R.string.successwall) + "\n";
	        				twSuccess = 1;
	        			}else{
	        				reportText = reportText + getString(R.string.tw) + ": " + 
	        				postResult + "\n";
	        				twSuccess = 0;
	        			}
	                }           
	                if (chkfb.isChecked()){//facebook
	                	if (path != null){
	                		postResult = fb.postWithPhoto(status, path);
	                	}else{
	                		postResult = fb.postToWall(status);         
	                	}
	        			if (postResult == null){//facebook
	        				reportText = reportText + getString(R.string.fb) + ": " + 
	        				getString(R.string.successwall) + "\n";
	        				fbSuccess = 1;
	        			}else{
	        				reportText = reportText + getString(R.string.fb) + ": " + 
	        				postResult + "\n";
	        				fbSuccess = 0;
	        			}
	                }           
	                
	                // Saving a favourite also adds a line to the report, so a favourite-only run
	                // still counts as something posted and reaches the history save.
	                if(chkfvr.isChecked ()){//save to favorite savestatuses
	                	addFVR(DB_MY, TABLE_MY, status);
	                	reportText = reportText + getString(R.string.fvr) + ": " + getString(R.string.send_fvr);     	
	    	        }
	                // An empty report means no box was checked; it becomes the mystatus3 text,
	                // which onPostExecute compares against to detect that case.
	                if("".equals(reportText)) {//nothing was posted
	                    reportText = getString(R.string.mystatus3);
	                }else{	                	
		                // History is written only when something was done and htime is positive,
		                // using the success flags set above.
		                if(htime>0)
		                	addMyStatus(DB_MY,TABLE_LOG, vkSuccess, okSuccess, mmSuccess, fbSuccess, twSuccess, status, htime);  //save to history			                
	                }
	  
	                
	   		}catch (Exception e){
			   // Any failure stops the remaining services. The exception text is appended to the
			   // report so the dialog still shows what completed.
			   Log.e("tag","" + e.getMessage());
			   reportText = reportText + e + "\n";
			}
			 
	            return null;
	        }
	 
	        @Override
	        protected void onPostExecute(final Void unused) {
	        	 // Skips all UI work if the activity is gone or finishing, since the dialog needs
	        	 // a live window.
	        	 if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()){
		            progress.dismiss();
		            // When Google+ is the only target, no other service ran and the report equals
		            // mystatus3, so the PlusShare intent opens directly without a report dialog.
		            if (chkgp.isChecked() & getString(R.string.mystatus3).equals(reportText)) {//google plus
		        		if (path != null){
		            		shareImagePlus(status,mImageCaptureUri);
		            	}else{
		            		shareTextPlus(status);
		            	}	    		
	            	}else {
	            		String btLable;
	            		// With Google+ checked among other targets, the report button label
	            		// changes, and tapping it opens PlusShare after the report is read.
	            		if (chkgp.isChecked()){//google plus
	            			btLable = getString(R.string.gp_send);
	            		}else{
	            			btLable = "OK";
	            		}
                        final AlertDialog.Builder added_bld = new AlertDialog.Builder(mainActivityWeakRef.get());
		 		        added_bld.setMessage(reportText)
		 		                      .setCancelable(true)
		 		                      .setPositiveButton(btLable, new DialogInterface.OnClickListener() {
		 		                          public void onClick(DialogInterface dialog, int id) {
		 		                        	  dialog.cancel();
		 		                        	  if (chkgp.isChecked()){	                        		  
		 		                        		if (path != null){
		 		                            		shareImagePlus(status,mImageCaptureUri);
		                        	  			}else{
		                        	  				shareTextPlus(status);
		                        	  			}	 	                        		  
		 		                        	  }else {
		                                      // Without Google+, dismissing the report may show
		                                      // the interstitial prepared in onCreate, depending
		                                      // on ShowIntAds.show_ads.
		                                      boolean iads = ShowIntAds.show_ads(MyStatusActivity.this, 1);//show ads pref
		 		                              	  if (iads) ShowIntAds.displayInterstitial(MyStatusActivity.this, interstitial);		 		                        										 		                            
		 		                        	  } 
		 		                          }
		 		                      });
			 		                final AlertDialog alert = added_bld.create();
			 		                alert.setTitle(R.string.mystatus2);
			 		                alert.show(); 
	            	}
	                    	            	
	        	 }	
		 		   
	        }
	    }

}
