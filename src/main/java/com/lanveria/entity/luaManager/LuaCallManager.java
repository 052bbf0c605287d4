/*
 * Routes named commands from the Lua game script to native Android actions. startLuaCall reads a
 * command name from the shared string dictionary, and invokeMethod maps that name to one private
 * handler. Most handlers call sendMessage, which fetches the command's parameter string from
 * HandMachine and posts it, with a `what` code, to AppActivity's handler to run later. The rest
 * query Android services on the calling thread and write the answer back with
 * AppActivity.dict_set_string or dict_set_int, under the command's own dictionary name, so the
 * script can read it once the call returns. One lazily created instance serves every call.
 */
package com.lanveria.entity.luaManager;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.lanveria.application.Game;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.utils.LogUtil;
import com.lanveria.entity.common.utils.SimUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.entity.file.FileUtil;
import com.lanveria.entity.login.PhoneHelper;
import com.lanveria.made.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences warnings for deprecated platform APIs used below, such as NetworkInfo,
 * WifiInfo.getMacAddress and BluetoothAdapter.getDefaultAdapter.
 */
@SuppressWarnings("deprecation")
public class LuaCallManager 
{
	private static final String TAG = "LuaCallManager";
	/**
	 * Used as both the dictionary name and the key under which the script stores the command that
	 * startLuaCall reads.
	 */
	public static final String kluaCallEvent = "LuaCallEvent";
	private static LuaCallManager luaCallManager;
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards; there is no
	 * locking around the null check.
	 */
	public static LuaCallManager getInstance()
	{
		if(luaCallManager == null)
			luaCallManager = new LuaCallManager();
		
		return luaCallManager;
	}
	
	/**
	 * A null or empty command returns without dispatch, so a missing entry never reaches
	 * invokeMethod or its error log.
	 */
	public void startLuaCall() 
	{
		String method = Game.dict_get_string(kluaCallEvent, kluaCallEvent);
		
		if(method == null || method.equals(""))
			return;
		
		invokeMethod(method);
	}
	
