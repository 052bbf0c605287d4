/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse: the HTTP connection a Graph request
 * ran on, and its JSON answer or its error.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class GraphResponse {
	private final HttpURLConnection connection;
	private final JSONObject graphObject;
	private final FacebookRequestError error;

	/** Reads the answer: the body on success, the error body ({"error":{...}}) from 400 on. */
	GraphResponse(HttpURLConnection connection) throws IOException, JSONException {
		this.connection = connection;
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
				: connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		JSONObject answer = new JSONObject(body.toString("UTF-8"));
		JSONObject failure = answer.optJSONObject("error");
		error = failure == null ? null : new FacebookRequestError(failure.optInt("code", -1),
				failure.optString("message"));
		graphObject = failure == null ? answer : null;
	}

	/** A request that did not run. */
	GraphResponse(FacebookRequestError error) {
		this.connection = null;
		this.graphObject = null;
		this.error = error;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public FacebookRequestError getError() {
		return error;
	}

	JSONObject getJSONObject() {
		return graphObject;
	}
}
