package com.lanveria.gcm;

import android.content.Intent;
import android.util.Log;

import com.lanveria.made.AppActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MyGcmClient {

	public static final String TAG = "MyGcmClient";
	

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * Returns true if it is available or only needs an update.
	 */
	public static boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		// The start value is neither SUCCESS nor SERVICE_VERSION_UPDATE_REQUIRED, so a thrown
		// check makes this return false.
		int result = ConnectionResult.SERVICE_MISSING;
		try {
			result = googleAPI.isGooglePlayServicesAvailable(AppActivity.mActivity);
				
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		if (result != ConnectionResult.SUCCESS &&
				result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			// Both branches return false; a user-resolvable error shows no dialog.
			if (googleAPI.isUserResolvableError(result)) {
				//资源不可用，这里就不提示玩家。
			} else {
				Log.i(TAG, "This device is not supported.");
				
			}
			return false;
		}
		return true;
	}

	
	/**
	 * 进入游戏，执行gcm注册
	 */
	public static void startRegisterService()
	{
		if (checkPlayServices()) {
			Intent intent = new Intent(AppActivity.mActivity, RegistrationIntentService.class);
			AppActivity.mActivity.startService(intent);
			
			Log.d(TAG, "start RegistrationIntentService");
		}
	}
}
