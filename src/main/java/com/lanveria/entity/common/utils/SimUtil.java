/*
 * Reads SIM and network details from the TelephonyManager of the application context, and reads
 * the subscriber ID through reflection on hidden system classes. The three carrier checks fetch
 * the default subscriber ID and the reflective one, then test the first non-null one against fixed
 * prefixes. Phone number and network operator code are cached in GameSetting, so later reads can
 * skip the telephony service.
 */
package com.lanveria.entity.common.utils;

import android.content.Context;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanveria.common.LanveriaApp;

import java.lang.reflect.Method;

public class SimUtil {

	/**
	 * 根据Sim卡imsi判断是否为中国移动
	 */
	public static boolean isChinaMobile() {
		String simOperator = "";
		String subscriberId = "";

		simOperator = getSimOperator();
		// Both IDs are fetched before the test, but the reflective one is used only when
		// getSimOperator returns null; e.g. an ID beginning 46002 gives true.
		subscriberId = getSubscriberId(1);
		
		if (simOperator != null) {
			return simOperator.startsWith("46000")
					|| simOperator.startsWith("46002")
					|| simOperator.startsWith("46007");
		} else if (subscriberId != null) {
			return subscriberId.startsWith("46000")
					|| subscriberId.startsWith("46002")
					|| subscriberId.startsWith("46007");
		}
		
		return false;
	}

	public static boolean isChinaUnicom() {
		String simOperator = "";
		String subscriberId = "";

		simOperator = getSimOperator();
		subscriberId = getSubscriberId(1);
		
		if (simOperator != null) {
			return simOperator.startsWith("46001");
		} else if (subscriberId != null) {
			return subscriberId.startsWith("46001");
		}
		
		return false;

	}

	public static boolean isChinaTelecom() {
		String simOperator = "";
		String subscriberId = "";

		simOperator = getSimOperator();
		subscriberId = getSubscriberId(1);
		
		if (simOperator != null) {
			return simOperator.startsWith("46003");
		} else if (subscriberId != null) {
			return subscriberId.startsWith("46003");
		}
		
		return false;

	}

	/**
	 * Returns the default SIM's subscriber ID from TelephonyManager; the carrier checks match its
	 * prefix.
	 */
	public static String getSimOperator() {
		TelephonyManager tm = (TelephonyManager) LanveriaApp
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();

	}

	/**
	 * 读取手机号码
	 */
	public static String getPhoneNumbers() {

		String mynum;
		try {

			// The string "null" marks a value not yet cached; once any value is stored, even an
			// empty one, the telephony service is not queried again.
			mynum = GameSetting.getString(
					GameSetting.PHONENUMBER, "null");
			if (mynum == null || mynum.equals("null")) {
				TelephonyManager tm = (TelephonyManager) LanveriaApp
						.getApplication().getSystemService(
								Context.TELEPHONY_SERVICE);
				String num = tm.getLine1Number();
				if (num == null) {
					num = "";
				}
				// Only the last 11 characters are kept, so a 14-character number loses its first
				// 3.
				if (num.length() > 11) {
					num = num.substring(num.length() - 11, num.length());
				}
				GameSetting.putString(
						GameSetting.PHONENUMBER, num);
				mynum = num;
			}
		} catch (Exception e) {
			// Any exception, for example from a missing permission, yields an empty string that is
			// not cached.
			mynum = "";
		}

		return mynum;
	}

	/**
	 * 判断当前手机是否插入了SIM卡
	 * 
	 * @return true：有sim卡 false：没有sim卡
	 */
	public static boolean haveSimCard() {
		TelephonyManager tm = (TelephonyManager) LanveriaApp
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than SIM_STATE_ABSENT, including unknown or locked, counts as having a
		// card.
		return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}

	/**
	 * 获取SIM卡订阅者信息
	 * 
	 * @return 获取失败时返回null
	 */
	public static String getSubscriberId(int cardId) {
		String subscriberId = null;

		String serviceName = "";
		// cardId 1 asks for iphonesubinfo2 and falls back to iphonesubinfo1; any other value asks
		// for iphonesubinfo.
		if (cardId == 1) {
			serviceName = "iphonesubinfo2";
		} else {
			serviceName = "iphonesubinfo";
		}
		try {

			// ServiceManager is hidden API, reached through reflection to get the raw binder of
			// the named service.
			Class<?> c = Class.forName("android.os.ServiceManager");

			Method m = c.getDeclaredMethod("getService", String.class);
			m.setAccessible(true);
			Object iInterface = m.invoke(null, serviceName);
			if (iInterface == null && cardId == 1) {
				iInterface = m.invoke(null, "iphonesubinfo1");
			}
			if (iInterface == null) {

				return null;
			}
			Method m2 = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub")
					.getDeclaredMethod("asInterface", IBinder.class);
			m2.setAccessible(true);
			// asInterface wraps the binder in a proxy, and the proxy's getSubscriberId is then
			// called reflectively.
			final Object result = m2.invoke(null, iInterface);
			Method m3 = result.getClass().getMethod("getSubscriberId");
			subscriberId = (String) m3.invoke(result);

		} catch (Exception e) {

		}
		// Every reflective failure is swallowed, so null means the service is missing, a lookup
		// failed, or no ID was reported.
		return subscriberId;
	}

	/**
	 * 判断手机是否是双卡双待模式
	 * 
	 * @return
	 */
	public static boolean isDualMode() {
		boolean isDual = false;
		String subscriberId1 = getSubscriberId(0);
		String subscriberId2 = getSubscriberId(1);
		// Dual mode needs both lookups, cardId 0 and 1, to return an ID.
		if ((subscriberId1 != null) && (subscriberId2 != null)) {
			isDual = true;

		}

		return isDual;
	}
    /**
     * 判断是否是飞行模式
     * @param context
     * @return
     */
	public static boolean getAirplaneMode(Context context) {
		int isAirplaneMode = Settings.System.getInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		// A missing setting reads as 0, meaning off; only the value 1 counts as on.
		return isAirplaneMode == 1;
	}

	/**
	 * 获取手机移动运营商
	 * 
	 * @return
	 */
	public static String getOperatorCode() {
		TelephonyManager tm = (TelephonyManager) LanveriaApp
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkOperator gives the MCC+MNC of the registered network, or an empty string when
		// not registered.
		return tm.getNetworkOperator();
	}

	/**
	 * 获取网络上运营商Operator并保存到GameSetting
	 */
	public static void setOperatorCodeToGameSetting() {

		String operator = getOperatorCode();
		// null is stored as an empty string, which matches the default that
		// getOperatorCodeFromGameSetting uses.
		if (operator == null) {
			operator = "";
		}

		GameSetting.putString(GameSetting.OPERATOR, operator);
	}

	/**
	 * 从GameSetting中取网络上运营商Operator
	 * 
	 * @return
	 */
	public static String getOperatorCodeFromGameSetting() {
		return GameSetting.getString(GameSetting.OPERATOR, "");
	}

	/**
	 * 获取本地SIM卡运营商
	 * 
	 * @return
	 */
	public static String getSimOperatorCode() {
		TelephonyManager tmManager = (TelephonyManager) LanveriaApp
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the code from the SIM card, while getOperatorCode reads the current network.
		return tmManager.getSimOperator();
	}

	/**
	 * 获取用户手机国家iso
	 * @return
	 */
	public static String getSimCountryIso() {
		TelephonyManager tm = (TelephonyManager) LanveriaApp
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimCountryIso();
	}

}
