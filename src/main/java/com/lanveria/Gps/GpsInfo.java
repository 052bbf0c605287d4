package com.lanveria.Gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * 读取最近一次定位(各可用定位源中最新的一个)的经纬度
 */
public class GpsInfo {
	private static final String TAG = "GpsInfo";

	public double latitude = 0;
	public double longitude = 0;
	/** "纬度,经度"，没有定位时为空串 */
	public String latLongString = "";

	private LocationManager locationManager;
	private Location location;

	public GpsInfo(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null
						&& (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			Log.d(TAG, "no location permission: " + e);
		}
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			latLongString = latitude + "," + longitude;
		}
	}

	/**
	 * 释放定位服务与定位结果，已读出的经纬度保留
	 */
	public void onDestory() {
		locationManager = null;
		location = null;
	}
}
