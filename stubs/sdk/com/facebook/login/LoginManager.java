/*
 * Stand-in for the Facebook SDK's LoginManager: Facebook sign-in is not rebuilt here, and a login
 * shows nothing. logInWith...Permissions leaves a login waiting; the next result the activity
 * passes to its CallbackManager answers it: RESULT_OK signs in (a new current AccessToken,
 * "fb-" and a random value, a user id, the permissions asked) and calls onSuccess, any other
 * result calls onCancel. logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	private static LoginManager instance;
	private Collection<String> waiting;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		waiting = permissions;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.setResultHandler(new CallbackManager.ResultHandler() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				Collection<String> permissions = waiting;
				if (permissions == null) {
					return false;
				}
				waiting = null;
				// onError is never called here, while the SDK's login reports failures through it.
				if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
					return true;
				}
				UUID id = UUID.randomUUID();
				AccessToken token = new AccessToken("fb-" + id, Long.toString(id.getMostSignificantBits() >>> 1), permissions);
				AccessToken.setCurrentAccessToken(token);
				callback.onSuccess(new LoginResult(token));
				return true;
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
