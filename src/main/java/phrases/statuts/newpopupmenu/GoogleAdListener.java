/*
 * Keeps a banner AdView hidden until an ad arrives: a loaded ad makes it visible, and a failed
 * load sets it GONE.
 */
package phrases.statuts.newpopupmenu;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/** Banner listener: the banner shows only once an ad has loaded, and hides when none comes. */
public class GoogleAdListener extends AdListener {
	private final AdView adView;

	public GoogleAdListener(Context context, AdView adView) {
		this.adView = adView;
	}

	@Override
	public void onAdLoaded() {
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		// GONE rather than INVISIBLE, so the empty banner takes no layout space.
		adView.setVisibility(View.GONE);
	}
}