	/**
	 * Compares against fixed names in order and runs the first match; unknown names are only
	 * logged with Log.e. Some names differ from the handler they run, e.g. "canPingDnsSuccess"
	 * runs pingUrl and "lanveria_guest_guid" runs saveGuid. "callTel" posts directly without a
	 * wrapper. A null method throws NullPointerException here, because only startLuaCall filters
	 * null.
	 */
	public void invokeMethod(String method) 
	{
		if(method.equals("closeStartScreen"))
			closeStartScreen();
		else if(method.equals("getAuthHead"))
			getAuthHead();
		else if(method.equals("showToast"))
			showToast();
		else if(method.equals("uMengError"))
			uMengError();
		else if(method.equals("uMengEvent"))
			uMengEvent();
		else if(method.equals("getFeedBackParam"))
			getFeedBackParam();
		else if(method.equals("fbLogin"))
			fbLogin();
		else if(method.equals("fbLogout"))
			fbLogout();
		else if(method.equals("fbShare"))
			fbShare();
		else if(method.equals("fbGameRequest"))
			fbGameRequest();
		else if(method.equals("restore"))
			restore();
		else if(method.equals("playStoreInit"))
			playStoreInit();
		else if(method.equals("playStoreGetSkuDetails"))
			playStoreGetSkuDetails();
		else if(method.equals("playStoreGetPurchaseDetails"))
			playStoreGetPurchaseDetails();
		else if(method.equals("playStoreConsume"))
			playStoreConsume();
		else if(method.equals("playStorePurchase"))
			playStorePurchase();
		else if(method.equals("isNetWorkActivity"))
			isNetWorkActivity();
		else if(method.equals("Exit"))
			exit();
		else if(method.equals("openWebView"))
			openWebView();
		else if(method.equals("hideWebView"))
			hideWebView();
		else if(method.equals("onWebViewCall"))
			webViewCallJS();
		else if(method.equals("preloadSound"))
			preloadSound();
		else if(method.equals("setVolume"))
			setVolume();
		else if(method.equals("uploadImage"))
			uploadImage();
		else if(method.equals("getMobileOperator"))
			getMobileOperator();
		else if(method.equals("getContacts"))
			getContacts();
		else if(method.equals("isImageExist"))
			isImageExist();
		else if(method.equals("getAchievementXml"))
			getAchievement();
		else if(method.equals("downloadFile"))
			downloadFile();
		else if(method.equals("canPingDnsSuccess"))
			pingUrl();
		else if(method.equals("chooseBestUrl"))
			chooseBestUrl();
		else if(method.equals("showRichText"))
			showRichText();
		else if(method.equals("hideRichText"))
			hideRichText();
		else if(method.equals("showSysMsg"))
			showSysMsg();
		else if(method.equals("lanveria_guest_guid"))
			saveGuid();
		else if(method.equals("setVaditor"))
			setVaditor();
		else if(method.equals("debugLog"))
			debugLog();
		else if(method.equals("systemXml"))
			getSystemXml();
		else if (method.equals("sys_screenshot")) 
			screenShot();
		else if(method.equals("sendEmail"))
			sendEmail();
		else if(method.equals("callTel"))
			sendMessage("callTel", HandMachine.HANDLER_CALL_TEL);
		else if(method.equals("sendSMS"))
			sendSMS();
		else if(method.equals("sendBindSMS"))
			sendBindSMS();
		else if(method.equals("closeKeyBoard"))
			closeKeyBoard();
		else if(method.equals("uploadCrashDump"))
			uploadCrashDump();
		else if(method.equals("refrash_gps"))
			refreshGps();
		else if(method.equals("updateAPK"))
			updateAPK();
		else if(method.equals("fileExist"))
			checkFileExist();
		else if(method.equals("vibrate"))
			vibrate();
		else if(method.equals("macAddress"))
			getMacAddress();
		else if(method.equals("getOsVersion"))
			getOsVersion();
		else if(method.equals("networkAvailable"))
			isNetworkAvailable();
		else if(method.equals("wifiOpen"))
			isWifiOpen();
		else if(method.equals("setNetwork"))
			setNetwork();
		else if(method.equals("deviceId"))
			getDeviceId();
		else if(method.equals("deviceName"))
			getDeviceName();
		else if (method.equals("openGallery")) 
			openGallery();
		else if(method.equals("uploadFeedbackImage"))
			uploadFeedbackImage();
		else if(method.equals("OnAfterLuaLoad"))
			onAfterLuaLoad();
		else if(method.equals("gotoUrl"))
			gotoUrl();
		else if(method.equals("ARadReport"))
			sendARadReport();
		else if(method.equals("DeleteDirectory"))
			sendDeleteDirectory();
		else if(method.equals("reqLocation"))
			sendLocation();
		else if(method.equals("resetGameState"))
			resetGameState();
		else if(method.equals("playerreg"))
			playerReg();
		else if(method.equals("playerlogin"))
			playerLogin();
		else if(method.equals("playcard"))
			playCard();
		else if(method.equals("gamepay"))
			gamePay();
		else if(method.equals("recall"))
			playerReCall();
		else if(method.equals("gameLoginOut"))
			gameLoginOut();
		else
			Log.e(TAG,"invokeMethod error:" + method);
	}
	
	private void updateAPK() 
	{
		sendMessage("updateAPK",HandMachine.HANDLER_UPDATE_APK);
	}
	
	/**
	 * Posts a bare message with no Bundle and no parameter lookup, and its `what` code comes from
	 * AppActivity rather than HandMachine.
	 */
	private void closeStartScreen()
	{
		Message msg = new Message();
		msg.what = AppActivity.HANDLER_CLOSE_START_SCREEN;
		AppActivity.getHandler().sendMessage(msg);
	}
	
	private void getAuthHead() 
	{
		sendMessage("getAuthHead", HandMachine.HANDLER_GET_HTTP_HEAD);
	}
	
	private void showToast() 
	{
		sendMessage("showToast", HandMachine.HANDLER_SHOW_TOAST);
	}
	
	private void uMengError() 
	{
		sendMessage("uMengError", HandMachine.HANDLER_REPORT_ERROR);
	}
	
	private void uMengEvent() 
	{
		sendMessage("uMengEvent", HandMachine.HANDLER_UMENG_EVENT);
	}
	
	/**
	 * Calls HandMachine.handle synchronously on the current thread with an empty parameter,
	 * instead of posting to AppActivity's handler like its neighbours.
	 */
	private void getFeedBackParam() 
	{
		String param = "";
		HandMachine.getHandMachine().handle(HandMachine.HANDLER_FEED_BACK, param);
	}
	
