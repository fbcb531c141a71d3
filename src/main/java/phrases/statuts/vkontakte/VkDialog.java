/*
 * Shows a login web page in a dialog sized to the screen minus margins, and watches every load for
 * the callback URL. Both shouldOverrideUrlLoading and onPageStarted check for it, because a load
 * started by loadUrl does not pass through shouldOverrideUrlLoading. Either way, finish closes the
 * dialog and tells the listener. A progress dialog shows while other pages load.
 */
package phrases.statuts.vkontakte;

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

/**
 * Hosts an OAuth page (VK's, or another network's with its own callback URL) in a WebView. It
 * passes the redirect URL carrying the token, or an error, to the listener, then closes.
 */
public class VkDialog extends Dialog {

	private String mUrl;
	private String mCallbackUrl;
	private VkDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;

	/**
	 * Margins in dp taken off the screen size: index 0 for width, index 1 for height.
	 */
	public static final float[] DIMENSIONS_LANDSCAPE = {20, 60};
	public static final float[] DIMENSIONS_PORTRAIT = {40, 60};
	static final FrameLayout.LayoutParams FILL =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	public VkDialog(Context context, String url, VkDialogListener listener) {
		// Uses the VK callback URL; other networks pass their own.
		this(context, url, Vkontakte.CALLBACK_URL, listener);
	}

	public VkDialog(Context context, String url, String callbackUrl, VkDialogListener listener) {
		super(context);
		mUrl = url;
		mCallbackUrl = callbackUrl;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this comes before
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getResources().getString(R.string.making));
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpWebView();
		float scale = getContext().getResources().getDisplayMetrics().density;
		DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
		int Dwidth = displaysize.widthPixels;
		int Dheight = displaysize.heightPixels;
		// A square screen counts as landscape.
		float[] dimensions = Dwidth < Dheight ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
		// On a 1080 by 1920 px portrait screen at density 3: width 1080 - (int)(40*3+0.5) = 960,
		// height 1920 - 180 = 1740. The +0.5f rounds to the nearest pixel.
		addContentView(mContent, new FrameLayout.LayoutParams(
				Dwidth - (int) (dimensions[0] * scale + 0.5f),
				Dheight - (int) (dimensions[1] * scale + 0.5f)));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new VkWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	private class VkWebViewClient extends WebViewClient {

		/**
		 * The callback URL ends the login: with a token it goes to onComplete, otherwise (the
		 * user refused) to onError. Any other URL loads in the dialog.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("ME", "Redirecting URL " + url);
			if (url.startsWith(mCallbackUrl)) {
				finish(url);
			} else {
				view.loadUrl(url);
			}
			// Returning true means the WebView never loads the URL by itself: other URLs are
			// loaded by hand, and the callback URL is not loaded at all.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("ME", "Page error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed page ends the login with the error description and closes the dialog.
			mListener.onError(description);
			VkDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ME", "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			if (url.startsWith(mCallbackUrl)) {
				finish(url);
			} else {
				try {
					// Any exception from showing or hiding the spinner is swallowed, so page
					// loading goes on.
					mSpinner.show();
				} catch (Exception e) {}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				mSpinner.dismiss();
			} catch (Exception e) {}
		}

		private void finish(String url) {
			// The dialog closes before the listener runs; any URL containing "access_token" counts
			// as success.
			VkDialog.this.dismiss();
			if (url.contains("access_token")) {
				mListener.onComplete(url);
			} else {
				mListener.onError("errorAuth");
			}
		}
	}

	public interface VkDialogListener {
		void onComplete(String url);

		void onError(String error);
	}
}
