/*
 * Typed get and put wrappers around one private SharedPreferences file named by SETTING_NAME. Each
 * public method passes a small ISharedPrefAccess callback to one of two helpers. The helpers fetch
 * the preferences from the application context and run the callback while holding the _writer
 * lock, so reads and commits made through this class do not overlap. Puts use commit, which writes
 * to disk before returning and reports success as a boolean.
 */
package com.lanveria.entity.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanveria.common.LanveriaApp;

public class GameSetting {
	public static final String SETTING_NAME = "settingPrefe";

	/**
	 * A zero-length array used only as the lock object.
	 */
	public static final byte[] _writer = new byte[0];

	/**
	 * Preference keys; SimUtil stores its cached phone number and operator code under PHONENUMBER
	 * and OPERATOR.
	 */
	public static String CREATE_SHORTCUT = "create_shortcut";
	public static String RANDOMGUESTIDFLAG = "randomguestidflag";
	public static String OPERATOR = "operator";
	public static String PHONENUMBER = "phonenumber";
	public static String LONGITUDE = "longitude";
	public static String LATITUDE = "latitude";
	public static final String SYSINFOTIME = "sysinfotime";

	/**
	 * Callback that performs one read or write on the preferences and returns its result.
	 */
	public interface ISharedPrefAccess<T> {
		public T access(SharedPreferences pref);
	}

	/**
	 * defaultV is not read here; each getter's callback captures its own default and returns it
	 * when the key is absent.
	 */
	private static <T> T readFromSharedPreferences(String prefName, T defaultV,
			ISharedPrefAccess<T> access) {

		if (null == prefName && prefName.length() <= 0) {
			return null;
		}
		synchronized (_writer) {
			SharedPreferences settings = LanveriaApp.getApplication()
					.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
			// The callback runs inside the lock, so a slow callback delays every other access made
			// through this class.
			return access.access(settings);
		}
	}

	public static <T> boolean saveToSharedPreferences(String prefName,
			ISharedPrefAccess<Boolean> access) {

		if (null == prefName && prefName.length() <= 0) {
			return false;
		}
		synchronized (_writer) {
			SharedPreferences settings = LanveriaApp.getApplication()
					.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
			return access.access(settings);
		}
	}

	/**
	 * If the key holds a value of another type, SharedPreferences throws ClassCastException
	 * instead of returning defVal.
	 */
	public static String getString(final String key, final String defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<String>() {
					@Override
					public String access(SharedPreferences pref) {
						return pref.getString(key, defVal);
					}
				});

	}

	public static boolean putString(final String key, final String value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			@Override
			public Boolean access(SharedPreferences pref) {
				// commit blocks until the file is written, and it does so while the lock is held.
				return pref.edit().putString(key, value).commit();
			}

		});
	}

	public static int getInt(final String key, final int defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<Integer>() {
					@Override
					public Integer access(SharedPreferences pref) {
						return pref.getInt(key, defVal);
					}
				});
	}

	public static boolean putInt(final String key, final int value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			@Override
			public Boolean access(SharedPreferences pref) {
				return pref.edit().putInt(key, value).commit();
			}

		});
	}

	public static long getLong(final String key, final long defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<Long>() {
					@Override
					public Long access(SharedPreferences pref) {
						return pref.getLong(key, defVal);
					}
				});
	}

	public static boolean putLong(final String key, final long value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			@Override
			public Boolean access(SharedPreferences pref) {
				return pref.edit().putLong(key, value).commit();
			}

		});
	}

	public static boolean putBoolean(final String key, final boolean value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			@Override
			public Boolean access(SharedPreferences pref) {
				return pref.edit().putBoolean(key, value).commit();
			}

		});
	}

	public static boolean getBoolean(final String key, final boolean defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<Boolean>() {
					@Override
					public Boolean access(SharedPreferences pref) {
						return pref.getBoolean(key, defVal);
					}
				});
	}

}
