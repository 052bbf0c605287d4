package com.lanveria.common;

import android.app.Application;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.lanveria.entity.login.LoginType;
import com.ixretor.itexaspro.tr.R;

/**
 * The application: screen size, the two encodings of the auth header, the login settings; it
 * starts Adjust.
 */
public class LanveriaApp extends Application {
	private static LanveriaApp mApp;

	/** 登录服务器类型，决定guid文件名 */
	public enum LoginServerType {
		DEMO, ONLINE, GUANGZHOU
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		// Adjust: app token and environment are the settings adjust_app_token, adjust_environment
		Adjust.onCreate(new AdjustConfig(this,
				getString(R.string.adjust_app_token), getString(R.string.adjust_environment)));
	}

	public static LanveriaApp getApplication() {
		return mApp;
	}

	public int getScreenWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public int getScreenHeight() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * Seeded encoding: each byte is XORed with (seed + its index) & 0xff, then Base64 without
	 * line breaks. Applying it to the decoded bytes with the same seed gives the input back.
	 */
	public String encode1(byte[] data, int seed) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ ((seed + i) & 0xff));
		}
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** Plain Base64 of the bytes, without line breaks. */
	public String encode2(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** 登录方式, the setting login_method */
	public LoginType getLoginMethod() {
		return LoginType.valueOf(getString(R.string.login_method));
	}

	/** 登录服务器, the setting login_server_type */
	public LoginServerType getLoginServerType() {
		return LoginServerType.valueOf(getString(R.string.login_server_type));
	}
}
