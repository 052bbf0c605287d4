// Stand-in for the phone (the Android host) under Robolectric: it starts Game and runs its threads.
package com.lanveria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.lanveria.application.Game;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host's part, played under Robolectric: it starts Game as a phone would (with the
 * permissions its manifest asks for granted) and lets the main and background threads run.
 */
public final class Host {
	public static ActivityController<Game> controller;

	private Host() {
	}

	/** A fresh start of the program: Game through create, start and resume. */
	public static Game start() {
		Engine.reset();
		// a new process starts with these static values
		Game.isCallLua = true;
		Game.mTimeoutMsgIds.clear();
		// a phone's shared storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(pi.requestedPermissions);
			// an installed package is signed
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					new Signature[] { new Signature("abc0") };
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		PlayStore.install(app); // the store's billing service, reached by binding as on a phone
		controller = Robolectric.buildActivity(Game.class).create().start().resume().visible();
		controller.get().onWindowFocusChanged(true);
		idle();
		return controller.get();
	}

	/** Runs the main looper and the other loopers (the Lua thread) until all are quiet. */
	public static void idle() {
		for (int round = 0; round < 20; round++) {
			boolean quiet = true;
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					ShadowLooper sl = shadowOf(looper);
					if (!sl.isIdle()) {
						quiet = false;
					}
					sl.idle();
				}
			}
			if (quiet && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	/** Waits for a job on another thread: idles until the event has reached Lua. */
	public static Engine.Call await(String event, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			Engine.Call call = Engine.last(event);
			if (call != null || System.currentTimeMillis() > end) {
				return call;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}
}
