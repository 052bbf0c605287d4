/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager: routes the activity results of
 * sign-in and dialogs, by request code, to what registered for them (the newest registration of a
 * code wins).
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {
	/** What a sign-in or dialog does with its activity result. */
	public interface ResultCallback {
		void onResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, ResultCallback> callbacks = new HashMap<Integer, ResultCallback>();

	private CallbackManager() {
	}

	public void register(int requestCode, ResultCallback callback) {
		callbacks.put(requestCode, callback);
	}

	/** True when a registered callback took the result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultCallback callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.onResult(resultCode, data);
		return true;
	}
}
