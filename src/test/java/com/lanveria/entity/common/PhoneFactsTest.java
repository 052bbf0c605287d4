/*
 * Checks the phone facts the game sends to Lua: battery level, signal strength, network type and
 * state, device ids, location, and the install count report. Each test sets up the shadowed system
 * services first, starts the host, and then reads Lua calls or table values. Facts are either
 * pushed to Lua by broadcasts and listeners, or pulled by Lua calls whose answers go into a table
 * named after the call.
 */
package com.lanveria.entity.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lanveria.application.Game;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;
import com.lanveria.made.LuaEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhoneFactsTest {

	private static Object service(String name) {
		return RuntimeEnvironment.getApplication().getSystemService(name);
	}

	/** The phone's active network; type -1 means none. */
	private static void network(int type, int subtype, String apn) {
		NetworkInfo ni = null;
		if (type >= 0) {
			ni = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true,
					NetworkInfo.State.CONNECTED);
			shadowOf(ni).setExtraInfo(apn);
		}
		shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
	}

	private static Object ask(String method) {
		Engine.lua(method, null);
		Host.idle();
		// The answer sits in the table named after the call, under the call's name plus _result.
		return Engine.get(method, method + "_result");
	}

	@Test
	public void batteryLevels() {
		Game game = Host.start();
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
		Host.idle();
		Engine.Call call = Engine.last("electricMsg");
		// A level of 45 out of 100 is reported as 3, both in the event and in sysElectirc.
		assertEquals("{\"electric\":3}", call.result());
		assertEquals(3, Engine.get("sysElectirc", "sysElectirc"));
		// A broadcast without a level sends nothing, so the last electricMsg is still the same
		// object.
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("scale", 100));
		Host.idle();
		assertSame(call, Engine.last("electricMsg"));
	}

	/**
	 * Sets one GSM cell with the given RSSI; Host.idle lets the listener's report through.
	 */
	private static void gsm(int rssi) {
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
						CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
		Host.idle();
	}

	@Test
	public void signalFromGsmThenWifi() {
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "cmnet");
		Game game = Host.start();
		gsm(-83);
		// On a mobile network, -83 dBm is reported as 2 and -105 dBm as 1.
		assertEquals("{\"signal\":2}", Engine.last("phoneSignal").result());
		gsm(-105); // weak
		assertEquals("{\"signal\":1}", Engine.last("phoneSignal").result());

		network(ConnectivityManager.TYPE_WIFI, 0, null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(-60);
		shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// After the switch to Wi-Fi, a pause and resume come before the RSSI broadcast; -60 dBm is
		// then reported as 2 and also stored in sysSignal.
		Host.controller.pause().resume();
		game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		Host.idle();
		assertEquals("{\"signal\":2}", Engine.last("phoneSignal").result());
		assertEquals(2, Engine.get("sysSignal", "sysSignal"));
	}

	@Test
	public void networkAndDeviceAnswers() {
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "CMWAP");
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setNetworkOperator("46001");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Game game = Host.start();
		// The APN is reported in lower case as sys_net_type.
		assertEquals("cmwap", Engine.get("system_info", "sys_net_type"));
		assertEquals("googleplay", Engine.get("system_info", "channelNo"));
		Engine.lua("isNetWorkActivity", null);
		Host.idle();
		assertEquals(1, Engine.get("isNetWorkActivity", "isNetWorkActivity"));
		// getNetWorkType writes its answer at once, without Host.idle, and LTE counts as 4G.
		LuaEvent.getNetWorkType();
		assertEquals(APNUtil.NETTYPE_4G, Engine.get("getNetWorkType", "getNetWorkType"));
		assertEquals(1, ask("networkAvailable"));
		assertEquals(1, ask("wifiOpen"));
		assertEquals("0a:1b:2c:3d:4e:5f", ask("macAddress"));
		assertEquals(Build.VERSION.RELEASE, ask("getOsVersion"));
		assertEquals(Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID), ask("deviceId"));
		assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), ask("deviceName"));
		// The answer goes to a table whose name starts with a capital G, unlike the call's name.
		Engine.lua("getMobileOperator", null);
		assertEquals("46001", Engine.get("GetMobileOperator", "GetMobileOperator"));
		Engine.lua("setNetwork", null);
		// setNetwork opens the Wi-Fi settings screen.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

		// Without an active network, both answers drop to none.
		network(-1, 0, null);
		Engine.lua("isNetWorkActivity", null);
		Host.idle();
		assertEquals(0, Engine.get("isNetWorkActivity", "isNetWorkActivity"));
		LuaEvent.getNetWorkType();
		assertEquals(APNUtil.NETTYPE_NONE, Engine.get("getNetWorkType", "getNetWorkType"));
	}

	private static Location fix(double lat, double lon, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		return l;
	}

	@Test
	public void locationKeptAndSent() {
		LocationManager lm = (LocationManager) service(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A last known fix with time 1000 is present before the start.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.5, 2.5, 1000));
		Host.start();
		shadowOf(lm).simulateLocation(fix(59.33, 18.07, 3000)); // a fix after the start
		// A fix older than the one held is ignored, so 59.33,18.07 stays.
		shadowOf(lm).simulateLocation(fix(50, 60, 2000)); // older fix
		Host.idle();
		Engine.lua("reqLocation", "{}");
		Host.idle();
		// latLongString joins latitude and longitude with a comma; both are also sent as numbers.
		assertEquals("{\"latLongString\":\"59.33,18.07\",\"latitude\":59.33,\"longitude\":18.07}",
				Engine.last("sendLocation").result());

		Host.controller.pause();
		// After the pause no updates arrive, so this fix is not taken.
		shadowOf(lm).simulateLocation(fix(70, 80, 4000)); // updates stopped
		Host.idle();
		Engine.lua("refrash_gps", null);
		// refrash_gps stores the held fix as strings in system_info.
		assertEquals("18.07", Engine.get("system_info", "longitude"));
		assertEquals("59.33", Engine.get("system_info", "latitude"));
	}

	@Test
	public void installCount() {
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setDeviceId("abc");
		Game game = Host.start();
		game.sendCount();
		Host.idle();
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		// The expected text is compared whole, so key order and number format matter: mobid is the
		// MD5 hex of device id "abc", the resolution is width*height, and isInstall is -1.
		assertEquals("{\"isInstall\":-1,\"mobid\":\"900150983cd24fb0d6963f7d28e17f72\",\"mobileResolution\":\""
				+ dm.widthPixels + "*" + dm.heightPixels + "\",\"model\":\"" + Build.MODEL
				+ "\",\"network\":\"wifi\",\"os\":\"" + Build.VERSION.RELEASE + "\"}",
				Engine.last("sendCounter").result());
	}
}
