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

@SuppressWarnings("deprecation")
public class LuaCallManager 
{
	private static final String TAG = "LuaCallManager";
	public static final String kluaCallEvent = "LuaCallEvent";
	private static LuaCallManager luaCallManager;
	
	/**
	 * Created lazily on the first call; every later call returns that same instance.
	 */
	public static LuaCallManager getInstance()
	{
		if(luaCallManager == null)
			luaCallManager = new LuaCallManager();
		
		return luaCallManager;
	}
	
	/**
	 * Entry point for calls from Lua: the method name is read from the shared dict under
	 * kluaCallEvent for both the table and the key. A null or empty name does nothing.
	 */
	public void startLuaCall() 
	{
		String method = Game.dict_get_string(kluaCallEvent, kluaCallEvent);
		
		if(method == null || method.equals(""))
			return;
		
		invokeMethod(method);
	}
	
	/**
	 * Matches the name exactly and case-sensitively. Several Lua names differ from the Java method
	 * they reach, e.g. "canPingDnsSuccess" runs pingUrl and "getAchievementXml" runs
	 * getAchievement. An unknown name is only logged, so Lua gets no reply. method must not be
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
			sendMessage("callTel", 2160);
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
		int msgid = 2080;
		sendMessage("updateAPK",msgid);
	}
	
	/**
	 * Posts message 8 with no data bundle, so its handler cannot expect the "data" extra.
	 */
	private void closeStartScreen()
	{
		Message msg = new Message();
		msg.what = 8;
		AppActivity.getHandler().sendMessage(msg);
	}
	
	private void getAuthHead() 
	{
		int msgid = 2010;
		sendMessage("getAuthHead", msgid);
	}
	
	private void showToast() 
	{
		int msgid = 2350;
		sendMessage("showToast", msgid);
	}
	
	private void uMengError() 
	{
		int msgid = 2022;
		sendMessage("uMengError", msgid);
	}
	
	private void uMengEvent() 
	{
		int msgid = 2021;
		sendMessage("uMengEvent", msgid);
	}
	
	/**
	 * Calls HandMachine directly with key 2011 and an empty parameter, rather than posting to the
	 * activity handler.
	 */
	private void getFeedBackParam() 
	{
		int key = 2011;
		String param = "";
		HandMachine.getHandMachine().handle(key, param);
	}
	
	/**
	 * The IMEI id is reverted before the login message is posted, so the login handler sees the
	 * reverted value.
	 */
	private void fbLogin() 
	{
		PhoneHelper.getInstance().revertImeiId();
		sendMessage("fbLogin", 3010);
	}
	
	private void fbLogout() 
	{
		sendMessage("fbLogout", 3011);
	}
	
	private void fbShare() 
	{
		sendMessage("fbShare", 3012);
	}
	
	private void fbGameRequest() 
	{
		sendMessage("fbGameRequest", 3013);
	}
	
	private void restore() 
	{
		sendMessage("restore", 4070);
	}
	
	private void playStoreInit()
	{
		sendMessage("playStoreInit", 4071);
	}
	
	private void playStoreGetSkuDetails()
	{
		sendMessage("playStoreGetSkuDetails", 4072);
	}
	
	private void playStoreGetPurchaseDetails()
	{
		sendMessage("playStoreGetPurchaseDetails", 4073);
	}
	
	private void playStoreConsume()
	{
		sendMessage("playStoreConsume", 4074);
	}
	
	private void playStorePurchase()
	{
		sendMessage("playStorePurchase", 4075);
	}
	
	private void isNetWorkActivity()
	{
		sendMessage("isNetWorkActivity", 2130);
	}
	
	/**
	 * Posts 2100 with no data bundle, like closeStartScreen.
	 */
	private void exit()
	{
		Message msg = new Message();
		msg.what = 2100;
		AppActivity.getHandler().sendMessage(msg);
	}
	
	private void openWebView()
	{
		sendMessage("openWebView",2120);
	}
	
	private void hideWebView()
	{
		sendMessage("hideWebView",2121);
	}
	
	private void webViewCallJS()
	{
		sendMessage("onWebViewCall",2122);
	}
	
	private void preloadSound()
	{
		sendMessage("preloadSound",2240);
	}
	
	private void setVolume()
	{
		sendMessage("setVolume",2110);
	}
	
	private void uploadImage()
	{
		sendMessage("uploadImage",2200);
	}
	
	/**
	 * Writes the result back into the dict under GetMobileOperator for Lua to read after this call
	 * returns.
	 */
	private void getMobileOperator()
	{
		String mtype = SimUtil.getOperatorCode();//获取手机运营商编号
		AppActivity.dict_set_string("GetMobileOperator","GetMobileOperator",mtype);
	}
	
	private void getContacts()
	{
		sendMessage("getContacts", 2180);
	}
	
	private void getAchievement()
	{
		sendMessage("getAchievementXml",2230);
	}
	
	/**
	 * Lua passes the file name in isImageExist.name and reads the int from isImageExist.ret.
	 */
	private void isImageExist()
	{
		String picName = AppActivity.dict_get_string("isImageExist","name");
		int ret = SDTools.isBitmapExist(picName);
		AppActivity.dict_set_int("isImageExist", "ret", ret);
	}
	
	private void refreshGps() 
	{
		Game.mgame.initLocation();
	}
	
