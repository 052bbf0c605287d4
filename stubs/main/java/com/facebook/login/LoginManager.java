/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager: sign-in through a stand-in
 * dialog in which the local test account (LocalServer) signs in at once and grants the asked
 * permissions; the answer comes back as an activity result, which the CallbackManager hands to
 * the registered callback after making the token current. Sign-out drops the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.LocalServer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {
	/** The activity request code of the sign-in dialog. */
	static final int REQUEST_CODE = 0xFB01;
	private static final String EXTRA_TOKEN = "com.facebook.login.token";
	private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
	private static final String EXTRA_EXPIRES = "com.facebook.login.expires";
	private static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

	private static LoginManager instance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultCallback() {
			public void onResult(int resultCode, Intent data) {
				if (data.hasExtra(LocalServer.EXTRA_ERROR)) {
					callback.onError(new FacebookAuthorizationException(data.getStringExtra(LocalServer.EXTRA_ERROR)));
				} else if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
				} else {
					AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
							data.getStringExtra(EXTRA_USER_ID), new Date(data.getLongExtra(EXTRA_EXPIRES, 0)),
							new HashSet<String>(Arrays.asList(data.getStringArrayExtra(EXTRA_PERMISSIONS))));
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				}
			}
		});
	}

	/** Opens the sign-in dialog over activity; its answer arrives as activity result REQUEST_CODE. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		LocalServer.Answer steered = LocalServer.take(LocalServer.Step.LOGIN);
		Intent data = new Intent();
		if (steered == null) {
			AccessToken token = LocalServer.grant(permissions);
			data.putExtra(EXTRA_TOKEN, token.getToken());
			data.putExtra(EXTRA_USER_ID, token.getUserId());
			data.putExtra(EXTRA_EXPIRES, token.getExpires().getTime());
			data.putExtra(EXTRA_PERMISSIONS, token.getPermissions().toArray(new String[0]));
		}
		LocalServer.reply(activity, REQUEST_CODE, steered, data);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
