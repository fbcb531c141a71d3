/*
 * Stand-in for the Facebook SDK's CallbackManager: Facebook sign-in is not rebuilt here. The
 * activity hands it its onActivityResult; a result then answers the login that LoginManager has
 * waiting (see LoginManager).
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	/** What a registered party does with an activity result; true when it took the result. */
	public interface ResultHandler {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private ResultHandler handler;

	public void setResultHandler(ResultHandler handler) {
		this.handler = handler;
	}

	/**
	 * requestCode is ignored here, while the SDK routes results by request code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return handler != null && handler.onActivityResult(resultCode, data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
