package phrases.statuts.odnoklassniki;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * WebView dialog for the OAuth page. The redirect to the callback URL ends it: with a token it
 * goes to onComplete, otherwise to onError("errorAuth").
 */
public class OkDialog extends Dialog {

	private String mUrl;
	private String mCallbackUrl;
	private OkDialogListener mListener;

	public OkDialog(Context context, String url, String callbackUrl, OkDialogListener listener) {
		super(context);
		mUrl = url;
		mCallbackUrl = callbackUrl;
		mListener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.setWebViewClient(new OkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(mUrl);
		// The screen less a margin of 40 x 60 dp.
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		addContentView(webView, new FrameLayout.LayoutParams(
				metrics.widthPixels - (int) (40 * metrics.density + 0.5f),
				metrics.heightPixels - (int) (60 * metrics.density + 0.5f)));
	}

	private boolean finishAt(String url) {
		if (!url.startsWith(mCallbackUrl)) {
			return false;
		}
		dismiss();
		if (url.contains("access_token=")) {
			mListener.onComplete(url);
		} else {
			mListener.onError("errorAuth");
		}
		return true;
	}

	private class OkWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return finishAt(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (finishAt(url)) {
				view.stopLoading();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismiss();
			mListener.onError(description);
		}
	}

	public interface OkDialogListener {
		void onComplete(String url);

		void onError(String error);
	}
}
