/*
 * Stand-in for Umeng's analytics SDK, com.umeng.analytics.MobclickAgent: no served version has the
 * onEventBegin and onEventEnd that Umeng.java calls. It sends nothing anywhere. What it is told
 * (sessions, events, errors) it keeps, in order, as one JSON object a line in the app's file
 * umeng_analytics.log (under getFilesDir()), where a run can read it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	/** the file under the app's files folder that keeps the records */
	private static final String RECORD_FILE = "umeng_analytics.log";

	/** when true every record is also logged */
	private static boolean debugMode = false;
	/** a resume within this many milliseconds of the last pause continues the session */
	private static long sessionContinueMillis = 30 * 1000;

	private static String sessionId;
	private static long resumeTime;
	private static long pauseTime;
	/** start times of the events begun with onEventBegin and not yet ended */
	private static final Map<String, Long> eventStarts = new HashMap<String, Long>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void setSessionContinueMillis(long millis) {
		sessionContinueMillis = millis;
	}

	public static synchronized void onResume(Context context) {
		long now = System.currentTimeMillis();
		if (sessionId == null || now - pauseTime > sessionContinueMillis) {
			sessionId = UUID.randomUUID().toString();
			record(context, "session_start", null, null);
		}
		resumeTime = now;
		record(context, "resume", null, null);
	}

	public static synchronized void onPause(Context context) {
		pauseTime = System.currentTimeMillis();
		record(context, "pause", "duration", pauseTime - resumeTime);
	}

	/** The process ends: the session ends with it. */
	public static synchronized void onKillProcess(Context context) {
		record(context, "session_end", null, null);
		sessionId = null;
		eventStarts.clear();
	}

	public static synchronized void onEvent(Context context, String eventId) {
		record(context, "event", "id", eventId);
	}

	public static synchronized void onEventBegin(Context context, String eventId) {
		eventStarts.put(eventId, System.currentTimeMillis());
	}

	/** Keeps the event with the time since its onEventBegin; without one there is nothing to keep. */
	public static synchronized void onEventEnd(Context context, String eventId) {
		Long start = eventStarts.remove(eventId);
		if (start == null) {
			Log.w(TAG, "onEventEnd without onEventBegin: " + eventId);
			return;
		}
		JSONObject json = entry("event", "id", eventId);
		try {
			json.put("duration", System.currentTimeMillis() - start);
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
		write(context, json);
	}

	public static synchronized void reportError(Context context, String error) {
		record(context, "error", "text", error);
	}

	private static void record(Context context, String type, String name, Object value) {
		write(context, entry(type, name, value));
	}

	private static JSONObject entry(String type, String name, Object value) {
		JSONObject json = new JSONObject();
		try {
			json.put("time", System.currentTimeMillis());
			json.put("type", type);
			json.put("session", sessionId);
			if (name != null) {
				json.put(name, value);
			}
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
		return json;
	}

	/** Appends the record as one line: JSON writes line breaks inside texts as \n. */
	private static void write(Context context, JSONObject json) {
		String line = json.toString();
		if (debugMode) {
			Log.d(TAG, line);
		}
		Writer out = null;
		try {
			out = new FileWriter(new File(context.getFilesDir(), RECORD_FILE), true);
			out.write(line + "\n");
		} catch (IOException e) {
			Log.w(TAG, "record not kept: " + line, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}
	}
}
