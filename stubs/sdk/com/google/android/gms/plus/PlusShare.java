/*
 * Stand-in for the Google+ SDK's PlusShare: the Google+ service is not rebuilt here. Its Builder
 * makes an ordinary ACTION_SEND intent with the text (and stream), so sharing still goes through
 * the system's chooser to whatever app takes it.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Context context) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder addStream(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
