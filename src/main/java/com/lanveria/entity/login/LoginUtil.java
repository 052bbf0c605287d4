/*
 * Keeps one device id string in two files, one on external storage under
 * .lanveria/<package>/sysdata/ and one in the app's private files directory. The file name depends
 * on the login server type. getGUID first makes sure the directories and empty files exist, then
 * reconciles the two copies in verifyGuid and returns the app-directory value. saveGUID writes the
 * same value to both places. Facebook logins bypass the store and get an empty id.
 */
package com.lanveria.entity.login;

import android.content.Context;
import android.os.Environment;

import com.lanveria.application.Game;
import com.lanveria.common.LanveriaApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoginUtil {
    /**
     * Both paths are static and set once per process by initPath, and every read and write builds
     * its file path from them.
     */
    private static String GUID_SDCARD_DIR = null;
    private static String GUID_SYSAPP_DIR = null;

    /**
     * Paths are fixed on the first call. If no card is mounted then, getSDPath returns null and
     * the external path begins with "null/.lanveria/". Directories and empty files are created on
     * every call.
     */
    private static void initPath(Context ctx) {
        if (GUID_SDCARD_DIR == null) {
            GUID_SDCARD_DIR = getSDPath() + "/.lanveria/" + ctx.getPackageName() + "/sysdata/";
            GUID_SYSAPP_DIR = ctx.getFilesDir() + "/";
        }

        try {
            File guid_dir = new File(GUID_SDCARD_DIR);
            if (!guid_dir.exists()) {
                guid_dir.mkdirs();
            }
            File file = new File(GUID_SDCARD_DIR + getGuidName(LanveriaApp.getApplication().getLoginServerType()));
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            File guid_dir = new File(GUID_SYSAPP_DIR);
            if (guid_dir != null && !guid_dir.exists()) {
                guid_dir.mkdirs();
            }
            File file = new File(GUID_SYSAPP_DIR + getGuidName(LanveriaApp.getApplication().getLoginServerType()));
            if (file != null && !file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ONLINE and any unlisted server type share guid.txt, so switching between them reuses one
     * stored id. DEMO and GUANGZHOU each keep their own file.
     */
    public static String getGuidName(LanveriaApp.LoginServerType serverType) {
        String guidName = "";
        switch (serverType) {
            case DEMO:
                guidName = "demo_guid.txt";
                break;
            case ONLINE:
                guidName = "guid.txt";
                break;

            case GUANGZHOU:
                guidName = "gz_guid.txt";
                break;

            default:
                guidName = "guid.txt";
                break;
        }
        return guidName;
    }

    public static String getGUID(LoginType loginType) {
        String guid = "";
        switch (loginType) {
            // Facebook logins always get an empty string, without touching storage.
            case FB:
                guid = "";
                break;
            default:
                initPath(Game.mgame);
                guid = verifyGuid();
                break;
        }

        return guid;
    }

    private static void saveSDGUID(String uuidStr) {
        // Skipped when no card is mounted or the value is null or empty. Otherwise the whole file
        // is overwritten using the default charset, which new String on read decodes the same way.
        if (isHasUseableSDCard() && uuidStr != null && !"".equals(uuidStr)) {
            try {
                File file = new File(GUID_SDCARD_DIR + getGuidName(LanveriaApp.getApplication().getLoginServerType()));
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(uuidStr.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void saveAppDirGUID(String uuidStr) {
        // Same guard as the external save except for the card check, since this directory is
        // always local.
        if (uuidStr != null && !"".equals(uuidStr)) {
            try {
                File file = new File(GUID_SYSAPP_DIR + getGuidName(LanveriaApp.getApplication().getLoginServerType()));
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(uuidStr.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The app-directory copy wins unless it is empty. App "" with card "abc" copies "abc" into the
     * app file and returns it. App "abc" with card "xyz" rewrites the card file to "abc". If
     * either read gives null, nothing is copied and null becomes "".
     */
    private static String verifyGuid() {
        String appsysGuidStr = getSysAppDirGuid();
        if (!isHasUseableSDCard()) {
            if (appsysGuidStr == null) {
                appsysGuidStr = "";
            }
        } else {
            String sdcardGuidStr = getSdcardGuid();
            if (sdcardGuidStr != null && appsysGuidStr != null && !sdcardGuidStr.equals(appsysGuidStr)) {
                // initPath creates empty files, so a store never written reads as "" rather than
                // null. That is what lets this branch detect a missing app copy.
                if (appsysGuidStr.equals("")) {
                    saveAppDirGUID(sdcardGuidStr);
                    appsysGuidStr = sdcardGuidStr;
                } else {
                    saveSDGUID(appsysGuidStr);
                }
            } else {
                if (appsysGuidStr == null) {
                    appsysGuidStr = "";
                }
            }
        }
        return appsysGuidStr;
    }

    private static String getSdcardGuid() {
        String sdcardGuidStr = null;
        // Returns null with no card or on any read failure, and "" for an empty file.
        if (!isHasUseableSDCard()) {
            sdcardGuidStr = null;
        } else {
            try {
                File file = new File(GUID_SDCARD_DIR + getGuidName(LanveriaApp.getApplication().getLoginServerType()));
                FileInputStream fis = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int len = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads the whole file in 1 KB chunks, so ids longer than the buffer are still
                // read in full.
                while ((len = fis.read(bytes)) != -1) {
                    baos.write(bytes, 0, len);
                }
                fis.close();
                baos.close();
                byte[] uuid = baos.toByteArray();
                sdcardGuidStr = new String(uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sdcardGuidStr;

    }

    private static String getSysAppDirGuid() {
        String appDirGuid = null;
        try {
            File file = new File(GUID_SYSAPP_DIR + getGuidName(LanveriaApp.getApplication().getLoginServerType()));
            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = fis.read(bytes)) != -1) {
                baos.write(bytes, 0, len);
            }
            fis.close();
            baos.close();
            byte[] uuid = baos.toByteArray();
            appDirGuid = new String(uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appDirGuid;
    }

    public static void saveGUID(Context ctx, String uuidStr) {
        // initPath runs first so both paths are set and their directories exist before writing.
        initPath(ctx);
        saveSDGUID(uuidStr);
        saveAppDirGUID(uuidStr);
    }

    private static String getSDPath() {
        String sdDir = null;
        if (isHasUseableSDCard()) {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdDir;
    }

    private static boolean isHasUseableSDCard() {
        // Only MEDIA_MOUNTED counts as usable, so a read-only card makes both the external read
        // and the external write skip.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
