/*
 * Listens for location updates from each enabled provider and writes the newest longitude and
 * latitude as strings into GameSetting. getLocation first stores each provider's last known
 * location, then registers one shared listener with all of them; destroy removes that listener
 * from every provider at once. lastTime is shared by both paths, so an older reading never
 * overwrites a newer one.
 */
package com.lanveria.entity.sysInfo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.lanveria.entity.common.utils.GameSetting;

/**
 * 请求定位更新，把最新的经纬度保存到GameSetting.LONGITUDE、GameSetting.LATITUDE(字符串)，
 * 由Game.initLocation交给lua
 */
public class LocationUtil {
	private static final String TAG = "LocationUtil";
	/** 定位更新的最小间隔(毫秒)与最小距离(米) */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 100;

	private LocationManager locationManager;
	/**
	 * Time in milliseconds of the last saved location; 0 lets the first reading through.
	 */
	private long lastTime = 0;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			saveLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationUtil(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 先保存各可用定位源最近一次的定位，再向这些定位源请求更新
	 */
	public void getLocation() {
		try {
			// getProviders(true) lists only enabled providers, and each gets the same listener.
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					saveLocation(last);
				}
				// Asks for updates no more often than MIN_TIME and only after moving MIN_DISTANCE;
				// this form delivers callbacks on the calling thread's Looper, so it needs a
				// thread that has one.
				locationManager.requestLocationUpdates(provider, MIN_TIME,
						MIN_DISTANCE, listener);
			}
		} catch (SecurityException e) {
			// Registration stops at the first provider that throws; providers handled before it
			// stay registered.
			Log.d(TAG, "no location permission: " + e);
		}
	}

	/**
	 * 停止定位更新
	 */
	public void destroy() {
		// One call removes the listener from every provider it was registered with.
		locationManager.removeUpdates(listener);
	}

	/**
	 * 只保存比已保存的更新的定位
	 */
	private void saveLocation(Location location) {
		// Equal times pass: with lastTime 5000, a reading from 4000 is dropped and one from 5000
		// is written again.
		if (location.getTime() < lastTime) {
			return;
		}
		lastTime = location.getTime();
		GameSetting.putString(GameSetting.LONGITUDE,
				String.valueOf(location.getLongitude()));
		GameSetting.putString(GameSetting.LATITUDE,
				String.valueOf(location.getLatitude()));
	}
}
