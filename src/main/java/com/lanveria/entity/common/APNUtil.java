/*
 * Classifies the active network connection and reads the SIM operator. Every query starts from
 * getActiveNetwork, which returns null when there is no manager, no active network or a network
 * not yet connected; each of these counts as no network. getApnType maps the radio subtype to a
 * generation code, and getNetWorkTypeName turns that code into a name through NETTYPE_NAMES.
 * getApnName, getMProxyType and getNetWorkName fall back to that name when the network is wifi,
 * there is no network, or nothing more specific can be read.
 */
package com.lanveria.entity.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanveria.common.LanveriaApp;

/**
 * 当前联网方式(wifi、2g/3g/4g、wap/net接入点)与运营商
 */
@SuppressWarnings("deprecation")
public class APNUtil {

	/** getMProxyType: 无网络 */
	public static final int MPROXYTYPE_NONE = 0;
	/** getMProxyType: 移动网络，net接入点(直连) */
	public static final int MPROXYTYPE_NET = 1;
	/** getMProxyType: wifi */
	public static final int MPROXYTYPE_WIFI = 2;
	/** getMProxyType: 移动网络，wap接入点(走代理) */
	public static final int MPROXYTYPE_WAP = 3;

	/** getApnType: 无网络 */
	public static final int NETTYPE_NONE = 0;
	/**
	 * Codes 0 to 6 are also indexes into NETTYPE_NAMES, so adding a code means adding its name at
	 * the same index.
	 */
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_2G = 2;
	public static final int NETTYPE_3G = 3;
	public static final int NETTYPE_4G = 4;
	public static final int NETTYPE_5G = 5;
	/** 移动网络，制式未知 */
	public static final int NETTYPE_MOBILE = 6;

	private static final String[] NETTYPE_NAMES = { "none", "wifi", "2g",
			"3g", "4g", "5g", "mobile" };

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info;
	}

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		return getActiveNetwork(context) != null;
	}

	/**
	 * 联网方式: NETTYPE_NONE、NETTYPE_WIFI、NETTYPE_2G/3G/4G/5G，制式未知的移动网络为NETTYPE_MOBILE
	 */
	public static int getApnType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return NETTYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETTYPE_WIFI;
		}
		// Any non-wifi connection is classified by its subtype, and a subtype not listed below,
		// such as NETWORK_TYPE_UNKNOWN, gives NETTYPE_MOBILE.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return NETTYPE_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NETTYPE_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
		// IWLAN is counted as 4G together with LTE.
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return NETTYPE_4G;
		case TelephonyManager.NETWORK_TYPE_NR:
			return NETTYPE_5G;
		default:
			return NETTYPE_MOBILE;
		}
	}

	/**
	 * 联网方式名称: none、wifi、2g、3g、4g、5g、mobile
	 */
	public static String getNetWorkTypeName(Context context) {
		// The index is always in range because getApnType returns only 0 to 6; e.g. LTE gives 4
		// and the name 4g.
		return NETTYPE_NAMES[getApnType(context)];
	}

	/**
	 * 接入点名称(小写)，如cmnet、cmwap、3gnet；wifi时为wifi，无网络为none，
	 * 移动网络读不到接入点时为联网方式名称
	 */
	public static String getApnName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI) {
			return getNetWorkTypeName(context);
		}
		// For a mobile network the extra info holds the access point name.
		String apn = info.getExtraInfo();
		if (apn == null || apn.length() == 0) {
			return getNetWorkTypeName(context);
		}
		// Lowercasing makes the wap suffix test in getMProxyType independent of case.
		return apn.toLowerCase();
	}

	/**
	 * 代理类型: MPROXYTYPE_NONE、MPROXYTYPE_WIFI，移动网络按接入点分为MPROXYTYPE_WAP(以wap结尾)与MPROXYTYPE_NET
	 */
	public static int getMProxyType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return MPROXYTYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return MPROXYTYPE_WIFI;
		}
		// The APN is read again through getApnName; e.g. CMWAP becomes cmwap and gives
		// MPROXYTYPE_WAP, while 3gnet gives MPROXYTYPE_NET.
		if (getApnName(context).endsWith("wap")) {
			return MPROXYTYPE_WAP;
		}
		return MPROXYTYPE_NET;
	}

	/**
	 * 网络名称: wifi，移动网络为其制式名(如LTE、EDGE)，无网络为none
	 */
	public static String getNetWorkName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI) {
			return getNetWorkTypeName(context);
		}
		String name = info.getSubtypeName();
		// A missing subtype name falls back to the type name, e.g. mobile.
		if (name == null || name.length() == 0) {
			return getNetWorkTypeName(context);
		}
		return name;
	}

	/**
	 * SIM卡运营商名称
	 */
	public static String getMobileTypeName() {
		TelephonyManager tm = (TelephonyManager) LanveriaApp.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the application context, so no caller context is needed; the name can be empty when
		// the operator is unknown.
		return tm.getSimOperatorName();
	}
}
