/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk: initializing keeps the application
 * context and makes the cached access token current.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		AccessToken.loadCurrentAccessToken(applicationContext);
	}

	/** The application context, or null before sdkInitialize. */
	static synchronized Context getApplicationContext() {
		return applicationContext;
	}
}
