/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services
 * are not served in a form that can be used here): the result codes that MyGcmClient compares.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	/** Play services are present and usable */
	public static final int SUCCESS = 0;
	/** Play services are missing */
	public static final int SERVICE_MISSING = 1;
	/** Play services are present but older than the app needs */
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
