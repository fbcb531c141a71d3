/*
 * Lets the user style a caption drawn over a photo. The caller passes the photo bytes, caption
 * text, font id, font size and a layout flag in the intent, and onCreate reloads colors, border
 * width and shadow settings from the default shared preferences. drawTextToBitmap paints the
 * caption centered on a transparent layer, with an optional stroked outline pass, and stacks that
 * layer over the photo in a new bitmap. Each seek bar move and color pick updates the style fields
 * and redraws the preview. Colors are saved to prefs when picked, and sizes are saved when a drag
 * ends.
 */
package phrases.statuts.effphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;

import phrases.statuts.R;
import phrases.statuts.effphoto.pickcolor.ColorPickerDialog;
import phrases.statuts.effphoto.pickcolor.ColorPickerPanelView;

/**
 * The activity listens to its own views: seek bars, color panels, the save button and the color
 * dialog all call back into it, and each callback works on the same style fields.
 */
public class TextEditor extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, ColorPickerDialog.OnColorChangedListener {

	 private ColorPickerDialog mDialog;
	 
	   static final String KEY_TEXT="text";
	   static final String KEY_mSIZE="font_size";
	   static final String KEY_mFACE="font";
	   static final String KEY_STATUS="status";
	   static final String KEY_PHFLAG="phflag";
	   /**
	    * Static, so one preferences handle is shared by every instance; onCreate assigns it before
	    * any listener can write through it.
	    */
	   private static SharedPreferences prefs;
	 
	   static final String KEY_SHADOW = "shadow";
	    static final String KEY_BORDER="border";
	    
	    private int textColor=Color.BLACK;
	    private int borderColor=Color.BLACK;
	    private int shadowColor=Color.GRAY;
	
	private Typeface mFace=Typeface.DEFAULT_BOLD;
	private float mSize=18;
	String status;	
	private SeekBar borderSBar;
	   private SeekBar shadowSBar;
	   private SeekBar shadowHSBar;
	   private SeekBar shadowVSBar;
	   /**
	    * These are static, so border and shadow values are shared across instances in the process,
	    * but onCreate reloads each of them from prefs.
	    */
	   private static int borderSize;
	   private static int shadowSize;
	   private static int shadowH;
	   private static int shadowV;
	/**
	 * Target size in pixels of the preview container; a phflag of 1 lowers the height to 134.
	 */
	private int cropX=550;
	private int cropY=330;
	private int imgWidth;
	   private Button saveButton;
	   
