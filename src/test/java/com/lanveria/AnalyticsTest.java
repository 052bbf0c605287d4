/*
 * Robolectric tests of analytics forwarding. Lua uMengEvent and uMengError calls must reach the
 * Umeng log in the app's files directory, and delayed events must go out two seconds after window
 * focus or at pause. ARadReport must reach Adjust only after Adjust has been started. umeng reads
 * that log back as one JSON record per line, and next takes Adjust's packages from a queue the
 * test fills by replacing Adjust's package handler.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SessionParameters;
import com.lanveria.application.Game;
import com.lanveria.entity.umeng.Umeng;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** What the Umeng stand-in kept of one type ("event", "error", "pause"...): id or text, in order. */
	private static List<String> umeng(String type) throws Exception {
		List<String> kept = new ArrayList<String>();
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "umeng_analytics.log");
		// A missing log reads as no records, so checks that expect nothing hold before anything is
		// written.
		for (String line : f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>()) {
			JSONObject r = new JSONObject(line);
			if (r.getString("type").equals(type)) {
				// Example: {"type":"event","id":"level_up"} gives level_up; a record with neither
				// id nor text gives its type name.
				kept.add(r.optString("id", r.optString("text", type)));
			}
		}
		return kept;
	}

	@Test
	public void luaEventReachesUmeng() throws Exception {
		Host.start();
		Engine.lua("uMengEvent", "{\"id\": \"level_up\", \"msg\": \"\"}");
		// This JSON is cut short, so only level_up must be logged; the bad call must be dropped
		// without failing the test.
		Engine.lua("uMengEvent", "{\"id\": \"bad\"");
		Host.idle();
		assertEquals(Arrays.asList("level_up"), umeng("event"));
	}

	@Test
	public void luaErrorReachesUmengWithKeyOrLuaCrashCutAt2048() throws Exception {
		Host.start();
		char[] big = new char[9000];
		Arrays.fill(big, 'x');
		Engine.lua("uMengError", "{\"error\": \"nil value\", \"key\": \"net:\"}");
		// A blank key falls back to the prefix "lua crash:", as the second expected entry shows.
		Engine.lua("uMengError", "{\"error\": \"nil value\", \"key\": \" \"}");
		Engine.lua("uMengError", "{\"error\": \"" + new String(big) + "\", \"key\": \"k:\"}");
		Host.idle();
		List<String> errors = umeng("error");
		assertEquals(Arrays.asList("net:nil value", "lua crash:nil value"), errors.subList(0, 2));
		// The third entry must start with "k:xxx" and be 2048 characters long in total, so the
		// 2-character key leaves room for 2046 of the 9000 x's.
		assertEquals("k:xxx 2048", errors.get(2).substring(0, 5) + " " + errors.get(2).length());
	}

	@Test
	public void delayedEventsGoTwoSecondsAfterFocusAndOnPause() throws Exception {
		Game game = Host.start();
		Umeng.pushDelayTask("first_open");
		game.onWindowFocusChanged(true);
		// At 1999 ms after focus nothing has been sent; the next 1 ms reaches exactly 2000 ms and
		// sends first_open.
		ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
		assertEquals(0, umeng("event").size());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("first_open"), umeng("event"));

		Umeng.pushDelayTask("left");
		// Pausing sends a still-pending delayed event at once, before its two seconds are up, and
		// logs one pause record.
		Host.controller.pause();
		assertEquals(Arrays.asList("first_open", "left"), umeng("event"));
		assertEquals(1, umeng("pause").size());
	}

	/** The next package Adjust would send: its kind and the parameters named. */
	private static String next(BlockingQueue<ActivityPackage> sent, String... keys) throws Exception {
		// Waits up to 5 s; if no package arrives, p is null and the test fails.
		ActivityPackage p = sent.poll(5, TimeUnit.SECONDS);
		StringBuilder b = new StringBuilder(p.getActivityKind().toString());
		for (String key : keys) {
			b.append(' ').append(p.getParameters().get(key));
		}
		return b.toString();
	}

	@Test
	public void adReportTrackedOnlyOnceAdjustStarted() throws Exception {
		final BlockingQueue<ActivityPackage> sent = new LinkedBlockingQueue<ActivityPackage>();
		// Adjust's own seams: its packages come here instead of going to its server, and every
		// resume that reaches it counts as a new subsession
		AdjustFactory.setPackageHandler(new IPackageHandler() {
			public void init(IActivityHandler h, Context c, boolean s) {}
			public void addPackage(ActivityPackage p) { sent.add(p); }
			public void sendFirstPackage() {}
			public void sendNextPackage(ResponseData r) {}
			public void closeFirstPackage(ResponseData r, ActivityPackage p) {}
			public void pauseSending() {}
			public void resumeSending() {}
			public void updatePackages(SessionParameters s) {}
			public void teardown(boolean d) {}
		});
		AdjustFactory.setSubsessionInterval(Long.MIN_VALUE); // (-1 would mean its default, 1 s)
		String price = "{\"token\": \"abc123\", \"price\": 1.99}";
		// the app started before INTERNET was granted: Adjust is not started
		Host.start();
		// Before Adjust starts, the report is dropped rather than queued, since the first package
		// seen below is the session.
		Engine.lua("ARadReport", price);
		Host.idle();
		assertEquals(false, Adjust.isEnabled());

		// Running the application's onCreate again is what starts Adjust here; its session package
		// is expected first in the queue.
		RuntimeEnvironment.getApplication().onCreate();
		Engine.lua("ARadReport", price);
		Host.idle();
		// package ...tr: Game's pause and resume leave Adjust alone
		Host.controller.pause().resume();
		Engine.lua("ARadReport", "{\"token\": \"abc123\", \"uid\": \"u42\"}");
		Host.idle();
		// This resume counts as a new subsession, so the last event's subsession_count goes from 1
		// to 2.
		Adjust.onResume(); // what Game does when the package name ends in "ar"
		Engine.lua("ARadReport", price);
		Host.idle();

		// Each result is the package kind followed by the named parameters, with null where one is
		// absent. Price 1.99 shows as revenue 1.99000 in USD, and uid goes into callback_params as
		// userid.
		String[] keys = { "event_token", "revenue", "currency", "callback_params", "subsession_count" };
		assertEquals("session", next(sent));
		assertEquals("event abc123 1.99000 USD null 1", next(sent, keys));
		assertEquals("event abc123 null null {\"userid\":\"u42\"} 1", next(sent, keys));
		assertEquals("event abc123 1.99000 USD null 2", next(sent, keys));
		// No fifth package may appear within 300 ms, which shows the report made before Adjust
		// started was never sent.
		assertEquals(null, sent.poll(300, TimeUnit.MILLISECONDS));
	}
}
