/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken: the token sign-in grants, and the
 * current one, kept in the app's SharedPreferences so that it outlives the process as the SDK's
 * cached token does.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static final String CACHE = "com.facebook.AccessToken.cache";
	private static AccessToken current;

	private final String token;
	private final String userId;
	private final Date expires;
	private final Set<String> permissions;

	public AccessToken(String token, String userId, Date expires, Set<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Makes token current (null signs out) and caches it once the SDK is initialized. */
	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
		Context context = FacebookSdk.getApplicationContext();
		if (context == null) {
			return;
		}
		SharedPreferences.Editor cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit();
		if (token == null) {
			cache.clear();
		} else {
			cache.putString("token", token.token).putString("user_id", token.userId)
					.putLong("expires", token.expires.getTime()).putStringSet("permissions", token.permissions);
		}
		cache.apply();
	}

	/** The cached token becomes current, or none when nothing is cached. */
	static synchronized void loadCurrentAccessToken(Context context) {
		SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		String token = cache.getString("token", null);
		current = token == null ? null : new AccessToken(token, cache.getString("user_id", null),
				new Date(cache.getLong("expires", 0)),
				cache.getStringSet("permissions", Collections.<String>emptySet()));
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
