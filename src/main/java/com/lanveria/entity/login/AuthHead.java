/*
 * Builds the authentication header for requests. head() gathers app, device, network and login
 * data into a key-sorted map and serializes it with MyJson. getHeader() then encodes that text two
 * ways using a random seed and joins the parts into a "head" string, stored next to the version
 * and context. One instance is created on first use of getInstance and reused. head() also keeps
 * its latest output in the static myAuthHead. Null device identifiers are replaced by empty
 * strings or "-1" in the helpers below.
 */
package com.lanveria.entity.login;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanveria.application.Game;
import com.lanveria.common.LanveriaApp;
import com.lanveria.entity.common.APNUtil;
import com.lanveria.entity.encry.Hash;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.encry.MyJson;

import java.util.Random;
import java.util.TreeMap;

public class AuthHead {
    private static AuthHead authHead;
    private static String myAuthHead;

    public static AuthHead getInstance() {
        if (authHead == null) {
            authHead = new AuthHead();
        }
        return authHead;
    }

    public TreeMap<String, Object> getHeader(int api, String key, int mid,
                                             String phonePsw, int context) {
        Random random = new Random();
        // nextInt(1000) is already 0 to 999, so the seed is non-negative.
        int zSeed = Math.abs(random.nextInt(1000));
        // The seed is written in hex, so 26 gives "1a&". The final head reads "2.0.0&1a&" followed
        // by the encode1 output, "&" and the encode2 output.
        String encoded_head1 = Integer.toHexString(zSeed) + "&";
        String version = Game.versionName;
        String head = head(zSeed, api, key, version, mid, phonePsw);
        encoded_head1 += LanveriaApp.getApplication().encode1(head.getBytes(),
                zSeed) + "&";
        String encode2Head = LanveriaApp.getApplication()
                .encode2(head.getBytes());
        // TreeMap sorts the keys, giving the order context, head, version.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("head", "2.0.0&" + encoded_head1 + encode2Head);
        map.put("version", version);
        map.put("context", context);
        return map;
    }

    public String head(int zSeed, int api, String key, String version, int mid,
                       String phonePsw) {
        String mHash = new Hash().giveHash();
        // A null binary hash becomes an empty string, so "binHash" is always present.
        if (mHash == null) {
            mHash = "";
        }
        // A TreeMap keeps the keys alphabetical, so MyJson is given the same key order whatever
        // the insertion order.
        TreeMap<String, Object> map = new TreeMap<String, Object>();

        map.put("api", api + "");
        map.put("appID", key);
        map.put("appVer", version + "");
        map.put("zSeed", zSeed);
        map.put("zUid", mid);
        map.put("blistHash", binListHash());
        map.put("binHash", mHash);
        map.put("iOSModel", "phone");
        map.put("iOSType", "android");
        map.put("iOSVer", "2.2");
        // macID and udid come from PhoneHelper, not from this class's own imeiHash.
        map.put("macID", PhoneHelper.getInstance().imeiHash());
        map.put("macAddr", getMac());
        map.put("udid", PhoneHelper.getInstance().getImeiId());
        map.put("sitemid", LoginUtil.getGUID(LanveriaApp.getApplication()
                .getLoginMethod()));
        map.put("androidId", getAndroidId());
        map.put("m_dtype", Build.MODEL);
        // Screen size as width*height, for example "1080*1920".
        map.put("m_pixel", Game.mgame.mWidth + "*" + Game.mgame.mHeight);
        map.put("m_os", Build.VERSION.RELEASE);
        map.put("m_network", APNUtil.getNetWorkTypeName(Game.mgame));
        map.put("m_operator", APNUtil.getMobileTypeName());
        map.put("password", phonePsw);
        // Overwritten on every call, so it holds only the most recent header text.
        myAuthHead = new MyJson(map, 0).toString();
        return myAuthHead;
    }

    /**
     * Returns the MD5 of the character form of the app's first signing signature.
     */
    private String binListHash() {
        Signature sig = null;
        try {
            sig = LanveriaApp
                    .getApplication()
                    .getPackageManager()
                    .getPackageInfo(LanveriaApp.getApplication().getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
        }
        String signedData = sig.toCharsString();
        String result = "";
        if (signedData != null) {
            result = Md5.hash(signedData);
        }
        return result;
    }

    /**
     * Hashes the telephony device ID. Without one it hashes the Wi-Fi MAC address, or "-1" when
     * the connection info gives a null MAC.
     */
    public String imeiHash() {
        TelephonyManager tm = (TelephonyManager) LanveriaApp.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String imeiHash = "";
        if (imei != null) {
            imeiHash = Md5.hash(imei);
        } else {
            WifiManager mgr = (WifiManager) LanveriaApp.getApplication()
                    .getSystemService(Context.WIFI_SERVICE);
            if (mgr != null) {
                WifiInfo wifiinfo = mgr.getConnectionInfo();
                if (wifiinfo != null) {
                    if (wifiinfo.getMacAddress() == null)
                        imei = "-1";
                    else
                        imei = wifiinfo.getMacAddress();
                }
            }
            imeiHash = Md5.hash(imei);
        }
        return imeiHash;
    }

    private String getMac() {
        WifiManager wifi = (WifiManager) LanveriaApp.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = "";
        // A null MAC address is returned as an empty string.
        if (info.getMacAddress() == null) {
            mac = "";
        } else {
            mac = info.getMacAddress();
        }
        return mac;
    }

    private String getAndroidId() {
        String androidId = "";
        // 获取android_id
        androidId = Settings.System.getString(LanveriaApp
                .getApplication().getContentResolver(), "android_id");
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

}
