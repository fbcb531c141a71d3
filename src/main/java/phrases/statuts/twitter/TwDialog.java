/*
 * Shows a dialog holding a WebView that loads the given URL, sized to the screen minus fixed dp
 * margins, with a spinner shown while each page loads. A WebViewClient watches navigation. The
 * configured callback URL, or a URL containing access_token, is passed to
 * TwDialogListener.onComplete; load errors and URLs containing error go to onError. Each of these
 * outcomes closes the dialog. lastPageUrl is set when a page finishes and lets the client return
 * the WebView to that page on any unrecognized redirect.
 */
package phrases.statuts.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import phrases.statuts.R;

public class TwDialog extends Dialog {

    private LinearLayout     mContent;
    private WebView          mWebView;

    private TwDialogListener mListener;
    private ProgressDialog   mSpinner;
    private String            mUrl;
    private String            lastPageUrl;
    
    static final int PADDING = 2;
    static final int MARGIN = 4;
    /**
     * The constructor only stores the URL and listener; the WebView is built and starts loading in
     * onCreate.
     */
    public TwDialog(Context context, String url, TwDialogListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     // disable title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The spinner is a separate untitled ProgressDialog; onPageStarted shows it and
        // onPageFinished hides it.
        mSpinner = new ProgressDialog(getContext());
       
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
         String making = getContext().getResources().getString(R.string.making);
        mSpinner.setMessage(making);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // This is built before sizing, so mContent already holds the WebView when it is added as
        // the content view.
        setUpWebView();
        float scale =
                getContext().getResources().getDisplayMetrics().density;
        //adding size to dialog window
        DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
		int displayWidth = displaysize.widthPixels;
		int displayHeight = displaysize.heightPixels;
		//get orientation for Landparam
		float[] dimensions = (displayWidth < displayHeight ? 
                DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE);		                
        // The margins are in dp and are converted with the display density, rounded by adding 0.5.
        // Example: portrait 1080x1920 at density 2 gives 1080 - 80 = 1000 by 1920 - 120 = 1800
        // pixels.
        addContentView(mContent, new FrameLayout.LayoutParams(
        		displayWidth - ((int) (dimensions[0] * scale + 0.5f)),
        		displayHeight - ((int) (dimensions[1] * scale + 0.5f))));
    }

	/**
	 * Index 0 is the width margin and index 1 the height margin, both in dp. Portrait is chosen
	 * when the display is narrower than it is tall.
	 */
	public static final float[] DIMENSIONS_LANDSCAPE = {20,60};
    public static final float[] DIMENSIONS_PORTRAIT = {40,60};

    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new TwWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
    }

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    
    /**
     * Receives the final URL on success, or an error description or the errorAuth text on failure.
     */
    public interface TwDialogListener {
        void onComplete(String url);
        void onError(String error);
    }
    
    private class TwWebViewClient extends WebViewClient {

    @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL containing any listed word closes the dialog and returns false, so the WebView
            // loads it itself. The callback URL goes to the listener. Any other URL reloads the
            // last finished page (lastPageUrl), which keeps the user on it.
            Log.d("ME", "Redirecting URL " + url);
            
            if (url.contains("denied")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            if (url.contains("signup")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            if (url.contains("login")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            if (url.contains("privacy")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            if (url.contains("tos")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            if (url.contains("home")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            if (url.contains("applications")) {
            	TwDialog.this.dismiss();
            	return false;
            }
            
            // A callback-URL redirect hands the full URL, query included, to the listener.
            // Returning true then stops the WebView from loading it.
            if (url.contains(Twitter.CALLBACK_URL)) {
            	Log.d("ME", "url contains callback url");
            	mListener.onComplete( url );
            	TwDialog.this.dismiss();
            } else {
            	Log.d("ME", "url not contains callback url");
            	view.loadUrl(lastPageUrl);
            }
            return true;
        }
        
    @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("ME", "Page error: " + description);
            
            // Any page load error reports its description to the listener and closes the dialog.
            super.onReceivedError(view, errorCode, description, failingUrl);
            mListener.onError( description );
            TwDialog.this.dismiss();
            
        }
        
    @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("ME", "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // These checks run in order, so a URL containing both error and access_token counts as
            // an error. In the access_token branch the dialog closes before the listener runs.
            if (url.contains("error")) {
            	mListener.onError( "errorAuth" );
                TwDialog.this.dismiss();
            } else if (url.contains("access_token")) {
            	TwDialog.this.dismiss();
                mListener.onComplete(url);
            } else {
              // Any exception from showing the spinner is ignored, so navigation handling
              // continues.
              try {
            	mSpinner.show();  
              } catch (Exception e) {
            	  
              }
            }
        }
        
    @Override
        public void onPageFinished(WebView view, String url) {
    	// The URL is recorded first so that shouldOverrideUrlLoading can return to this page on an
    	// unrecognized redirect.
    	lastPageUrl=url;      	
            super.onPageFinished(view, url);
            try {
          	  mSpinner.dismiss();   
            } catch (Exception e) {
              //nothing
          	}
        }

    }
}