	private void fbLogin() 
	{
		// Runs before the message is posted, so it has finished before the handler processes the
		// login.
		PhoneHelper.getInstance().revertImeiId();
		sendMessage("fbLogin", HandMachine.HANDLER_FB_LOGIN);
	}
	
	private void fbLogout() 
	{
		sendMessage("fbLogout", HandMachine.HANDLER_FB_LOGOUT);
	}
	
	private void fbShare() 
	{
		sendMessage("fbShare", HandMachine.HANDLER_FB_SHARE);
	}
	
	private void fbGameRequest() 
	{
		sendMessage("fbGameRequest", HandMachine.HANDLER_FB_GAME_REQUEST);
	}
	
	private void restore() 
	{
		sendMessage("restore", HandMachine.HANDLER_PAY_RESTORE);
	}
	
	private void playStoreInit()
	{
		sendMessage("playStoreInit", HandMachine.HANDLER_PAY_INIT);
	}
	
	private void playStoreGetSkuDetails()
	{
		sendMessage("playStoreGetSkuDetails", HandMachine.HANDLER_PAY_GET_SKUDETAILS);
	}
	
	private void playStoreGetPurchaseDetails()
	{
		sendMessage("playStoreGetPurchaseDetails", HandMachine.HANDLER_PAY_GET_PURCHASE_DETAILS);
	}
	
	private void playStoreConsume()
	{
		sendMessage("playStoreConsume", HandMachine.HANDLER_PAY_CONSUME);
	}
	
	private void playStorePurchase()
	{
		sendMessage("playStorePurchase", HandMachine.HANDLER_PAY_PURCHASE);
	}
	
	private void isNetWorkActivity()
	{
		sendMessage("isNetWorkActivity", HandMachine.HANDLER_IS_NETWORK);
	}
	
	private void exit()
	{
		// Like closeStartScreen, this sends no data Bundle, so the handler gets only the `what`
		// code.
		Message msg = new Message();
		msg.what = HandMachine.HANDLER_EXIT;
		AppActivity.getHandler().sendMessage(msg);
	}
	
	private void openWebView()
	{
		sendMessage("openWebView",HandMachine.HANDLER_OPEN_WEBVIEW);
	}
	
	private void hideWebView()
	{
		sendMessage("hideWebView",HandMachine.HANDLER_HIDE_WEBVIEW);
	}
	
	private void webViewCallJS()
	{
		sendMessage("onWebViewCall",HandMachine.HANDLER_WEBVIEW_CALL_JS);
	}
	
	private void preloadSound()
	{
		sendMessage("preloadSound",HandMachine.HANDLER_PRELOAD_SOUND);
	}
	
	private void setVolume()
	{
		sendMessage("setVolume",HandMachine.HANDLER_SET_VOLUME);
	}
	
	private void uploadImage()
	{
		sendMessage("uploadImage",HandMachine.HANDLER_SAVE_IMAGE);
	}
	
	private void getMobileOperator()
	{
		// Written straight back to the dictionary, so the value is ready as soon as invokeMethod
		// returns.
		String mtype = SimUtil.getOperatorCode();//获取手机运营商编号
		AppActivity.dict_set_string("GetMobileOperator","GetMobileOperator",mtype);
	}
	
	private void getContacts()
	{
		sendMessage("getContacts", HandMachine.HANDLER_GET_CONTACTS);
	}
	
	private void getAchievement()
	{
		sendMessage("getAchievementXml",HandMachine.HANDLER_GET_ACHIEVEMENT);
	}
	
	/**
	 * Reads the picture name from the "isImageExist" dictionary and stores SDTools' integer answer
	 * under "ret" in the same dictionary.
	 */
	private void isImageExist()
	{
		String picName = AppActivity.dict_get_string("isImageExist","name");
		int ret = SDTools.isBitmapExist(picName);
		AppActivity.dict_set_int("isImageExist", "ret", ret);
	}
	
	private void refreshGps() 
	{
		// Starts location setup directly on the calling thread instead of going through the
		// message handler.
		Game.mgame.initLocation();
	}
	
	private void downloadFile()
	{
		sendMessage("downloadFile",HandMachine.HANDLER_DOWNLOAD_FILE);
	}
	
	private void pingUrl()
	{
		sendMessage("canPingDnsSuccess",HandMachine.HANDLER_PING_URL);
	}
	
