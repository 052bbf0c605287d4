/*
 * Bridges requests from the Lua game scripts to Android and third-party SDK features such as
 * contacts, SMS, e-mail, dialing, vibration, volume, files, Facebook, Adjust and in-app billing. A
 * caller passes a numeric request code and a payload, usually a JSON string, to handle, which
 * dispatches it to one worker method. Most workers parse the JSON themselves and print and swallow
 * parse errors, so bad input yields no reply. Results go back to Lua through luaCallEvent, which
 * writes the event name, a success/failure code and a JSON result into the shared AppActivity
 * dictionaries and then invokes the single Lua entry point "event_call". Replies that must reach
 * Lua are posted with runOnLuaThread, and slow work runs on a ThreadTask worker first.
 */
package com.lanveria.entity.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lanveria.application.Game;
import com.lanveria.entity.common.APNUtil;
import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.common.utils.AchievementXmlUtil;
import com.lanveria.entity.common.utils.CallLuaUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.common.utils.SmsSendCallback;
import com.lanveria.entity.common.utils.SmsUtil;
import com.lanveria.entity.common.utils.SystemXmlUtil;
import com.lanveria.entity.common.utils.ThreadUtil;
import com.lanveria.entity.downloader.file.DownloadManager;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.file.UploadDumpFile;
import com.lanveria.entity.images.ScreenShotUtil;
import com.lanveria.entity.images.UploadFeedbackImage;
import com.lanveria.entity.login.AuthHead;
import com.lanveria.entity.login.FacebookUtil;
import com.lanveria.entity.login.LoginUtil;
import com.lanveria.entity.php.HttpErrorHelper;
import com.lanveria.entity.php.LoopWebHost;
import com.lanveria.googlecheckout.Purchase;
import com.lanveria.googlecheckout.SkuDetails;
import com.lanveria.made.AppActivity;
import com.lanveria.made.LuaEvent;
import com.lanveria.pozirk.payment.Billing;
import com.lanveria.pozirk.payment.BillingActivity;
import com.ixretor.itexaspro.tr.R;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandMachine {
	/**
	 * Event names passed to KeyDispose and stored as Lua-side keys for the hardware menu, back and
	 * home keys and for exiting.
	 */
	public static final String KMenuKey = "MenuKey";
	public static final String KBackKey = "BackKey";
	public static final String KHomeKey = "HomeKey";
	public static final String KExit = "Exit";
	/**
	 * Names used by luaCallEvent: "event_call" is the Lua function invoked, "LuaEventCall" is the
	 * table and key holding the event name, and "CallResult" holds kCallSuccess (0) or kCallFailed
	 * (1).
	 */
	public static final String kLuacallEvent = "event_call";
	public static final String kcallEvent = "LuaEventCall";
	public static final String kCallResult = "CallResult";
	public static final int kCallSuccess = 0;
	public static final int kCallFailed = 1;
	/**
	 * Suffixes appended to an event name to form its result key: for example "getContacts"
	 * succeeds under "getContacts_result", fails under "getContacts_error", and reads input from
	 * "getContacts_parm".
	 */
	public static final String kResultPostfix = "_result";
	public static final String kErrorPostfix = "_error";
	public static final String kparmPostfix = "_parm";
	public static final String kSendEmail = "sendEmail";
	public static final String kCallTel = "callTel";
	public static final String kShowToast = "showToast";

	public static final String kSystemXml = "systemXml";
	public static final String kDownLoadImage = "httpDownloadImage";
	public static final String kUpLoadImage = "uploadImage";
	public static final String kGetOSVersion = "getOsVersion";
	public static final String kSystemInfo = "system_info";
	public static final String kGetHttpHead = "getAuthHead";
	public static final String kIsImageExist = "isImageExist";
	public static final String kFileExist = "fileExist";
	public static final String kIsNetworkAvailable = "isNetWorkActivity";
	public static final String kNetworkAvailable = "networkAvailable";
	public static final String kHideWebView = "hideWebView";
	public static final String kOpenWebView = "openWebView";
	public static final String kChooseBestUrl = "chooseBestUrl";
	public static final String kImageName = "imageName";
	public static final String kImageUrl = "imageUrl";
	public static final String kMacAddress = "macAddress";
	public static final String kSetVolume = "setVolume";
	public static final String kbgSound__sync = "bgSound__sync";
	public static final String kbgMusic__sync = "bgMusic__sync";
	public static final String kVersion_sync = "version_sync";
	public static final String kGetVersion = "GetVersion";
	public static final String kGCMInfo = "gcm_info";
	public static final String kVibrate = "vibrate";
	public static final String kReportError = "uMengError";
	public static final String kReportEvent = "uMengEvent";
	public static final String kUpdateAPK = "updateAPK";
	public static final String kChannelNo = "channelNo";
	public static final String kUploadFeedbackImage = "uploadFeedbackImage";
	public static final String kFeedBack = "getFeedBackParam";
	public static final String kFBLogin = "fbLogin";
	public static final String kFBLogout = "fbLogout";
	public static final String kFBShare = "fbShare";
	public static final String kFBGameRequest = "fbGameRequest";

	public static final String kWillResignActive = "WillResignActive";
	public static final String kDidBecomeActive = "DidBecomeActive";
	public static final String KRESETGAMESTATE = "resetGameState";
	public static final String kOpenGallery = "openGallery";
	public static final String kGetNetWorkType = "getNetWorkType";
	public static final String kGetMobileOperator = "getMobileOperator";
	public static final String kSysNetType = "sys_net_type";
	public static final String kSysElectirc = "sysElectirc";
	public static final String kSysSignal = "sysSignal";
	public static final String kWifiOpen = "wifiOpen";
	public static final String kPhoneSignal = "phoneSignal";
	public static final String kElectricMsg = "electricMsg";
	public static final String kSetNetwork = "setNetwork";
	public static final String kReCall = "recall";
	public static final String kSaveGuid = "lanveria_guest_guid";
	public static final String kGetContacts = "getContacts";
	public static final String kSendSMS = "sendSMS";
	public static final String kSendBindSMS = "sendBindSMS";
	public static final String kUploadCrashDump = "uploadCrashDump";
	public static final String kDownloadFile = "downloadFile";
	public static final String kPreloadSound = "preloadSound";
	public static final String kSetVaditor = "setVaditor";
	public static final String kGetFaceBookFriends = "getFacebookFriends";
	public static final String kSysImei = "sys_phone_imei";
	public static final String kSendCounter = "sendCounter";
	public static final String kSendLocation = "sendLocation";
	public static final String kRefrashGPS = "refrash_gps";
	public static final String kLatitude = "latitude";
	public static final String kLongitude = "longitude";
	public static final String kShowProgress = "showProgress";
	public static final String kHideLoading = "hideLoading";
	public static final String kPlayerReg = "playerreg";
	public static final String kPlayerLogin = "playerlogin";
	public static final String kPlayCard = "playcard";
	public static final String kGamePay = "gamepay";
	public static final String kRestore = "restore";
	public static final String kGotoUrl = "gotoUrl";
	public static final String kGameLoginOut = "gameLoginOut";
	public static final String kShowLoginLoading = "showLoginLoading";
	public static final String kHideLoginLoading = "hideLoginLoading";
	public static final String kCloseKeyBoard = "closeKeyBoard";
	public static final String kCloseStartScreen = "closeStartScreen";

	public static final String kPushToken = "pushToken";

	public static final String KREQLOCATION = "reqLocation";
	public static final String KARADREPORT = "ARadReport";
	public static final String KDELETEDIRECTORY = "DeleteDirectory";
	/* screen shot */
	public static final String kScreenShot = "sys_screenshot";

	/* rich text */
	public static final String kShowRichText = "showRichText";
	public static final String kHideRichText = "hideRichText";

	public static final String kOnAfterLuaLoad = "OnAfterLuaLoad";
	public static final String kAchievementXml = "getAchievementXml";

	/* Ping Url */
	public static final String kPingSuccess = "canPingDnsSuccess";

	/* show system messgage */
	public static final String kShowSysMsg = "showSysMsg";

	public final static String kCreateShareQRcode = "createShareQRcode";
	public final static String kOnWebViewCall = "onWebViewCall";

	public final static String kDebugLog = "debugLog";
	public final static String kDeviceId = "deviceId";

	public final static String kDeviceName = "deviceName";
	public final static String kversionCode = "versionCode";
	public final static String kversionName = "versionName";

	public static final String kPlayStoreInit = "playStoreInit";
	public static final String kPlayStoreGetPurchaseDetails = "playStoreGetPurchaseDetails";
	public static final String kPlayStoreGetSkuDetails = "playStoreGetSkuDetails";
	public static final String kPlayStoreConsume = "playStoreConsume";
	public static final String kPlayStorePurchase = "playStorePurchase";

	/**
	 * Request codes accepted by handle; a code with no matching case in handle is ignored.
	 */
	public static final int HANDLER_KEY_MENU = 1001;
	public static final int HANDLER_KEY_HOME = 1002;
	public static final int HANDLER_KEY_BACK = 1003;

	public static final int HANDLER_GET_HTTP_HEAD = 2010;
	public static final int HANDLER_FEED_BACK = 2011;
	public static final int HANDLER_UMENG_EVENT = 2021;
	public static final int HANDLER_REPORT_ERROR = 2022;
	public static final int HANDLER_CHOOSE_BEST_URL = 2030;
	public static final int HANDLER_MAC_ADDRESS = 2050;
	public static final int HANDLER_PHOTO_PICKED_WITH_DATA = 2060;
	public static final int HANDLER_VIBRATE = 2040;
	public static final int HANDLER_UPLOAD_FEEDBACK_IMAGE = 2070;
	public static final int HANDLER_UPDATE_APK = 2080;
	public static final int HANDLER_FB_LOGIN = 3010;
	public static final int HANDLER_FB_LOGOUT = 3011;
	public static final int HANDLER_FB_SHARE = 3012;
	public static final int HANDLER_FB_GAME_REQUEST = 3013;
	public static final int HANDLER_SET_VOLUME = 2110;
	public static final int HANDLER_SAVE_GUEST_GUID = 2270;
	public static final int HANDLER_QQ_LOGIN = 3030;
	public static final int HANDLER_WECHAT_LOGIN = 3040;
	public static final int HANDLER_WECHAT_SHARE = 3041;

	public static final int HANDLER_SINA_LOGIN = 3020;
	public static final int HANDLER_SINA_LOGOUT = 3021;
	public static final int HANDLER_SINA_GETDATA = 3022;
	public static final int HANDLER_SINA_SHARE = 3023;
	public static final int GUEST_LOGIN = 3050;
	public static final int GUESTZW_LOGIN = 3051;
	public static final int HANDLER_HIDE_RICHTEXT = 2251;
	public static final int HANDLER_SHOW_RICHTEXT = 2250;

	public static final int HANDLER_PRELOAD_SOUND = 2240;
	public static final int HANDLER_GET_ACHIEVEMENT = 2230;
	// Dump file
	public static final int HANDLER_UPLOAD_CRASH_DUMP = 2190;
	public static final int HANDLER_SHOW_SYS_MSG = 2260;
	public static final int HANDLER_ON_AFTER_LUALOAD = 4076;
	// ping URL
	public static final int HANDLER_PING_URL = 2140;
	public static final int HANDLER_GET_CONTACTS = 2180;
	public static final int HANDLER_SEND_EMAIL = 2150;
	public static final int HANDLER_CALL_TEL = 2160;
	public static final int HANDLER_EXIT = 2100;
	public static final int HANDLER_OPEN_WEBVIEW = 2120;
	public static final int HANDLER_HIDE_WEBVIEW = 2121;
	public static final int HANDLER_WEBVIEW_CALL_JS = 2122;
	public static final int HANDLER_SHOW_TOAST = 2350;
	public static final int HANDLER_SYS_SCREENSHOT = 2300;
	public static final int HANDLER_SAVE_IMAGE = 2200;
	public static final int HANDLER_SET_VIBRATOR = 2340;
	public static final int HANDLER_GET_SYSTEM = 2290;
	// sms
	public static final int HANDLER_SEND_SMS = 2170;
	public static final int HANDLER_SEND_BIND_SMS = 2171;
	public static final int HANDLER_DOWNLOAD_FILE = 2210;
	public static final int HANDLER_IS_NETWORK = 2130;

	public static final int HANDLER_PUSH_TOKEN = 2360;

	public static final int HANDLER_ARADREPORT = 2361;
	public static final int HANDLER_LOCATION = 2363;
	public static final int HANDLER_DELETEFILE = 2362;
	public static final int HANDLER_GAMEREG = 2364;
	public static final int HANDLER_LOGIN = 2365;
	public static final int HANDLER_PLAYCARD = 2366;
	public static final int HANDLER_GAMEPAY = 2367;
	public static final int HANDLER_LOGINOUT = 2369;
	public static final int HANDLER_RECALL = 2368;
	public static final int HANDLER_CLOSE_KEYBOARD = 2320;
	// google checkout
	public static final int HANDLER_PAY_CHECKOUT_PAY = 4040;
	public static final int HANDLER_PAY_WECHAT_PAY = 4010;
	public static final int HANDLER_PAY_CHECK_WECHATPAY = 4011;
	// aipay
	public static final int HANDLER_PAY_AIPAY = 4060;
	public static final int HANDLER_PAY_REQUEST_ALIPAY = 4061;
	public static final int HANDLER_PAY_ON_ALIPAY_RESULT = 4062;
	public static final int HANDLER_PAY_CHECK_ALIPAY = 4063;
	public static final int HANDLER_PAY_ON_CHECK_ALIPAY_RESULT = 4064;

	// mm
	public static final int HANDLER_PAY_MMPAY = 4020;
	// wo
	public static final int HANDLER_PAY_WOPAY = 4030;
	// union pay
	public static final int HANDLER_PAY_UNION_PAY = 4050;

	public static final int HANDLER_PAY_INIT = 4071;
	public static final int HANDLER_PAY_GET_SKUDETAILS = 4072;
	public static final int HANDLER_PAY_GET_PURCHASE_DETAILS = 4073;

	public static final int HANDLER_PAY_CONSUME = 4074;
	public static final int HANDLER_PAY_PURCHASE = 4075;
	public static final int HANDLER_PAY_RESTORE = 4070;
	/**
	 * Lazily created shared instance returned by getHandMachine.
	 */
	private static HandMachine handMachine = null;

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static HandMachine getHandMachine() {
		if (handMachine == null) {
			handMachine = new HandMachine();
		}
		return handMachine;
	}

	/**
	 * Dispatches a request code to its worker; obj is passed through unchanged and, for most
	 * workers, must be a JSON string or the cast inside the worker fails. Unknown codes fall out
	 * of the switch with no effect.
	 */
	public void handle(int what, Object obj) {
		switch (what) {

		case HANDLER_GET_HTTP_HEAD: {
			getHttpHead(obj);
		}

			break;
		case HANDLER_FEED_BACK: {
			sendFeedBack(obj);
		}

			break;

		case HANDLER_VIBRATE: {
			vibrate(obj);
		}
			break;
		case HANDLER_CHOOSE_BEST_URL: {
			chooseBestUrl(obj);
		}
			break;
		case HANDLER_UPLOAD_FEEDBACK_IMAGE: {
			uploadFeedbackImage(obj);
		}
			break;
		case HANDLER_SET_VOLUME: {
			setVolume(obj);
		}

			break;
		case HANDLER_EXIT: {
			sysExit(obj);
		}
			break;

		case HANDLER_SAVE_GUEST_GUID: {
			saveGuid(obj);
		}
			break;
		case HANDLER_SET_VIBRATOR: {
			setVibrator(obj);
		}
			break;
		case HANDLER_GET_SYSTEM: {
			getSystemXml(obj);
		}
			break;
		// Key events build a fresh KeyDispose each time and pass an empty parameter string.
		case HANDLER_KEY_MENU: {
			KeyDispose keyDispose = new KeyDispose();
			keyDispose.menu(KMenuKey, "");
		}
			break;
		case HANDLER_KEY_BACK: {
			KeyDispose keyDispose = new KeyDispose();
			keyDispose.back(KBackKey, "");
		}
			break;
		case HANDLER_KEY_HOME: {
			KeyDispose keyDispose = new KeyDispose();
			keyDispose.home(KHomeKey, "");
		}
			break;
		case HANDLER_DOWNLOAD_FILE: {
			downloadFile(obj);
		}
			break;
		case HANDLER_IS_NETWORK: {
			// The network check is run on the Lua thread so LuaEvent can call into the scripts
			// directly.
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					LuaEvent.isNetWorkActivity();
				}
			});
		}
			break;
		case HANDLER_GET_CONTACTS: {
			getContacts(obj);
		}
			break;
		case HANDLER_SEND_SMS: {
			toSms(obj);
		}
			break;
		case HANDLER_SEND_BIND_SMS: {
			sendBindSms(obj);
		}
			break;

		case HANDLER_UPLOAD_CRASH_DUMP: {
			uploadCrashDump(obj);
		}
			break;
		case HANDLER_SEND_EMAIL: {
			sendEmail(obj);
		}
			break;
		case HANDLER_CALL_TEL: {
			callTEL(obj);
		}
			break;
		case HANDLER_PRELOAD_SOUND: {
			preloadSound(obj);
		}
			break;
		// This case has no braces, unlike its neighbours, but still ends with break, so it does
		// not fall through.
		case HANDLER_SYS_SCREENSHOT:
			screenShot(obj);
			break;
		case HANDLER_GET_ACHIEVEMENT: {
			downloadAchievementXML(obj);
		}
			break;
		case HANDLER_PING_URL: {
			pingUrl(obj);
		}
			break;
		// The Facebook login and logout cases ignore obj.
		case HANDLER_FB_LOGIN: {
			fbLogin();
		}
			break;
		case HANDLER_FB_LOGOUT: {
			fbLogout();
		}
			break;
		case HANDLER_ON_AFTER_LUALOAD: {
			afterLuaLoad();
		}
			break;
		case HANDLER_FB_SHARE: {
			fbShare(obj);
		}
			break;
		case HANDLER_FB_GAME_REQUEST: {
			fbGameRequest(obj);
		}
			break;
		case HANDLER_ARADREPORT: {
			sendARAdReport(obj);
		}
			break;
		case HANDLER_DELETEFILE: {
			deleteFile(obj);
		}
			break;
		case HANDLER_LOGIN: {
			playerLogin(obj);
		}
			break;
		case HANDLER_PLAYCARD: {
			playCard(obj);
		}
			break;
		case HANDLER_GAMEPAY: {
			gamePay(obj);
		}
			break;
		case HANDLER_LOGINOUT: {
			gameLoginOut(obj);
		}
			break;
		case HANDLER_LOCATION: {
			reqLocation();
		}
			break;
		case HANDLER_GAMEREG: {
			playerReg(obj);
		}
			break;
		case HANDLER_RECALL: {
			playerReCall(obj);
		}
			break;
		case HANDLER_PAY_INIT: {
			playStoreInit(obj);
		}
			break;
		case HANDLER_PAY_GET_SKUDETAILS: {
			playStoreGetSkuDetails(obj);
		}
			break;
		case HANDLER_PAY_GET_PURCHASE_DETAILS: {
			playStoreGetPurchaseDetails(obj);
		}
			break;
		case HANDLER_PAY_CONSUME: {
			playStoreConsume(obj);
		}
			break;
		case HANDLER_PAY_PURCHASE: {
			playStorePurchase(obj);
		}
			break;
		case HANDLER_PAY_RESTORE: {
			restore(obj);
		}
			break;
		}
	}

	/**
	 * ping web url
	 * 
	 * @param obj
	 */
	public void pingUrl(Object obj) {
		// Expects {"url": ...}; if parsing fails the url stays null and is still passed to ping.
		// The reply is {"result":1} when ping returns true and {"result":0} otherwise, sent as the
		// canPingDnsSuccess event.
		String pingUrl = null;
		JSONObject json = null;
		// Filled on the worker thread in onThreadRun and read later on the Lua thread, so it is
		// final and shared by both callbacks.
		final TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		try {
			json = new JSONObject((String) obj);
			pingUrl = json.getString("url");
		} catch (Exception e) {

		}
		final String url = pingUrl;
		ThreadTask.start(null, null, false, new OnThreadTask() {

			@Override
			public void onUIBackPressed() {
			}

			@Override
			public void onThreadRun() {
				HttpErrorHelper httpError = new HttpErrorHelper();
				boolean isPingSuccess = httpError.ping(url);
				if (isPingSuccess) {
					map.put("result", 1);
				} else {
					map.put("result", 0);
				}
			}

			@Override
			public void onAfterUIRun() {
				// The JSON is built inside the Lua-thread runnable, after onThreadRun has written
				// the result key.
				Game.mgame.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						String strCont = new JSONObject(map).toString();
						luaCallEvent(kPingSuccess, strCont);
					}
				});
			}
		});

	}

	/**
	 * get contacts
	 * 
	 * @param obj
	 */

	public void getContacts(Object obj) {
		// Lists every phone-number row of the device contacts sorted by display name and replies
		// as getContacts with {"contacts":[...], "success":1}. A contact with two numbers yields
		// two entries, each with a one-element phoneNums list.
		final List<Map<String, Object>> contactList = new LinkedList<Map<String, Object>>();

		// Unlike pingUrl, this task is started with the activity and a progress string resource.
		ThreadTask.start(Game.mgame, Game.mgame.getResources().getString(
				R.string.progress), false, new OnThreadTask() {
			@Override
			public void onUIBackPressed() {
			}

			@Override
			public void onThreadRun() {
				ContentResolver cr = Game.mgame.getContentResolver();
				Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				// With no cursor the list stays empty and the query loop is skipped.
				if (cursor == null) {
					return;
				}
				String name;
				String number;
				String contactId;
				String picFile;
				while (cursor.moveToNext()) {
					name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					number = cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					contactId = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

					// The contact id from the phone row is used to look up the photo of the owning
					// contact.
					Uri uri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
					InputStream input = ContactsContract.Contacts
							.openContactPhotoInputStream(cr, uri);
					Bitmap bitmapPhoto = BitmapFactory.decodeStream(input);
					picFile = null;
					// A photo is saved only when one decodes; its file name is the MD5 hash of
					// name_number_id, so the same contact row always maps to the same file and
					// reruns overwrite it.
					if (bitmapPhoto != null) {
						picFile = Md5.hash(name + '_' + number + '_'
								+ contactId);
						SDTools.saveBitmap(Game.mgame, AppActivity.mActivity
								.getImagePath(), picFile, bitmapPhoto);
					}
					Map<String, Object> contactInfoMap = new HashMap<String, Object>();
					List<String> phoneNums = new ArrayList<String>();
					phoneNums.add(number);
					contactInfoMap.put("name", name);
					contactInfoMap.put("phoneNums", phoneNums);
					contactInfoMap.put("id", contactId);
					// The picFile key is present only when a photo was saved, and the reported
					// name has ".png" appended to the hash.
					if (picFile != null && picFile.length() > 0) {
						contactInfoMap.put("picFile", picFile + ".png");
					}
					contactList.add(contactInfoMap);

				}
				// The cursor is closed only after the loop finishes.
				cursor.close();
			}

			@Override
			public void onAfterUIRun() {
				Game.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						TreeMap<String, Object> trmap = new TreeMap<String, Object>();
						trmap.put("contacts", contactList);
						trmap.put("success", 1);
						String strCont = new JSONObject(trmap).toString();
						luaCallEvent(kGetContacts, strCont);
					}
				});
			}
		});
	}

	/**
	 * send multiple sms
	 * 
	 * @param obj
	 */
	public void sendSMS(Object obj) {

		// Expects {"number": ..., "content": ...} where number holds recipients separated by ";";
		// for example "123;456" becomes {0:"123", 1:"456"} for SmsUtil.sendMultiSms.
		try {
			JSONObject jSms = new JSONObject((String) obj);
			String address = jSms.getString("number");
			String content = jSms.getString("content");
			String[] addressAry = new String[] {};
			// A number of length 0 or 1 is not split, leaving the array empty, so no recipients
			// are passed.
			if (address.length() > 1) {
				addressAry = address.split(";");
			}
			Map<Integer, String> toDest = new HashMap<Integer, String>();
			for (int i = 0; i < addressAry.length; ++i) {
				toDest.put(i, addressAry[i]);
			}
			SmsUtil.sendMultiSms(Game.mgame, toDest, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * to sms activity
	 * 
	 * @param obj
	 */

	public void toSms(Object obj) {

		// Hands number and content to SmsUtil.toSms; both keys are required or the JSONException
		// stops the call.
		try {
			JSONObject jSms = new JSONObject((String) obj);
			String address = jSms.getString("number");
			String content = jSms.getString("content");
			SmsUtil.toSms(Game.mgame, address, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * send bind sms in game
	 * 
	 * @param obj
	 */
	public void sendBindSms(Object obj) {
		// Sends a bind SMS and reports back to Lua through send_bind_sms_result with the request
		// id and the result code. The id defaults to 0 when the payload has none.
		try {
			JSONObject jSms = new JSONObject((String) obj);
			String address = jSms.getString("number");
			String content = jSms.getString("content");
			int id = 0;
			if (jSms.has("id")) {
				id = jSms.getInt("id");
			}
			SmsSendCallback smsResult = new SmsSendCallback() {
				@Override
				public void onResult(final int code) {
					// The callback may arrive off the Lua thread, so the result is written to the
					// dictionaries and Lua is called inside runOnLuaThread.
					AppActivity.mActivity.runOnLuaThread(new Runnable() {
						@Override
						public void run() {
							// The id is read back from the callback's m_ctx, set below before
							// sending, rather than captured from the enclosing scope.
							int id = (Integer) m_ctx;
							AppActivity.dict_set_int(kSendBindSMS, "id", id);
							AppActivity.dict_set_int(kSendBindSMS, "code", code);
							AppActivity.call_lua("send_bind_sms_result");
						}
					});
				}
			};
			// Must be set before sendBindSms, since the callback reads it as an Integer.
			smsResult.m_ctx = id;
			SmsUtil.sendBindSms(Game.mgame, address, content, smsResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * call phone
	 * 
	 * @param obj
	 */
	public void callTEL(Object obj) {
		// Expects {"tel": ...}; ACTION_DIAL opens the dialer with the number filled in and leaves
		// placing the call to the user.
		try {
			String phoneNum = new JSONObject((String) obj).getString("tel");
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phoneNum));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Game.mgame.startActivity(intent);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * send eamil
	 * 
	 * @param obj
	 */

	public void sendEmail(Object obj) {
		// Expects "title" and "content"; the message/rfc822 type limits the chooser to apps that
		// accept e-mail, and no recipient is set. Any exception, including a missing key, is
		// printed and dropped.
		try {
			JSONObject jEmail = new JSONObject((String) obj);
			String subject = jEmail.getString("title");
			String content = jEmail.getString("content");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			Game.mgame.startActivity(Intent.createChooser(intent,
					"Choose Email Client"));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parse failure returns at once; after that every key (url, type, savePath, flag) must be
	 * present, since getString throws on a missing key and the second catch drops the request
	 * silently.
	 */
	public void downloadFile(Object obj) {
		JSONObject jFile = null;
		try {
			jFile = new JSONObject((String) obj);
		} catch (Exception e) {
			return;
		}
		try {
			String url = jFile.getString("url");
			String fileSuffix = jFile.getString("type");
			String savePath = jFile.getString("savePath");
			String flag = jFile.getString("flag");
			HashMap<String, String> optionMap = new HashMap<String, String>();
			// An empty flag leaves the option map empty.
			if (null != flag && flag.length() > 0) {
				optionMap.put("flag", flag);
			}
			DownloadManager dlManager = null;

			// An empty savePath selects the constructor without a save path.
			if (null != savePath && savePath.length() >= 1) {
				dlManager = new DownloadManager(url, savePath, fileSuffix,
						optionMap);
			} else {
				dlManager = new DownloadManager(url, fileSuffix, optionMap);
			}
			dlManager.startDownload();
		} catch (Exception e) {
		}
	}

	/**
	 * Expects {"url": ...} and passes it to AchievementXmlUtil.medalXmlToJson; any failure is
	 * ignored.
	 */
	public void downloadAchievementXML(Object obj) {
		try {
			JSONObject jFile = new JSONObject((String) obj);
			String url = jFile.getString("url");
			AchievementXmlUtil.medalXmlToJson(url);
		} catch (Exception e) {

		}
	}

	public void preloadSound(Object obj) {

		// The raw payload string is passed to ThreadUtil unparsed.
		ThreadUtil threadUtil = new ThreadUtil();
		threadUtil.doPreloadSound((String) obj);

	}

	/**
	 * Reads the bgSound__sync value as a string and converts it to a float; on a missing key or a
	 * non-numeric value the volume stays at 0.5. The same volume is applied to both sound effects
	 * and game sound.
	 */
	public void setVolume(Object json) {
		float volume = 0.5f;
		try {
			String ms = new JSONObject((String) json).getString(kbgSound__sync);
			volume = Float.valueOf(ms);
		} catch (NumberFormatException e) {
			Log.d("", e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppActivity.setEffectsVolume(volume);
		Game.mgame.setSoundVolume(volume);
	}

	public void sysExit(Object json) {
		// Exit goes through KeyDispose like the hardware keys; the payload is ignored.
		KeyDispose keyDispose = new KeyDispose();
		keyDispose.exit(KExit, "");
	}

	public void sendFeedBack(Object obj) {
		// Builds a "#"-separated string of device model, OS release, SDK level, network name and
		// IMEI hash, in that order; for example MODEL#10#29#NET#HASH. The IMEI hash is also sent
		// on its own under imeiHash.
		String os = Build.MODEL + "#"
				+ Build.VERSION.RELEASE + "#" + Build.VERSION.SDK + "#"
				+ APNUtil.getNetWorkName(Game.mActivity) + "#"
				+ AuthHead.getInstance().imeiHash();

		String imeiHash = AuthHead.getInstance().imeiHash();
		TreeMap<String, Object> feedMap = new TreeMap<String, Object>();
		feedMap.put("os", os);
		feedMap.put("imeiHash", imeiHash);

		final String strfMap = new JsonUtil(feedMap).toString();
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				luaCallEvent(kFeedBack, strfMap);
			}
		});
	}

	/**
	 * Adjust 上传数据分析
	 * 
	 * @param obj
	 */
	public void sendARAdReport(Object obj) {
		// Returns without reading the payload while Adjust is disabled. The required token names
		// the Adjust event.
		try {
			if (!Adjust.isEnabled()) {
				return;
			} else {
				JSONObject headJson = new JSONObject((String) obj);
				String token = headJson.getString("token");
				AdjustEvent adjustEvent = new AdjustEvent(token);

				// Price takes precedence: when both price and uid are present only the revenue (in
				// USD) is set and uid is ignored.
				if (headJson.has("price")) {
					double revenue = headJson.getDouble("price");
					adjustEvent.setRevenue(revenue, "USD");
				} else if (headJson.has("uid")) {
					String uid = headJson.getString("uid");
					adjustEvent.addCallbackParameter("userid", uid);
				}
				Adjust.trackEvent(adjustEvent);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects "path" plus a boolean "create": true creates the directory tree if it is missing,
	 * false deletes the path recursively. A payload without path does nothing; with path but no
	 * create the JSONException aborts it.
	 */
	public void deleteFile(Object obj) {
		try {
			JSONObject headJson = new JSONObject((String) obj);
			if (!headJson.has("path")) {
				return;
			} else {
				String filepath = headJson.getString("path");
				Boolean create = headJson.getBoolean("create");
				File file = new File(filepath);
				if (create) { // 是否创建
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					delete(file);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory, so children go
	 * before their parent. A path that is neither a file nor a directory, for example one that
	 * does not exist, is left alone; a null listFiles result, as on a read error, is treated like
	 * an empty directory.
	 */
	public void delete(File file) {
		if (file.isFile()) {// 如果是文件就直接删除
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) { // 空 文件夹
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) { // 删除文件夹下的所有文件(包括子目录)
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Delegates straight to Game.getLocationData; handle calls it without a payload.
	 */
	public void reqLocation() {
		Game.mgame.getLocationData();
	}

	private void playerReg(Object object) {
		try {
			JSONObject headJson = new JSONObject((String) object);
			if (headJson.has("uid")) {
				String uid = headJson.getString("uid");
			}
			if (headJson.has("lan")) {
				String lan = headJson.getString("lan");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void playerLogin(Object object) {
		try {
			JSONObject headJson = new JSONObject((String) object);
			if (headJson.has("uid")) {
				String uid = headJson.getString("uid");
			}
			if (headJson.has("lan")) {
				String lan = headJson.getString("lan");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void playCard(Object object) {
		try {
			JSONObject headJson = new JSONObject((String) object);
			if (headJson.has("uid")) {
				String uid = headJson.getString("uid");
			}
			if (headJson.has("lan")) {
				String lan = headJson.getString("lan");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void gamePay(Object object) {
		try {
			JSONObject headJson = new JSONObject((String) object);
			if (headJson.has("uid")) {
				String uid = headJson.getString("uid");
			}
			if (headJson.has("currencyCode")) {
				String currencyCode = headJson.getString("currencyCode");
			}
			if (headJson.has("pay_money")) {
				String money = headJson.getString("pay_money");
			}
			if (headJson.has("lan")) {
				String lan = headJson.getString("lan");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void playerReCall(Object object) {
		try {
			JSONObject headJson = new JSONObject((String) object);
			if (headJson.has("uid")) {
				String uid = headJson.getString("uid");
			}
			if (headJson.has("recall_extra")) {
				String recall_extra = headJson.getString("recall_extra");
			}
			if (headJson.has("lan")) {
				String lan = headJson.getString("lan");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void gameLoginOut(Object object) {
		try {
			JSONObject headJson = new JSONObject((String) object);
			if (headJson.has("uid")) {
				String uid = headJson.getString("uid");
			}
			if (headJson.has("gameTime")) {
				String gameTime = headJson.getString("gameTime");
			}
			if (headJson.has("lan")) {
				String lan = headJson.getString("lan");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All five keys (api, key, mid, phonePsw, context) are required; any missing one stops the
	 * request with no reply. The header map from AuthHead is serialized and sent as the
	 * getAuthHead event on the Lua thread.
	 */
	public void getHttpHead(Object obj) {
		try {
			JSONObject headJson = new JSONObject((String) obj);
			int api = headJson.getInt("api");
			String key = headJson.getString("key");
			int mid = headJson.getInt("mid");
			String phonePsw = headJson.getString("phonePsw");
			int context = headJson.getInt("context");

			final TreeMap<String, Object> map = AuthHead.getInstance()
					.getHeader(api, key, mid, phonePsw, context);
			final String strHead = new JsonUtil(map).toString();
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					luaCallEvent(kGetHttpHead, strHead);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other workers, the payload here is a JSON array string, which is handed to
	 * LoopWebHost.loop.
	 */
	public void chooseBestUrl(Object obj) {

		try {
			JSONArray urlArray = new JSONArray((String) obj);
			LoopWebHost loopHost = new LoopWebHost();
			loopHost.loop(urlArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* rich text */
	public void showRichText(Object obj) {
		try {
			JSONObject showrichText = new JSONObject((String) obj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/* guest guid */
	public void saveGuid(Object obj) {
		// The guest id is read from the sitemid key and saved through LoginUtil.
		try {
			JSONObject jGuid = new JSONObject((String) obj);
			String guid = jGuid.getString("sitemid");
			LoginUtil.saveGUID(Game.mgame, guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* vibrate */
	public void setVibrator(Object obj) {
		// isVaditor true starts a 1000 vibration on Game.mVibrator and false cancels any running
		// vibration.
		try {
			JSONObject jVal = new JSONObject((String) obj);
			Boolean isVaditor = jVal.getBoolean("isVaditor");
			if (isVaditor) {
				Game.mVibrator.vibrate(1000);
			} else {
				Game.mVibrator.cancel();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getSystemXml(Object obj) {
		try {
			// Only the url key is read; SystemXmlUtil.systemXmlToJson does the rest.
			final String strUrl = new JSONObject((String) obj).getString("url");
			SystemXmlUtil.systemXmlToJson(strUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The image path is read before posting, and the file name stays null if parsing fails, yet
	 * the capture still runs. The result always reports success 1 with the file name, since
	 * nothing checks the save.
	 */
	public void screenShot(Object obj) {
		String name = null;
		final String path = AppActivity.mActivity.getImagePath();
		try {
			name = new JSONObject((String) obj).getString("fileName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String fileName = name;
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				// Pixels for the full Game.mWidth by Game.mHeight area are read and saved inside
				// the Lua-thread runnable that also sends the sys_screenshot event.
				Bitmap bmp = ScreenShotUtil.saveGLPixels(0, 0,
						Game.mgame.mWidth, Game.mgame.mHeight,
						Bitmap.Config.ARGB_8888);
				ScreenShotUtil.saveBitmap(bmp, path, fileName);
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("success", 1);
				map.put("fileName", fileName);
				String str = new JSONObject(map).toString();
				HandMachine.luaCallEvent(HandMachine.kScreenShot, str);
			}
		});
	}

	public void uploadCrashDump(Object obj) {
		// The payload string is passed unparsed to UploadDumpFile.execute.
		UploadDumpFile udf = new UploadDumpFile();
		udf.execute((String) obj);
	}

	public void vibrate(Object obj) {
		try {
			// The "time" value is passed directly to Game.mVibrator.vibrate.
			int time = new JSONObject((String) obj).getInt("time");
			Game.mVibrator.vibrate(time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void uploadFeedbackImage(Object obj) {
		String text;
		// The content text is URL-encoded in UTF-8 and appended as "&content=", so the url must
		// already carry a query string; for example url "x?a=1" with content "hi there" becomes
		// "x?a=1&content=hi+there".
		try {
			JSONObject jsonData = new JSONObject((String) obj);
			String url = jsonData.getString("url");
			String path = jsonData.getString("path");
			text = jsonData.getString("content");
			try {
				text = URLEncoder.encode(text, "UTF-8");
				url += "&content=" + text;
				UploadFeedbackImage feedbackUpload = new UploadFeedbackImage();
				feedbackUpload.upload(url, path);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fbLogin() {
		// The login counter is reset before each login request from Lua.
		FacebookUtil.getInstance().resetLoginCount();
		FacebookUtil.getInstance().login();
	}

	public void fbLogout() {
		FacebookUtil.getInstance().logout();
	}

	public void afterLuaLoad() {
		// Deletes the entries directly inside /mnt/sdcard/.<package>/tmp, then notifies the
		// activity; File.delete fails on non-empty subdirectories, so those remain. A missing
		// directory gives a null list and the loop is skipped.
		String sPkgName = AppActivity.mActivity.getApplicationContext()
				.getPackageName();
		File uiPath = new File("/mnt/sdcard/." + sPkgName + "/tmp");
		String[] uiFiles = uiPath.list();
		if (uiFiles != null) {
			for (String name : uiFiles) {
				File file = new File(uiPath, name);
				file.delete();
			}
		}
		AppActivity.mActivity.OnAfterLuaLoad();
	}

	public static void fbShare(Object obj) {
		// title, message, picture and link are all required; the share dialog is shown only when
		// FacebookUtil has an instance.
		try {
			JSONObject jsonData = new JSONObject((String) obj);
			String title = jsonData.getString("title");
			String message = jsonData.getString("message");
			String picture = jsonData.getString("picture");
			String link = jsonData.getString("link");
			if (FacebookUtil.getInstance() != null) {
				FacebookUtil.getInstance().showShareDialog(title, message,
						picture, link);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void fbGameRequest(Object obj) {
		try {
			// exclude_ids is read with getString and parsed again, so it may be a nested array or
			// an array encoded as a string; its entries are passed as the suggestions argument of
			// the game request dialog.
			JSONObject jsonData = new JSONObject((String) obj);
			String message = jsonData.getString("message");
			JSONArray exclude_ids = new JSONArray(jsonData
					.getString("exclude_ids"));
			ArrayList<String> suggestions = new ArrayList<String>(
					exclude_ids.length());
			for (int i = 0; i < exclude_ids.length(); ++i) {
				suggestions.add(exclude_ids.getString(i));
			}
			if (FacebookUtil.getInstance() != null) {
				FacebookUtil.getInstance().showGameRequestDialog(message,
						suggestions);
			}
		} catch (Exception e) {
			// Any failure is logged, shown to the user in a long toast and printed.
			Log.e("FacebookUtil", e.getMessage());
			Toast.makeText(AppActivity.mActivity,
					"fbGameRequest " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	public static void playStoreInit(Object obj) {
		try {
			// The key field carries the base64 public key passed to Billing.init together with the
			// activity.
			String base64EncodedPublicKey = new JSONObject((String) obj)
					.getString("key");
			Billing playStore = Billing.getInstance();
			playStore.init(AppActivity.mActivity, base64EncodedPublicKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void restore(Object obj) {
		// Collects the "pids" array into a list of product ids and calls Billing.restore with null
		// as the second argument. A non-string entry fails the cast and the whole request is
		// dropped by the catch.
		try {
			JSONArray pids = new JSONObject((String) obj).getJSONArray("pids");
			List<String> items = new ArrayList<String>();
			if (pids != null) {
				for (int i = 0; i < pids.length(); i++) {
					items.add((String) pids.get(i));
				}
			}
			Billing playStore = Billing.getInstance();
			playStore.restore(items, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playStoreGetSkuDetails(Object obj) {
		try {
			// Replies on kPlayStoreGetSkuDetails only when Billing knows the product; an unknown
			// pid yields no reply at all, not a failure.
			String sku = new JSONObject((String) obj).getString("pid");
			SkuDetails skuDetails = Billing.getInstance().getSKuDetails(sku);
			if (skuDetails != null) {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("_sku", skuDetails.getSku());
				map.put("_type", skuDetails.getType());
				map.put("_price", skuDetails.getPrice());
				map.put("_title", skuDetails.getTitle());
				map.put("_descr", skuDetails.getDescription());
				CallLuaUtil.call(kPlayStoreGetSkuDetails,
						kCallSuccess, map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void playStoreGetPurchaseDetails(Object obj) {
		try {
			// As with SKU details, a reply is sent only when a purchase exists for the pid,
			// carrying its order, token, raw JSON and signature.
			String sku = new JSONObject((String) obj).getString("pid");
			Purchase purchase = Billing.getInstance().getPurchaseDetails(sku);
			if (purchase != null) {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("_type", purchase.getItemType());
				map.put("_orderId", purchase.getOrderId());
				map.put("_packageName", purchase.getPackageName());
				map.put("_sku", purchase.getSku());
				map.put("_time", purchase.getPurchaseTime());
				map.put("_purchaseState", purchase.getPurchaseState());
				map.put("_payload", purchase.getDeveloperPayload());
				map.put("_token", purchase.getToken());
				map.put("_json", purchase.getOriginalJson());
				map.put("_signature", purchase.getSignature());
				CallLuaUtil.call(kPlayStoreGetPurchaseDetails,
						kCallSuccess, map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void playStoreConsume(Object obj) {
		try {
			// Passes the pid to Billing.consume; any exception, including a missing key, is
			// printed and dropped.
			String sku = new JSONObject((String) obj).getString("pid");
			Billing playStore = Billing.getInstance();
			playStore.consume(sku);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playStorePurchase(Object obj) {
		try {
			// pid, _type and payLoad are all required by getString; an empty pid or type is
			// reported to Lua as kCallFailed with a flag message.
			JSONObject jsonData = new JSONObject((String) obj);
			String sku = jsonData.getString("pid");
			String type = jsonData.getString("_type");
			String payload = jsonData.getString("payLoad");
			Log.d("HandMachine.java", "playStorePurchase:" + payload + "sku:"
					+ sku + "type:" + type);
			if (sku == null || sku.length() == 0) {
				CallLuaUtil.call(kPlayStorePurchase, kCallFailed,
						new String[] { "flag" },
						new Object[] { "Invalid product id." });
			} else if (type == null || type.length() == 0) {
				CallLuaUtil.call(kPlayStorePurchase, kCallFailed,
						new String[] { "flag" },
						new Object[] { "Invalid product type." });
			} else {
				// The purchase is scheduled on the Billing instance before BillingActivity is
				// started.
				Billing playStore = Billing.getInstance();
				playStore.schedulePurchase(sku, type,
						payload == null ? null : payload);
				Intent intent = new Intent(AppActivity.mActivity,
						BillingActivity.class);
				AppActivity.mActivity.startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null result string is reported as a failure and any other value as success; for example
	 * luaCallEvent("getAuthHead", null) stores kCallFailed under getAuthHead_error.
	 */
	public static void luaCallEvent(String eventName, String resultJsonStr) {
		luaCallEvent(eventName,
				resultJsonStr != null ? kCallSuccess
						: kCallFailed, resultJsonStr);
	}

	/**
	 * Writes the event name into LuaEventCall, the result code into the event's CallResult, and
	 * the JSON under eventName plus "_result" or "_error", then calls "event_call" and returns its
	 * value. All three writes must happen before call_lua so the Lua handler can read them.
	 */
	public static int luaCallEvent(String eventName, int callResult,
			String resultJsonStr) {
		AppActivity.dict_set_string(kcallEvent, kcallEvent, eventName);
		AppActivity.dict_set_int(eventName, kCallResult, callResult);
		String postfix = callResult == kCallSuccess ? kResultPostfix
				: kErrorPostfix;
		String result = eventName + postfix;
		AppActivity.dict_set_string(eventName, result, resultJsonStr);
		return AppActivity.call_lua(kLuacallEvent);
	}

	/**
	 * Like luaCallEvent with kCallFailed, but it logs the failure and stores no result string
	 * under the event.
	 */
	public void luaCallEventFail(String eventName, String resultJsonStr) {
		Log.d(eventName, "获取数据失败： " + eventName + ":" + resultJsonStr);
		AppActivity.dict_set_string(kcallEvent, kcallEvent, eventName);
		AppActivity.dict_set_int(eventName, kCallResult,
				kCallFailed);
		AppActivity.call_lua(kLuacallEvent);
	}

	/**
	 * Reads the input string Lua left for an event; for example getParm("fbShare") reads key
	 * "fbShare_parm" of the fbShare table.
	 */
	public String getParm(final String eventName) {
		return AppActivity.dict_get_string(eventName, eventName
				+ kparmPostfix);
	}

	/**
	 * Reads each listed key from the event's table as a string and returns them together as one
	 * JSON object keyed by those names.
	 */
	public String getParam(String eventName, String[] keys) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], AppActivity.dict_get_string(eventName, keys[i]));
		}
		return new JsonUtil(map).toString();
	}
}