	private void downloadFile()
	{
		sendMessage("downloadFile",2210);
	}
	
	private void pingUrl()
	{
		sendMessage("canPingDnsSuccess",2140);
	}
	
	private void chooseBestUrl()
	{
		sendMessage("chooseBestUrl",2030);
	}
	
	private void showRichText()
	{
		sendMessage("showRichText",2250);
	}
	
	private void hideRichText()
	{
		sendMessage("hideRichText",2251);
	}
	
	private void showSysMsg()
	{
		sendMessage("showSysMsg",2260);
	}
	
	private void saveGuid()
	{
		sendMessage("lanveria_guest_guid",2270);
	}
	
	private void setVaditor()
	{
		sendMessage("setVaditor",2340);
	}
	
	/**
	 * Writes to logcat under tag "Lua" and also keeps the message through LogUtil.saveLog.
	 */
	private void debugLog()
	{
		String msg  = AppActivity.dict_get_string("debugLog","debug_msg");
		Log.d("Lua",msg);
		LogUtil.saveLog(msg);
	}
	
	private void getSystemXml() 
	{
		sendMessage("systemXml", 2290);
	}
	
	private void sendEmail()
	{
		sendMessage("sendEmail", 2150);
	}
	
	private void sendSMS()
	{
		sendMessage("sendSMS", 2170);
	}
	
	private void sendBindSMS()
	{
		sendMessage("sendBindSMS", 2171);
	}

	private void screenShot() 
	{
		sendMessage("sys_screenshot",2300);
	}
	
	private void uploadCrashDump()
	{
		sendMessage("uploadCrashDump", 2190);
	}
	
	private void closeKeyBoard()
	{
		sendMessage("closeKeyBoard", 2320);
	}
	
	private void vibrate() 
	{
		int msgid = 2040;
		sendMessage("vibrate", msgid);
	}
	
	/**
	 * Android returns 02:00:00:00:00:00 when the real MAC address is hidden, so that value is
	 * treated as missing and AppActivity.getMacAddr() is tried instead. The stored result can
	 * still be null.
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
	 * Yields 0 when there is no active network or it is not yet CONNECTED, and 1 only once it is
	 * connected.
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
	
	private void isWifiOpen()
	{
		WifiManager mgr = (WifiManager) Game.mgame.getSystemService(Context.WIFI_SERVICE);
		AppActivity.dict_set_int("wifiOpen", "wifiOpen_result", mgr.isWifiEnabled() ? 1 : 0);

	}
	
	private void setNetwork()
	{
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		Game.mgame.startActivity(intent);
	}
	
	private void getDeviceId()
	{
		String androidId = Settings.Secure.getString(Game.mgame.getContentResolver(),	Settings.Secure.ANDROID_ID);
		AppActivity.dict_set_string("deviceId", "deviceId_result", androidId);
	}
	
	private void getDeviceName()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String name = adapter == null ? Build.MODEL : adapter.getName();
		AppActivity.dict_set_string("deviceName","deviceName_result", name);
	}
	
	/**
	 * The URL comes from the "gotoUrl" parameter and is opened with ACTION_VIEW, so the system
	 * picks the app that handles it.
	 */
	private void gotoUrl()
	{
		
		String url = HandMachine.getHandMachine().getParm("gotoUrl");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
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
		// Request code 2060 is what the activity's result handler must match to receive the picked
		// image.
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Game.mgame.startActivityForResult(intent, 2060);
	}
	
	private void uploadFeedbackImage()
	{
		int msgid = 2070;
		sendMessage("uploadFeedbackImage", msgid);
	}
	
	//图片上传 END
	
	private void onAfterLuaLoad()
	{
		sendMessage("OnAfterLuaLoad",4076);
	}
	
	/**
	 * The parameter is JSON whose "fileExist" field holds a path relative to the app files dir.
	 * With a files dir of /data/x/files, "/a.png" and "a.png" both resolve to /data/x/files/a.png.
	 * The branch on the leading slash keeps the joined path from getting a double slash. On bad
	 * JSON no result is written, so Lua must not rely on fileExist_result being fresh.
	 */
	private void checkFileExist()
	{
		try 
		{
			String data = HandMachine.getHandMachine().getParm("fileExist");
			String name = new JSONObject(data).getString("fileExist");
			String path;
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
	 * Reads the parameter string Lua stored under key and posts it to the activity handler as the
	 * "data" extra of a message with id what. The key must match the name Lua wrote under, and the
	 * id must match a case in that handler, or the call is dropped there.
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
	 * Same as sendMessage(key, what), but the data is built from the listed keys under key.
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
		sendMessage("ARadReport",2361);
	}
	
	private void sendDeleteDirectory()
	{
		sendMessage("DeleteDirectory",2362);
	}
		
	private void sendLocation()
	{
		sendMessage("reqLocation",2363);
	}
	
	private void resetGameState()
	{
		
	}
	
	private void playerReg()
	{
		sendMessage("playerreg",2364);
	}
	
	private void playerLogin()
	{
		sendMessage("playerlogin",2365);
	}
	
	private void playCard()
	{
		sendMessage("playcard",2366);
	}

	private void gamePay()
	{
		sendMessage("gamepay",2367);
		
	}
	
	private void playerReCall()
	{
		sendMessage("recall",2368);
		
	}
	
	private void gameLoginOut()
	{
		sendMessage("gameLoginOut",2369);
		
	}
}
