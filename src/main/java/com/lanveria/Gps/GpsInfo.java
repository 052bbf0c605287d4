/*
 * Tracks the device position: the constructor fills latitude, longitude and latLongString from the
 * last known fix of each enabled provider. It also registers one shared listener for updates from
 * every enabled provider on the main looper. Every fix, whether initial or later, goes through
 * save, which keeps only the newest by timestamp. onDestroy unregisters the listener, and the
 * public fields keep their last values afterwards.
 */
package com.lanveria.Gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * 读取最近一次定位(各可用定位源中最新的一个)的经纬度，并在onDestroy之前随更新的定位更新
 */
public class GpsInfo {
	private static final String TAG = "GpsInfo";

	public double latitude = 0;
	public double longitude = 0;
	/** "纬度,经度"，没有定位时为空串 */
	public String latLongString = "";

	private LocationManager locationManager;
	private Location location;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			save(fix);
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

	public GpsInfo(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					save(last);
				}
				// A minimum time and distance of 0 ask for every update the provider produces, and
				// the main looper makes the callbacks arrive on the main thread.
				locationManager.requestLocationUpdates(provider, 0, 0, listener,
						Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// The exception leaves the loop at the first call that fails, so providers after it
			// are not read or registered and the fields may stay at 0 and the empty string.
			Log.d(TAG, "no location permission: " + e);
		}
	}

	/**
	 * 只保存比已保存的更新的定位
	 */
	private void save(Location fix) {
		// A fix with an equal or older time is dropped, so an old last-known fix from a second
		// provider cannot overwrite a newer one; e.g. saved time 5000 and new time 4000 returns
		// with nothing changed.
		if (location != null && fix.getTime() <= location.getTime()) {
			return;
		}
		location = fix;
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		latLongString = latitude + "," + longitude;
	}

	/**
	 * 停止定位更新，释放定位服务与定位结果，已读出的经纬度保留
	 */
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
		// With the manager set to null, a second onDestroy does nothing.
		locationManager = null;
		location = null;
	}
}
