/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: reports the app's
 * activation and deactivation to the local service (LocalServer) as app events.
 */
package com.facebook.appevents;

import android.content.Context;

import com.facebook.LocalServer;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		LocalServer.logEvent("activate_app " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		LocalServer.logEvent("deactivate_app " + context.getPackageName());
	}
}
