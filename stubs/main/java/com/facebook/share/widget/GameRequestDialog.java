/*
 * Stand-in for the Facebook SDK's com.facebook.share.widget.GameRequestDialog: a stand-in dialog,
 * open to the signed-in account, in which it sends the request to every friend the content
 * offers, its suggestions or else those its filter lets through (LocalServer); the answer
 * (request id and recipients) comes back as an activity result, which the CallbackManager hands
 * to the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LocalServer;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
	/** The activity request code of the game-request dialog. */
	static final int REQUEST_CODE = 0xFB03;
	private static final String EXTRA_REQUEST = "com.facebook.share.request";
	private static final String EXTRA_TO = "com.facebook.share.to";

	public static final class Result {
		private final String requestId;
		private final List<String> requestRecipients;

		Result(String requestId, List<String> requestRecipients) {
			this.requestId = requestId;
			this.requestRecipients = requestRecipients;
		}

		public String getRequestId() {
			return requestId;
		}

		public List<String> getRequestRecipients() {
			return requestRecipients;
		}
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultCallback() {
			public void onResult(int resultCode, Intent data) {
				if (data.hasExtra(LocalServer.EXTRA_ERROR)) {
					callback.onError(new FacebookException(data.getStringExtra(LocalServer.EXTRA_ERROR)));
				} else if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
				} else {
					callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST),
							data.getStringArrayListExtra(EXTRA_TO)));
				}
			}
		});
	}

	/** Requests are sent from the signed-in account to its friends, so one must be signed in. */
	public static boolean canShow() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/** Opens the dialog over the activity; its answer arrives as activity result REQUEST_CODE. */
	public void show(GameRequestContent content) {
		LocalServer.Answer steered = LocalServer.take(LocalServer.Step.GAME_REQUEST);
		Intent data = new Intent();
		if (steered == null) {
			ArrayList<String> to = new ArrayList<String>(LocalServer.friends(false));
			if (content.getSuggestions() != null) {
				to = new ArrayList<String>(content.getSuggestions());
			} else if (content.getFilters() != GameRequestContent.Filters.APP_NON_USERS) {
				to.addAll(LocalServer.friends(true));
			}
			try {
				data.putExtra(EXTRA_REQUEST, LocalServer.request(content.getMessage(), to));
				data.putStringArrayListExtra(EXTRA_TO, to);
			} catch (JSONException e) {
				steered = LocalServer.Answer.ERROR;
			}
		}
		LocalServer.reply(activity, REQUEST_CODE, steered, data);
	}
}