	private void chooseBestUrl()
	{
		sendMessage("chooseBestUrl",HandMachine.HANDLER_CHOOSE_BEST_URL);
	}
	
	private void showRichText()
	{
		sendMessage("showRichText",HandMachine.HANDLER_SHOW_RICHTEXT);
	}
	
	private void hideRichText()
	{
		sendMessage("hideRichText",HandMachine.HANDLER_HIDE_RICHTEXT);
	}
	
	private void showSysMsg()
	{
		sendMessage("showSysMsg",HandMachine.HANDLER_SHOW_SYS_MSG);
	}
	
	private void saveGuid()
	{
		sendMessage("lanveria_guest_guid",HandMachine.HANDLER_SAVE_GUEST_GUID);
	}
	
	private void setVaditor()
	{
		sendMessage("setVaditor",HandMachine.HANDLER_SET_VIBRATOR);
	}
	
	/**
	 * Echoes the script's message to logcat under the tag "Lua" and also persists it through
	 * LogUtil.
	 */
	private void debugLog()
	{
		String msg  = AppActivity.dict_get_string("debugLog","debug_msg");
		Log.d("Lua",msg);
		LogUtil.saveLog(msg);
	}
	
	private void getSystemXml() 
	{
		sendMessage("systemXml", HandMachine.HANDLER_GET_SYSTEM);
	}
	
	private void sendEmail()
	{
		sendMessage("sendEmail", HandMachine.HANDLER_SEND_EMAIL);
	}
	
	private void sendSMS()
	{
		sendMessage("sendSMS", HandMachine.HANDLER_SEND_SMS);
	}
	
	private void sendBindSMS()
	{
		sendMessage("sendBindSMS", HandMachine.HANDLER_SEND_BIND_SMS);
	}

	private void screenShot() 
	{
		sendMessage("sys_screenshot",HandMachine.HANDLER_SYS_SCREENSHOT);
	}
	
	private void uploadCrashDump()
	{
		sendMessage("uploadCrashDump", HandMachine.HANDLER_UPLOAD_CRASH_DUMP);
	}
	
	private void closeKeyBoard()
	{
		sendMessage("closeKeyBoard", HandMachine.HANDLER_CLOSE_KEYBOARD);
	}
	
	private void vibrate() 
	{
		sendMessage("vibrate", HandMachine.HANDLER_VIBRATE);
	}
	
	/**
	 * Newer Android versions return the placeholder 02:00:00:00:00:00 from WifiInfo, so that value
	 * is treated as no address. AppActivity.getMacAddr is then tried as a fallback. If both give
	 * nothing, null is written. For example, a placeholder result followed by a null fallback
	 * stores null under "macAddress_result".
	 */
	private void getMacAddress()
	{
		WifiManager wifi = (WifiManager) Game.mgame.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    String macAdd = info.getMacAddress();
	    if(macAdd != null && macAdd.compareToIgnoreCase("02:00:00:00:00:00")==0){
	    	macAdd = null;
	    }
	    if(macAdd == null){
	    	String mac = AppActivity.getMacAddr();
	    	if(mac != null) macAdd = mac;
	    }
	    AppActivity.dict_set_string("macAddress", "macAddress_result", macAdd);
	}
	
	private void getOsVersion()
	{
		String osVer = Build.VERSION.RELEASE;
		AppActivity.dict_set_string("getOsVersion","getOsVersion_result",osVer);
	}
	