	   private ColorPickerPanelView colorText;
	   private ColorPickerPanelView colorBorder;
	   private ColorPickerPanelView colorShadow;
	private ImageView img;
	   private Bitmap photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Small and normal screens are locked to portrait; larger layouts keep the default
		// orientation.
		if ((getResources().getConfiguration().screenLayout &   Configuration.SCREENLAYOUT_SIZE_MASK) == 
		         Configuration.SCREENLAYOUT_SIZE_NORMAL | (getResources().getConfiguration().screenLayout &   
		                 Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        }
		setContentView(R.layout.text_editor);
		String[] fonts={"fonts/Molot.otf","fonts/London.otf","fonts/Days.otf","fonts/20db.otf",                       
                   "fonts/Dited.otf","fonts/mini_sch_dance.otf","fonts/neucha.otf","fonts/puzzle.otf","fonts/suwikisu.otf","fonts/Unimportant.otf","fonts/zopa.otf"};
		
		Intent in=getIntent();
		status=in.getStringExtra(KEY_STATUS); 
		// Font id 1 means the default bold face, and ids 2 to 12 map to fonts[0..10]. For
		// example, 2 gives Molot.otf.
		int mFaceID=in.getIntExtra(KEY_mFACE, 1);
		if(mFaceID==1){
			mFace=Typeface.DEFAULT_BOLD;
			}
		else{
		mFace=Typeface.createFromAsset (getApplicationContext().getAssets(),fonts[mFaceID-2]);
 		}
		
		// The size defaults to 14 when the extra is absent, replacing the field's initial 18.
		mSize=(float)(in.getIntExtra(KEY_mSIZE, 14));
		int phflag=in.getIntExtra(KEY_PHFLAG, 0);
		if(phflag==1){
 			cropY=134;
 		}
		DisplayMetrics displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics();
		
		LinearLayout rl=findViewById(R.id.phstatus);
 		
 		float widthDisplay=(float)displayMetrics.widthPixels;
 		// On narrow screens the box keeps the cropY/cropX ratio at 90% of screen width. For
 		// example, a width of 480 with 550 by 330 gives d = 0.6 and h = 288, so the box becomes
 		// 432 by 259.
 		if(widthDisplay<cropX){
 			float d=(float)cropY/(float)cropX;
 			float h=d*widthDisplay;	
			h=h*90/100.f;
			widthDisplay=widthDisplay*90/100.f;
			LinearLayout.LayoutParams rel_btn = new LinearLayout.LayoutParams(
					(int)widthDisplay, (int)h);
 		rl.setLayoutParams(rel_btn);
 		}
 		// This test reads the already shrunk width, which stays below cropX, so only one of the
 		// two branches applies.
 		if(widthDisplay>=cropX){
	        LinearLayout.LayoutParams rel_btn = new LinearLayout.LayoutParams(cropX, cropY);
	        rel_btn.gravity=Gravity.CENTER;
 		rl.setLayoutParams(rel_btn);
 		}
		// get the photo
		byte[] byteArray = getIntent().getByteArrayExtra("image");
	// The photo is decoded once and reused as the background for every redraw.
	photo = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		
		// get the preferences
	    prefs = PreferenceManager.getDefaultSharedPreferences(TextEditor.this);
	      
	    // get text color
	        textColor = prefs.getInt("text_color", Color.BLACK);
	        colorText = findViewById(R.id.text_color);
	        colorText.setOnClickListener(this);
	        colorText.setColor(textColor);
	         
	        // get border color
	        borderColor = prefs.getInt("border_color", Color.BLACK);
	        colorBorder = findViewById(R.id.border_color);
	        colorBorder.setOnClickListener(this);
	        colorBorder.setColor(borderColor);
	         
	        // get shadow color
	        shadowColor = prefs.getInt("shadow_color", Color.BLACK);
	        colorShadow = findViewById(R.id.shadow_color);
	        colorShadow.setOnClickListener(this);
	        colorShadow.setColor(shadowColor);
	         
	        // get border size
	        borderSize = prefs.getInt("border_size", 0);
	        borderSBar = findViewById(R.id.border_seek);
	        borderSBar.setProgress(borderSize);
	        borderSBar.setOnSeekBarChangeListener(this);
	 
	        // get shadow size
	        shadowSize = prefs.getInt("shadow_size", 0);
	        shadowSBar = findViewById(R.id.shadow_seek);
	        shadowSBar.setProgress(shadowSize);
	        shadowSBar.setOnSeekBarChangeListener(this);
	 
	        // get shadow position
	        shadowH = prefs.getInt("shadowH", 0);
	        shadowHSBar = findViewById(R.id.hori_seek);
	        // The bar stores the shadow offset shifted by 25, so a saved offset of 0 puts the
	        // thumb at 25; onProgressChanged subtracts the 25 again.
	        shadowHSBar.setProgress(shadowH + 25);
	        shadowHSBar.setOnSeekBarChangeListener(this);
	 
	        shadowV = prefs.getInt("shadowV", 0);
	        shadowVSBar = findViewById(R.id.ver_seek);
	        shadowVSBar.setProgress(shadowV + 25);
	        shadowVSBar.setOnSeekBarChangeListener(this);
	        
	       
        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);
        img=findViewById(R.id.txt_img);
        // A width of -1 means MATCH_PARENT, so the screen width is used instead.
        imgWidth=img.getLayoutParams().width;
        if(imgWidth==-1)
        imgWidth=this.getResources().getDisplayMetrics().widthPixels;
        // The first preview is drawn only after every color, size and offset field has been
        // loaded, because drawTextToBitmap reads them all.
        Bitmap bmp= drawTextToBitmap(this,photo,status); 
        img.setImageBitmap(bmp);
        
