/*
 * Stand-in for the Facebook SDK's GraphRequest: Facebook sign-in is not rebuilt here. The "me"
 * request answers, on the main thread after executeAsync, with the id of the user its token was
 * made for; without a token it answers with an error and no object.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	/**
	 * Nothing goes to graph.facebook.com, while the SDK's me request also returns the user's name.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null) {
					callback.onCompleted(null, new GraphResponse(new FacebookException("An active access token must be used")));
					return;
				}
				JSONObject me = new JSONObject();
				try {
					me.put("id", token.getUserId());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				callback.onCompleted(me, new GraphResponse(null));
			}
		});
	}
}