	/**
	 * Reports 1 only when an active network exists and its state is CONNECTED. No active network,
	 * as in airplane mode, or a CONNECTING state both give 0.
	 */
	private void isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)Game.mgame.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean ret = false;
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			ret = true;
		}
		AppActivity.dict_set_int("networkAvailable","networkAvailable_result",ret?1:0);
	}
	
	/**
	 * Reports whether the Wi-Fi radio is switched on, not whether it is connected to an access
	 * point.
	 */
	private void isWifiOpen()
	{
		WifiManager mgr = (WifiManager) Game.mgame.getSystemService(Context.WIFI_SERVICE);
		AppActivity.dict_set_int("wifiOpen", "wifiOpen_result", mgr.isWifiEnabled() ? 1 : 0);

	}
	
	/**
	 * Only opens the system Wi-Fi settings screen; nothing is written back, so the script must
	 * query again afterwards.
	 */
	private void setNetwork()
	{
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		Game.mgame.startActivity(intent);
	}
	
	private void getDeviceId()
	{
		// Stores the platform's ANDROID_ID secure setting as the device id.
		String androidId = Settings.Secure.getString(Game.mgame.getContentResolver(),	Settings.Secure.ANDROID_ID);
		AppActivity.dict_set_string("deviceId", "deviceId_result", androidId);
	}
	
	private void getDeviceName()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, so the
		// hardware model string is used in that case.
		String name = adapter == null ? Build.MODEL : adapter.getName();
		AppActivity.dict_set_string("deviceName","deviceName_result", name);
	}
	
	private void gotoUrl()
	{
		
		// The raw parameter string is taken as the whole URL; Uri.parse does not validate it.
		String url = HandMachine.getHandMachine().getParm("gotoUrl");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		// When no installed app can handle ACTION_VIEW for this URI, the exception is printed and
		// the script gets no feedback.
		try
		{
			AppActivity.mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	//图片上传部分
	private void openGallery()
	{
		// The picked image comes back through the activity's onActivityResult with request code
		// 2060, so that code must match what the result handling checks.
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Game.mgame.startActivityForResult(intent, 2060);
	}
	
	private void uploadFeedbackImage()
	{
		sendMessage("uploadFeedbackImage", HandMachine.HANDLER_UPLOAD_FEEDBACK_IMAGE);
	}
	
	//图片上传 END
	
	private void onAfterLuaLoad()
	{
		sendMessage("OnAfterLuaLoad",HandMachine.HANDLER_ON_AFTER_LUALOAD);
	}
	
	private void checkFileExist()
	{
		try 
		{
			// The parameter must be a JSON object with a "fileExist" string field. Malformed JSON
			// or a missing field lands in the catch, and then no result is written.
			String data = HandMachine.getHandMachine().getParm("fileExist");
			String name = new JSONObject(data).getString("fileExist");
			String path;
			// Adds a slash only when the name lacks one, so "a/b.txt" and "/a/b.txt" both resolve
			// to the internal files directory plus "/a/b.txt".
			if(name.startsWith("/"))
			{
				path = Game.mgame.getFilesDir() + name;
			}else
			{
				path = Game.mgame.getFilesDir() + "/" + name;
			}	
			FileUtil fu = new FileUtil();
			boolean ret = fu.isFileExist(path);
			AppActivity.dict_set_int("fileExist", "fileExist_result", ret ? 1 : 0);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * The parameter is read on the calling thread, but the handler runs later on AppActivity's
	 * handler thread. The receiving side finds the payload under the Bundle key "data" and chooses
	 * the action by `what`.
	 */
	public static void sendMessage(String key,int what)
	{
		String data = HandMachine.getHandMachine().getParm(key);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		msg.what = what;
		msg.setData(bundle);
		AppActivity.getHandler().sendMessage(msg);
	}
	
	/**
	 * Same as the other overload, except it builds the payload with HandMachine.getParam, limited
	 * to the given keys.
	 */
	public static void sendMessage(String key,int what,String[] keys)
	{
		String data = HandMachine.getHandMachine().getParam(key, keys);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		msg.what = what;
		msg.setData(bundle);
		AppActivity.getHandler().sendMessage(msg);
	}
	
	private void sendARadReport()
	{
		sendMessage("ARadReport",HandMachine.HANDLER_ARADREPORT);
	}
	
	private void sendDeleteDirectory()
	{
		sendMessage("DeleteDirectory",HandMachine.HANDLER_DELETEFILE);
	}
		
	private void sendLocation()
	{
		sendMessage("reqLocation",HandMachine.HANDLER_LOCATION);
	}
	
	private void resetGameState()
	{
		
	}
	
	private void playerReg()
	{
		sendMessage("playerreg",HandMachine.HANDLER_GAMEREG);
	}
	
	private void playerLogin()
	{
		sendMessage("playerlogin",HandMachine.HANDLER_LOGIN);
	}
	
	private void playCard()
	{
		sendMessage("playcard",HandMachine.HANDLER_PLAYCARD);
	}

	private void gamePay()
	{
		sendMessage("gamepay",HandMachine.HANDLER_GAMEPAY);
		
	}
	
	private void playerReCall()
	{
		sendMessage("recall",HandMachine.HANDLER_RECALL);
		
	}
	
	private void gameLoginOut()
	{
		sendMessage("gameLoginOut",HandMachine.HANDLER_LOGINOUT);
		
	}
}