        colorText.setOnClickListener(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * Builds a new bitmap the size of background: the caption is drawn on a transparent layer of
	 * the same size, and that layer is then composited over the background. The source bitmap is
	 * left untouched, so each redraw starts again from the clean photo.
	 */
	public Bitmap drawTextToBitmap(Context gContext,
			  Bitmap background, String gText) {
			  Resources resources = gContext.getResources();
			  float scale = resources.getDisplayMetrics().density;
			  
			  Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

			  Bitmap.Config bitmapConfig =   bitmap.getConfig();
			  if (bitmapConfig == null) {
			      bitmapConfig = Bitmap.Config.ARGB_8888;
			  }
			  
			  Canvas canvas = new Canvas(bitmap);
			 
			  TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			  
			  paint.setTypeface(mFace);
			  paint.setColor(textColor);
			  // Font size is scaled by screen density; for example, 18 at density 2.0 gives 36 px
			  // text.
			  paint.setTextSize(mSize * scale);
			  	
			     // shadowSize is the blur radius and shadowH and shadowV are the pixel offsets; a
			     // radius of 0 leaves the text without a shadow.
			     paint.setShadowLayer(shadowSize, shadowH, shadowV, shadowColor);
			  
		        TextPaint borderPaint = new TextPaint();
		         
		        // The stroke paint is set up only when a border width is chosen, so a width of 0
		        // means there is no outline pass.
		        if (borderSize > 0) {
		            borderPaint.setAntiAlias(true);
		            borderPaint.setColor(borderColor);
		            borderPaint.setTextSize(mSize*scale);
		            borderPaint.setTypeface(mFace);
		            borderPaint.setStyle(Paint.Style.STROKE);
		            borderPaint.setStrokeWidth(borderSize);
		            Rect bounds1 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				    borderPaint.getTextBounds(gText, 0, gText.length(), bounds1);
		        } 
			  Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			    paint.getTextBounds(gText, 0, gText.length(), bounds);
			  
			    // The wrap width is the canvas width minus 20, which leaves a 10 px margin on each
			    // side to match x = 10 below.
			    StaticLayout mTextLayout = new StaticLayout(gText, paint, canvas.getWidth()-20, Layout.Alignment.ALIGN_CENTER, 
			            (float) 1.0, (float) 1.0, false);
			       int txtHeight=mTextLayout.getHeight(); 
			        
			        // draw text to the Canvas center
			        canvas.save();
			        int x=10;
			        // Centers the text block vertically; for example, a 330 px high bitmap with 50
			        // px of text gives y = 140.
			        int y= (bitmap.getHeight()-txtHeight)/2;
			        
			        canvas.translate(x, y);
			       
			           canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
			        mTextLayout.draw(canvas);
			        // The outline is laid out with the same text and width, so its lines match the
			        // fill, and it is drawn after the fill so the stroke sits on top; the outline
			        // itself carries no shadow.
			        if (borderSize > 0) {
			            StaticLayout mTextLayout2 = new StaticLayout(gText, borderPaint, canvas.getWidth()-20, Layout.Alignment.ALIGN_CENTER, 
			                    (float) 1.0, (float) 1.0, false);
			            mTextLayout2.draw(canvas);
			        }
			        canvas.restore();
			        
			        // The photo is drawn first and the text layer second, so the caption and its
			        // shadow appear above the image.
			        Bitmap result=Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
			        
			        
				    Canvas canvas2=new Canvas(result); 
				    canvas2.drawBitmap(background, new Matrix(), null);
					canvas2.drawBitmap(bitmap,new Matrix(), null);
			  return result;
			 }

	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to the default handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_color:
			ColorDialog("text");
			break;
		case R.id.border_color:
			ColorDialog("border");
			break;
		case R.id.shadow_color:
			ColorDialog("shadow");
			break;
		case R.id.save_btn:
			// Only the result code is returned; no intent data is attached.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	class Util{
	    /**
	     * Writes a PNG into dir on external storage, using the first free name from baseName1.png
	     * to baseName199.png. It returns the absolute path, or null if writing throws.
	     */
	    String saveBitmap(Bitmap bitmap, String dir, String baseName) {
	        try {
	            File sdcard = Environment.getExternalStorageDirectory();
	            File dest = new File(sdcard, dir);
	            dest.mkdirs();
	            File f = null;
	            for(int i=1; i<200; i++) {                
	                String name = baseName + i + ".png";
	                f = new File(dest, name);
	                if (!f.exists()) break;
	            }
	            // If all 199 names are taken, the loop ends on an existing file and nothing is
	            // written.
	            if(!f.exists()) {
	                String name = f.getAbsolutePath();
	                FileOutputStream fos = new FileOutputStream(name);
	                try {
	                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                    fos.flush();
	                } finally {
	                    fos.close();
	                }
	                return name;
	            }
	        } catch(Exception e) {/*ignore*/}
	        return null;
	    }
	    
	    /**
	     * Swaps the 5-bit red and blue fields of each RGB565 pixel in place and leaves green
	     * unchanged; width times height must match the bitmap's pixel count.
	     */
	    void bitmapBGRtoRGB(Bitmap bitmap, int width, int height) {
	      int n=width * height;
	      short[] data=new short[n];  // R5G6B5
	      ShortBuffer buf=ShortBuffer.wrap(data);
	      bitmap.copyPixelsToBuffer(buf);
	      for(int i=0; i<n; i++) {
	        short v=data[i];
	        // For example, pure red 0xF800 becomes 0x001F and pure blue 0x001F becomes 0xF800.
	        data[i]=(short)((v&0x001F)<<11 | (v&0x07E0) | (v&0xF800)>>11);
	      }
	      buf.rewind();
	      bitmap.copyPixelsFromBuffer(buf);
	    }
	  }

	 
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each progress step rebuilds the whole preview from the photo, so the image follows the
		// thumb while it moves.
		if (seekBar == borderSBar) {
	         borderSize = progress;
	         
	         Bitmap bmp= drawTextToBitmap(this,photo,status); 
		        
		        img.setImageBitmap(bmp);
	        } 
	        if (seekBar == shadowSBar) {
	         shadowSize = progress;
	         Bitmap bmp= drawTextToBitmap(this,photo,status); 
		        
		        img.setImageBitmap(bmp);
	        } 
	        if (seekBar == shadowHSBar) {
	         // Progress maps back to an offset, so a progress of 30 gives a shadow shift of 5 px.
	         shadowH = progress - 25;
	         Bitmap bmp= drawTextToBitmap(this,photo,status); 
		        
		        img.setImageBitmap(bmp);
	        } 
	        if (seekBar == shadowVSBar) {
	         shadowV = progress - 25;
	         Bitmap bmp= drawTextToBitmap(this,photo,status); 
		        
		        img.setImageBitmap(bmp);
	        }
	}
	

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		 
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Prefs are written once per drag, when the thumb is released, rather than on every
		// progress step.
		if (seekBar == borderSBar) {
	         // save size for later use
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putInt("border_size", borderSize);
	         editor.commit();
	        } 
	        if (seekBar == shadowSBar) {
	         // save size for later use
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putInt("shadow_size", shadowSize);
	         editor.commit();
	        } 
	        if (seekBar == shadowHSBar) {
	         // save size for later use
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putInt("shadowH", shadowH);
	         editor.commit();
	        } 
	        if (seekBar == shadowVSBar) {
	         // save size for later use
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putInt("shadowV", shadowV);
	         editor.commit();
	        }
		
	}
	
	/**
	 * The key chooses which current color seeds the dialog, and any key other than shadow or
	 * border falls to the text color. The same key is passed back through onColorChanged. The
	 * alpha slider is shown and hex entry stays off, and the method always returns false.
	 */
	private boolean ColorDialog(String key) {
		int color;
		if(key=="shadow"){
			color=shadowColor;
		}else if(key=="border"){
			color=borderColor;
		}else{
			color=textColor;
		}
		
		mDialog = new ColorPickerDialog(this, key,color);
		mDialog.setOnColorChangedListener(this,key);
	       
	      boolean mAlphaSliderEnabled = true;
	      boolean mHexValueEnabled = false;
	        if (mAlphaSliderEnabled) {
	         mDialog.setAlphaSliderVisible(true);
	        }
	 
	        if (mHexValueEnabled) {
	         mDialog.setHexValueEnabled(true);
	        }
	        mDialog.show(); 
	        return false;
		
	}

	@Override
	public void onColorChanged(String key, int color) {
		// Stores the picked color in the matching field, panel and prefs entry; as in ColorDialog,
		// keys other than shadow or border update the text color.
		SharedPreferences.Editor editor = prefs.edit();
		if(key=="shadow"){
			shadowColor = color;
	         colorShadow.setColor(shadowColor);
	         editor.putInt("shadow_color", shadowColor);
	         editor.commit();
		 
	        }else if(key=="border"){
	        	borderColor = color;
		         colorBorder.setColor(borderColor);
		         editor.putInt("border_color", borderColor);
		         editor.commit();
		 
	        }else{
	        	
	        	textColor = color;
		        colorText.setColor(textColor);
		        editor.putInt("text_color", textColor);
		          editor.commit();
		 
	        }
		
		// The redraw runs after the field update, so the preview shows the new color.
		Bitmap bmp= drawTextToBitmap(this,photo,status); 
        
        img.setImageBitmap(bmp);
	}
}
