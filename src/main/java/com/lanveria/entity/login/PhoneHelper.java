/*
 * Process-wide singleton that produces and caches a device id string. getImei reads the telephony
 * device id, and falls back to the Wi-Fi MAC address and then "-1". getImeiId caches the first
 * non-null result, generateNewImeiId replaces the cache with that id plus the current date text,
 * and revertImeiId restores the plain id. imeiHash hashes whichever value is cached.
 */
package com.lanveria.entity.login;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanveria.common.LanveriaApp;
import com.lanveria.entity.encry.Md5;

import java.util.Date;

public class PhoneHelper {
    // Singleton instance
    private static PhoneHelper phoneHelper = null;

    public  String sImeiId;

    public static PhoneHelper getInstance() {
        if (phoneHelper == null) {
            phoneHelper = new PhoneHelper();
        }
        return phoneHelper;
    }

    public String getImeiId() {
        // A null result from getImei is not kept, so the lookup repeats on the next call.
        if (sImeiId != null) {
            return sImeiId;
        } else {
            sImeiId = getImei();
            return sImeiId;
        }
    }

    public String generateNewImeiId() {
        // Date.toString changes once per second, so calls at least a second apart produce
        // different ids.
        sImeiId = getImei() + new Date().toString();
        return sImeiId;
    }

    public String revertImeiId() {
        sImeiId = getImei();
        return sImeiId;
    }

    public String getImei() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) LanveriaApp.getApplication().getSystemService(
                Context.TELEPHONY_SERVICE
        );
        String imei = mTelephonyMgr.getDeviceId();
        // "-1" is used only when Wi-Fi info exists but has no MAC. If the Wi-Fi service or its
        // connection info is unavailable, the result stays null.
        if (imei == null) {
            WifiManager wifiManager = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                if (wifiinfo != null) {
                    imei = wifiinfo.getMacAddress();
                    if (imei == null) {
                        imei = "-1";
                    }
                }
            }
        }

        return imei;
    }

    public String imeiHash() {
        // Hashes the cached id, so after generateNewImeiId the hash changes until revertImeiId is
        // called.
        return Md5.hash(getImeiId());
    }

}
