/*
 * Keeps two install-counting flags in the private SharedPreferences file "GAME_USER_COUNTER"
 * through one shared instance created when the class loads.
 */
package com.lanveria.entity.counter;

import android.content.Context;
import android.content.SharedPreferences;

public class GameUserCount {

	private final String SETTINGS_NAME = "GAME_USER_COUNTER";
	private final String FIELD_ISINSTALL = "isInstall";
	private final String FIELD_COUNTERSUCCESS = "counterSuccess";
	
	private static final GameUserCount userCount = new GameUserCount();
	
	public static final GameUserCount getInstance() {
		return userCount;
	}
	
	/**
	 * 保存安装状态和统计成功状态
	 */
	public void saveIsInstall(Context context, boolean isInstall, boolean isCounterSuccess) {
		// Both flags are written in one edit, and commit stores them synchronously, so a later
		// read sees the two values together.
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FIELD_ISINSTALL, isInstall);
		editor.putBoolean(FIELD_COUNTERSUCCESS, isCounterSuccess);
		editor.commit();
	}

	public boolean getIsInstall(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		// With no saved value this returns false, and so does getIsCounterSuccess. CounterManager
		// therefore reports isInstall -1 until saveIsInstall stores a true flag.
		return settings.getBoolean(FIELD_ISINSTALL, false);
	}
	
	public boolean getIsCounterSuccess(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(FIELD_COUNTERSUCCESS, false);
	}
	
}
