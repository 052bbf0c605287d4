package com.lanveria.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanveria.entity.common.utils.CallLuaUtil;
import com.lanveria.entity.core.HandMachine;
import com.ixretor.itexaspro.tr.R;
import com.google.android.gms.iid.InstanceID;

/**
 * Started by MyGcmClient.startRegisterService: asks for the device's push token with the sender id
 * of the setting gcm_defaultSenderId and hands it to Lua as pushToken {"token": ...}.
 * SENT_TOKEN_TO_SERVER says whether the token was handed on; REGISTRATION_COMPLETE is false while a
 * registration runs and true once it has finished, either way.
 */
@SuppressWarnings("deprecation")
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	/** the scope of a GCM push token */
	private static final String SCOPE_GCM = "GCM";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.edit().putBoolean(QuickstartPreferences.REGISTRATION_COMPLETE, false).apply();
		boolean sent = false;
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), SCOPE_GCM);
			Log.d(TAG, "GCM Registration Token: " + token);

			// 交给lua，由lua发给服务器
			CallLuaUtil.call(HandMachine.kPushToken, HandMachine.kCallSuccess,
					new String[] { "token" }, new Object[] { token });
			sent = true;
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
		}
		sharedPreferences.edit()
				.putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent)
				.putBoolean(QuickstartPreferences.REGISTRATION_COMPLETE, true)
				.apply();
	}
}
