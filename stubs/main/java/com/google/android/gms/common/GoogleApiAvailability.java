/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (Play
 * services are not served in a form that can be used here). Play services count as present for an
 * app that holds the permission to receive push messages (com.google.android.c2dm.permission.RECEIVE),
 * which the app's manifest asks for; without it they count as missing.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
	private static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

	private static GoogleApiAvailability instance;

	public static synchronized GoogleApiAvailability getInstance() {
		if (instance == null) {
			instance = new GoogleApiAvailability();
		}
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		if (context.checkCallingOrSelfPermission(RECEIVE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
			return ConnectionResult.SUCCESS;
		}
		return ConnectionResult.SERVICE_MISSING;
	}

	/** Missing or outdated Play services are what a user can mend, by installing or updating them. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}
}
