// The start command: Game on the Android host stand-in (Robolectric) with the engine stand-in.
package com.lanveria.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the program's Game on Robolectric, the Android host here, with
 * the engine stand-in. It prints what reached the engine: the dict that Java wrote and every
 * event sent to Lua with its values.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Host.start();
		Host.await("DidBecomeActive", 2000);
		System.out.println("== " + Host.controller.get().getClass().getName() + " started");
		System.out.println("system_info  " + Engine.table("system_info"));
		System.out.println("version_sync " + Engine.table("version_sync"));
		for (Engine.Call call : Engine.calls()) {
			System.out.println("call_lua " + call.function + ": " + call);
		}
	}
}
