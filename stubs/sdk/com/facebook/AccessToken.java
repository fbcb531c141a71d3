/*
 * Stand-in for the Facebook SDK's AccessToken: Facebook sign-in is not rebuilt here. A token
 * holds its string ("fb-" and a random value, which the replacement graph.facebook.com accepts),
 * the user id and the permissions asked. The current one is kept in the app's preferences once
 * FacebookSdk.sdkInitialize has given a context.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static final String PREFS_NAME = "com.facebook.AccessToken";
	private static AccessToken current;
	private static SharedPreferences prefs;

	private final String token;
	private final String userId;
	private final Set<String> permissions;

	/**
	 * No expiry is kept or checked here, while the SDK's tokens carry an expiration date.
	 */
	public AccessToken(String token, String userId, Collection<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
		if (prefs == null) {
			return;
		}
		if (token == null) {
			prefs.edit().clear().commit();
		} else {
			prefs.edit().putString("token", token.token).putString("user_id", token.userId)
					.putString("permissions", TextUtils.join(",", token.permissions)).commit();
		}
	}

	static synchronized void load(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		String perms = prefs.getString("permissions", "");
		// The app id and declined permissions are not stored, unlike the SDK's token.
		current = token == null ? null : new AccessToken(token, prefs.getString("user_id", null),
				perms.isEmpty() ? Collections.<String>emptySet() : Arrays.asList(perms.split(",")));
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
