/*
 * Stand-in for Facebook's servers, which the SDK stand-in talks to instead of the network (not a
 * class of the SDK): one local test account, the tokens its sign-in grants, the Graph answers, the
 * posts and game requests its dialogs make, and the app events it receives. Nothing here leaves
 * this machine. Only code among the tests steers an answer (answerNext).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalServer {
	/** The one local test account that sign-in grants a token to. */
	public static final String USER_ID = "100000000000010";
	public static final String USER_NAME = "Local Tester";
	/** How long a granted token lasts: 60 days. */
	static final long TOKEN_LIFE_MS = 60L * 24 * 60 * 60 * 1000;
	/** The account's friends: id -> whether they use the app. */
	private static final Map<String, Boolean> FRIENDS = new LinkedHashMap<String, Boolean>();
	static {
		FRIENDS.put("100000000000001", false);
		FRIENDS.put("100000000000002", true);
		FRIENDS.put("100000000000003", false);
	}

	/** Result extra of a dialog that failed: the error message. */
	public static final String EXTRA_ERROR = "com.facebook.LocalServer.error";

	/** What a test may steer: the sign-in, a Graph request, the share or the game-request dialog. */
	public enum Step {
		LOGIN, GRAPH, SHARE, GAME_REQUEST
	}

	/** A steered answer: the user cancels the dialog, or the service fails it. */
	public enum Answer {
		CANCEL, ERROR
	}

	private static final Map<Step, Answer> steered = new EnumMap<Step, Answer>(Step.class);
	private static final Map<String, AccessToken> grants = new HashMap<String, AccessToken>();
	private static final List<JSONObject> feed = new ArrayList<JSONObject>();
	private static final List<JSONObject> requests = new ArrayList<JSONObject>();
	private static final List<String> events = new ArrayList<String>();
	private static final SecureRandom random = new SecureRandom();
	private static long lastId = 0;

	private LocalServer() {
	}

	/** Tests only: the next use of step answers this way instead of as the service would. */
	public static synchronized void answerNext(Step step, Answer answer) {
		steered.put(step, answer);
	}

	/** The answer steered for this use of step (then none again), or null. */
	public static synchronized Answer take(Step step) {
		return steered.remove(step);
	}

	/** Sign-in: the test account grants the asked permissions to a new token. */
	public static synchronized AccessToken grant(Collection<String> permissions) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			token.append(Integer.toHexString(random.nextInt(16)));
		}
		AccessToken granted = new AccessToken(token.toString(), USER_ID,
				new Date(System.currentTimeMillis() + TOKEN_LIFE_MS), new HashSet<String>(permissions));
		grants.put(granted.getToken(), granted);
		return granted;
	}

	/** A new post on the account's feed, made of fields; returns its id, "<user id>_<n>". */
	public static synchronized String post(JSONObject fields) throws JSONException {
		String id = USER_ID + "_" + newId();
		feed.add(new JSONObject(fields.toString()).put("id", id));
		return id;
	}

	/** The account's feed, newest last. */
	public static synchronized List<JSONObject> feed() {
		return new ArrayList<JSONObject>(feed);
	}

	/** The account's friends that use the app (usesApp true) or do not. */
	public static List<String> friends(boolean usesApp) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Boolean> friend : FRIENDS.entrySet()) {
			if (friend.getValue() == usesApp) {
				ids.add(friend.getKey());
			}
		}
		return ids;
	}

	/** A game request with message sent to the recipients; returns its id. */
	public static synchronized String request(String message, List<String> recipients) throws JSONException {
		String id = newId();
		requests.add(new JSONObject().put("id", id).put("message", message).put("to", new JSONArray(recipients)));
		return id;
	}

	/** The game requests sent, newest last. */
	public static synchronized List<JSONObject> requests() {
		return new ArrayList<JSONObject>(requests);
	}

	private static String newId() {
		return String.valueOf(++lastId);
	}

	/** An app event, such as "activate_app" from a package. */
	public static synchronized void logEvent(String event) {
		events.add(event);
	}

	/** The app events received, oldest first. */
	public static synchronized List<String> events() {
		return new ArrayList<String>(events);
	}

	/**
	 * A Graph request, answered here as HTTP would answer it: a token the account granted and
	 * that has not expired is needed; "me" gives the account, "me/friends" its friends that use
	 * the app, a POST to "me/feed" needs publish_actions. Errors come as {"error":{...}}.
	 */
	static synchronized HttpURLConnection graph(String method, String path, String token,
			JSONObject params) throws IOException, JSONException {
		int code = 200;
		JSONObject body = new JSONObject();
		AccessToken grant = token == null ? null : grants.get(token);
		if (steered.remove(Step.GRAPH) != null) {
			code = 500;
			body = error(2, "The service is temporarily unavailable");
		} else if (grant == null || grant.getExpires().getTime() < System.currentTimeMillis()) {
			code = 400;
			body = error(190, "Invalid OAuth access token");
		} else if ("GET".equals(method) && "me".equals(path)) {
			body.put("id", USER_ID).put("name", USER_NAME);
		} else if ("GET".equals(method) && "me/friends".equals(path)) {
			JSONArray data = new JSONArray();
			for (String id : friends(true)) {
				data.put(new JSONObject().put("id", id));
			}
			body.put("data", data);
		} else if ("POST".equals(method) && "me/feed".equals(path)) {
			if (grant.getPermissions().contains("publish_actions")) {
				body.put("id", post(params));
			} else {
				code = 403;
				body = error(200, "Permission publish_actions is required");
			}
		} else {
			code = 404;
			body = error(803, "Unknown path " + method + " " + path);
		}
		return new GraphConnection(new URL("http", "127.0.0.1", "/" + path), method, code, body.toString());
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	/**
	 * A stand-in dialog closes: as Android does, its answer reaches the activity that opened it on
	 * the main thread, through onActivityResult with requestCode. A steered answer replaces the
	 * dialog's own: CANCEL gives RESULT_CANCELED, ERROR an error message.
	 */
	public static void reply(final Activity activity, final int requestCode, Answer answer, final Intent data) {
		final int resultCode = answer == Answer.CANCEL ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		if (answer == Answer.ERROR) {
			data.putExtra(EXTRA_ERROR, "The service could not complete the request");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class,
							Intent.class);
					result.setAccessible(true);
					result.invoke(activity, requestCode, resultCode, data);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
