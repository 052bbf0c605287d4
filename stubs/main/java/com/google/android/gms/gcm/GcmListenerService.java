/*
 * Stand-in for GCM's com.google.android.gms.gcm.GcmListenerService (GCM is not served in a form
 * that can be used here). A push message reaches the service as the intent
 * com.google.android.c2dm.intent.RECEIVE (the intent-filter in the manifest): its extra "from" is
 * the sender and its other extras are the message's data, which are handed to onMessageReceived on
 * the thread that delivers the intent.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_FROM = "from";

	/** A message from the sender (a sender id, or /topics/name) with its data. */
	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString(EXTRA_FROM);
			data.remove(EXTRA_FROM);
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** Messages come only as started intents; nothing binds to this service. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
