/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest: the "me", "me/friends" and post
 * requests, run off the main thread by executeAsync and answered by the local service
 * (LocalServer) over a local connection; the callback gets the response on the main thread.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final String method;
	private final JSONObject graphObject;
	private final Callback callback;

	private GraphRequest(AccessToken accessToken, String graphPath, String method, JSONObject graphObject,
			Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.method = method;
		this.graphObject = graphObject;
		this.callback = callback;
	}

	/** The signed-in user: the callback gets the answered object, or null on error. */
	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", "GET", null, new Callback() {
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	/** The user's friends: the callback gets the answer's "data" array, or null on error. */
	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, "me/friends", "GET", null, new Callback() {
			public void onCompleted(GraphResponse response) {
				JSONObject answer = response.getJSONObject();
				callback.onCompleted(answer == null ? null : answer.optJSONArray("data"), response);
			}
		});
	}

	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
			Callback callback) {
		return new GraphRequest(accessToken, graphPath, "POST", graphObject, callback);
	}

	public GraphRequestAsyncTask executeAsync() {
		GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
		task.execute();
		return task;
	}

	/** Runs the request on this thread; a request that cannot run answers error -1. */
	GraphResponse executeAndWait() {
		try {
			return new GraphResponse(LocalServer.graph(method, graphPath,
					accessToken == null ? null : accessToken.getToken(), graphObject));
		} catch (IOException e) {
			return new GraphResponse(new FacebookRequestError(-1, e.toString()));
		} catch (JSONException e) {
			return new GraphResponse(new FacebookRequestError(-1, e.toString()));
		}
	}

	void complete(GraphResponse response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
