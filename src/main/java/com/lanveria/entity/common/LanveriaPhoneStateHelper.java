/*
 * Tracks signal strength for an activity and passes it to Lua as a level from 1 to 4. The
 * constructor and onResume choose Wi-Fi or cellular through APNUtil, and init sets up either a
 * broadcast receiver for Wi-Fi events or a PhoneStateListener for signal strength changes. Both
 * handlers map the reading to netType and call callNetTypeToLua, which stores the level and raises
 * the phoneSignal event on the Lua thread. onPause removes whichever receiver or listener the
 * current isWifi selects, and onResume checks the network again and adds one back.
 */
package com.lanveria.entity.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanveria.application.Game;
import com.lanveria.common.LanveriaApp;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import java.util.TreeMap;

public class LanveriaPhoneStateHelper<T extends Activity> {
	private TelephonyManager Tel;
	private MyPhoneStateListener MyListener;
	private WifiManager wifiManager;
	private IntentFilter intentfilter;
	private MyWifiBR wifiReceiver;
	private T activity;
	private boolean isWifi = false;
	/**
	 * Holds the last computed level; it starts at 1, the weakest, and keeps its value when a
	 * cellular reading falls in no range.
	 */
	private int netType = 1;

	public LanveriaPhoneStateHelper(T context) {
		this.activity = context;
		if (APNUtil.MPROXYTYPE_WIFI == APNUtil.getMProxyType(LanveriaApp.getApplication())) {
			isWifi = true;
		} else {
			isWifi = false;
		}
		init();
	}

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
	 * ignored here.
	 */
	public void onPause() {
		if (isWifi) {
			try {
				activity.unregisterReceiver(wifiReceiver);
			} catch (IllegalArgumentException e) {
			}
		} else {
			Tel.listen(MyListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * The network type is read again, so after a switch between Wi-Fi and cellular, init builds
	 * the other mechanism when its objects are still null.
	 */
	public void onResume() {
		if (APNUtil.MPROXYTYPE_WIFI == APNUtil.getMProxyType(LanveriaApp.getApplication())) {
			isWifi = true;
		} else {
			isWifi = false;
		}
		if (isWifi) {
			if (null == wifiReceiver) {
				init();
			}
			activity.registerReceiver(wifiReceiver, intentfilter);
		} else {
			if (null == Tel) {
				init();
			}
			Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	/**
	 * After this, onResume rebuilds the nulled objects through init.
	 */
	public void onDestroy() {
		Tel = null;
		MyListener = null;
		wifiManager = null;
		wifiReceiver = null;
	}

	private void init() {
		if (isWifi) {
			wifiManager = (WifiManager) LanveriaApp.getApplication().getSystemService(
					Context.WIFI_SERVICE);
			intentfilter = new IntentFilter();
			intentfilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			intentfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

			wifiReceiver = new MyWifiBR();
		} else {
			MyListener = new MyPhoneStateListener();
			Tel = (TelephonyManager) LanveriaApp.getApplication().getSystemService(
					Context.TELEPHONY_SERVICE);
			// Cellular listening starts here, before any onResume, while the Wi-Fi receiver is
			// registered only in onResume.
			Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	class MyWifiBR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a WifiManager the level stays at -100 dBm, which maps to 1.
			int level = -100;
			if (null != wifiManager) {
				WifiInfo wifiinfo = wifiManager.getConnectionInfo();
				level = wifiinfo.getRssi();
			}
			netType = 1;
			// RSSI thresholds in dBm: -30 or above gives 4, -50 or above gives 3, -70 or above
			// gives 2, anything lower gives 1.
			if (level >= -30) {
				netType = 4;
			} else if (level >= -50) {
				netType = 3;
			} else if (level >= -70) {
				netType = 2;
			} else {
				netType = 1;
			}
			callNetTypeToLua(netType);
		}
	}

	class MyPhoneStateListener extends PhoneStateListener {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// Converts ASU to a positive dBm magnitude, larger being weaker. For example, ASU 15
			// gives 83, which is level 2. The unknown ASU 99 gives below 0, which is level 1.
			// Values of 110 and above keep the previous level.
			int tempint = 113 - signalStrength.getGsmSignalStrength() * 2;
			if ((tempint < 110 && tempint > 90) || tempint < 0) {
				netType = 1;
			} else if (tempint <= 90 && tempint > 80) {
				netType = 2;
			} else if (tempint <= 80 && tempint > 65) {
				netType = 3;
			} else if (tempint <= 65) {
				netType = 4;
			}
			callNetTypeToLua(netType);
		}
	}

	public void callNetTypeToLua(int type) {
		// The level reaches Lua twice: as an int in the sysSignal dictionary and as JSON with the
		// key signal for the phoneSignal event.
		final int signal = type;
		TreeMap<String, Object> tmap = new TreeMap<String, Object>();
		tmap.put("signal", Integer.valueOf(type));
		final String strmap = new JsonUtil(tmap).toString();
		Game.mgame.runOnLuaThread(new Runnable() {
			public void run() {
				AppActivity.dict_set_int("sysSignal", "sysSignal", signal);
				HandMachine.getHandMachine().luaCallEvent("phoneSignal", strmap);
			}
		});
	}
}
