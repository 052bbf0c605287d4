/*
 * Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: a stand-in dialog in
 * which the local test account (LocalServer) posts the link to its feed; the answer (the post id)
 * comes back as an activity result, which the CallbackManager hands to the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LocalServer;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog {
	/** The activity request code of the share dialog. */
	static final int REQUEST_CODE = 0xFB02;
	private static final String EXTRA_POST_ID = "com.facebook.share.post_id";

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultCallback() {
			public void onResult(int resultCode, Intent data) {
				if (data.hasExtra(LocalServer.EXTRA_ERROR)) {
					callback.onError(new FacebookException(data.getStringExtra(LocalServer.EXTRA_ERROR)));
				} else if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
				} else {
					callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
				}
			}
		});
	}

	/** The dialog shares links only. */
	public boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	/** Opens the dialog over the activity; its answer arrives as activity result REQUEST_CODE. */
	public void show(ShareLinkContent content) {
		LocalServer.Answer steered = LocalServer.take(LocalServer.Step.SHARE);
		Intent data = new Intent();
		if (steered == null) {
			try {
				JSONObject post = new JSONObject().put("link", String.valueOf(content.getContentUrl()))
						.put("name", content.getContentTitle()).put("description", content.getContentDescription())
						.put("picture", String.valueOf(content.getImageUrl()));
				data.putExtra(EXTRA_POST_ID, LocalServer.post(post));
			} catch (JSONException e) {
				steered = LocalServer.Answer.ERROR;
			}
		}
		LocalServer.reply(activity, REQUEST_CODE, steered, data);
	}
}
