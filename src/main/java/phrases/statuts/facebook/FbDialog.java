/*
 * Dialog with a WebView that loads the OAuth URL and watches where it goes. A URL that starts with
 * the callback URL, or with the redirect URL and holds an access_token, goes to the listener's
 * onComplete, and the dialog closes. Load errors go to onError. A spinner shows while pages load,
 * and the dialog is sized to the display minus fixed dp margins.
 */
package phrases.statuts.facebook;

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

public class FbDialog extends Dialog {

	private String mUrl;
	private FbDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;

	/**
	 * Margins in dp: index 0 is taken off the width and index 1 off the height.
	 */
	public static final float[] DIMENSIONS_LANDSCAPE = {20, 60};
	public static final float[] DIMENSIONS_PORTRAIT = {40, 60};
	static final FrameLayout.LayoutParams FILL =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;


    public FbDialog(Context context, String url, FbDialogListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String spinnerMessage = getContext().getResources().getString(R.string.making);
        mSpinner.setMessage(spinnerMessage);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        
        // Must run after mContent exists, because it adds the WebView to it.
        setUpWebView();
        
        // Converts the dp margins to pixels, rounding by adding 0.5. Example: density 2.0 in
        // portrait at 1080x1920 gives 1080-80 = 1000 by 1920-120 = 1800 pixels.
        float scale = getContext().getResources().getDisplayMetrics().density;
        DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
        int Dwidth = displaysize.widthPixels;
        int Dheight = displaysize.heightPixels;
        float[] dimensions;
		if (Dwidth<Dheight) {
			dimensions = DIMENSIONS_PORTRAIT;
		} else dimensions = DIMENSIONS_LANDSCAPE;
		
		@SuppressWarnings("deprecation") //маштабируем наш диалог под любой размер дисплея
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				Dwidth - (int) (dimensions[0] * scale + 0.5f),
				Dheight - (int) (dimensions[1] * scale + 0.5f) );
		addContentView(mContent, frameParams);
		
		
		
	}
    
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new FbWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}
	
	private class FbWebViewClient extends WebViewClient {

        /**
         * Returning true stops the WebView from loading the URL itself. Callback URLs end the
         * login, URLs containing r.php close the dialog and are left to the WebView, and any other
         * URL is loaded by hand in the same view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Log.d("ME", "Redirecting URL " + url);
        	boolean result = true;
            if (url.startsWith(Facebook.CALLBACK_URL)) {
            	Log.d("ME", "url contains callback url");
                mListener.onComplete(url);
                FbDialog.this.dismiss();
            }
            else if (url.contains("r.php")) {
            	FbDialog.this.dismiss();
            	result = false;
            }
            else{
            	Log.d("ME", "url not contains callback url");
            	view.loadUrl(url);
            }
            return result;
        }

        @Override
		public void onReceivedError(WebView view, int errorCode, 
        		String description, String failingUrl) {
            Log.d("ME", "Page error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The listener hears of the failure before the dialog closes.
            mListener.onError(description);
            FbDialog.this.dismiss();
        }

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d("ME", "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // A second way to finish: the token-bearing redirect is caught as its page starts, and
            // here dismiss runs before onComplete.
            if (url.startsWith(Facebook.REDIRECT_URL) && url.contains("access_token")) {
              FbDialog.this.dismiss();
              mListener.onComplete(url);
            }
            else{
                try{
                	// Any exception from showing the spinner is ignored.
                	mSpinner.show();
                	}
	        		catch(Exception e){}            	
            }
        }

        @Override
		public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	try {
				// Matches the show in onPageStarted; failures here are ignored too.
				mSpinner.dismiss();
				}
				catch(Exception e){}
        }
		
		
    }
	
    /**
     * Implemented by Facebook, which turns onComplete into a saved token.
     */
    public interface FbDialogListener {
		void onComplete(String url);

		void onError(String description);
	}

}
