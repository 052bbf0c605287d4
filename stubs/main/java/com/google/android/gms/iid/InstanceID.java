/*
 * Stand-in for Google Play services' com.google.android.gms.iid.InstanceID, the call that gets a
 * device's GCM push token (Play services and GCM are not served in a form that can be used here).
 * The token is made on this machine from random bytes, one for each sender and scope, and kept in
 * the app's preferences file gcm_instance_id, so later calls give the same token. Nothing is sent
 * anywhere.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
	private static final String PREFS_NAME = "gcm_instance_id";
	private static final int TOKEN_BYTES = 96;

	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/** The token for the sender (authorizedEntity) and scope, made on the first call and kept. */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		synchronized (InstanceID.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String key = authorizedEntity + "|" + scope;
			String token = prefs.getString(key, null);
			if (token == null) {
				byte[] bytes = new byte[TOKEN_BYTES];
				new SecureRandom().nextBytes(bytes);
				token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				if (!prefs.edit().putString(key, token).commit()) {
					throw new IOException("the push token could not be kept");
				}
			}
			return token;
		}
	}
}
