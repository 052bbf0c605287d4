/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequestAsyncTask: runs a GraphRequest on a
 * background thread and hands its response to the request's callback on the main thread.
 */
package com.facebook;

import android.os.AsyncTask;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
	private final GraphRequest request;

	GraphRequestAsyncTask(GraphRequest request) {
		this.request = request;
	}

	@Override
	protected GraphResponse doInBackground(Void... params) {
		return request.executeAndWait();
	}

	@Override
	protected void onPostExecute(GraphResponse response) {
		request.complete(response);
	}
}
