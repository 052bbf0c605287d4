/*
 * Hosts the game's Lua engine on Android and bridges device events, platform services and Lua in
 * both directions. Lifecycle callbacks feed analytics, Facebook, battery, location and phone-state
 * helpers, and notify Lua of foreground and background changes; values Lua needs at startup are
 * pushed into Lua dictionaries before the Lua code loads. Requests from Lua arrive as handler
 * messages whose payload sits in the "data" bundle entry, and onHandleMessage dispatches them to
 * toasts, rich text, web views, image picking and similar. Results go back by posting runnables to
 * the Lua thread with runOnLuaThread, so Lua is only called from that thread. The static timeout
 * map, guarded by mSyncMsgIds, lets Lua set delayed callbacks that come back through the same
 * message path.
 */
package com.lanveria.application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.lanveria.Gps.GpsInfo;
import com.lanveria.app.EmbedWebView;
import com.lanveria.entity.common.APNUtil;
import com.lanveria.entity.common.LanveriaPhoneStateHelper;
import com.lanveria.entity.common.ChannelUtil;
import com.lanveria.entity.common.ICallBackListener;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.utils.GameSetting;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.common.utils.LogUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.entity.counter.Counter;
import com.lanveria.entity.images.SaveImage;
import com.lanveria.entity.login.FacebookUtil;
import com.lanveria.entity.login.PhoneHelper;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.entity.sysInfo.LocationUtil;
import com.lanveria.entity.sysInfo.SystemInfo;
import com.lanveria.entity.umeng.Umeng;
import com.lanveria.gcm.MyGcmClient;
import com.lanveria.made.AppActivity;
import com.ixretor.itexaspro.tr.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game extends AppActivity {
	public final static String TAG = "application.Game";

	/** ****START 推送消息相关的*********** */
	/** 启动二维码Activity 进行识别 **/
	public static final int QR_CODE_DATA = 1010;
	// 分享二维码生成前数据
	/** 分配给平台的二维码角标（平台标识） */
	public static final String QRCODE_PREFIX = "WHITE_";

	/** ****END 推送消息相关的********* */

	private SaveImage mSaveImage = null;
	/**
	 * Created in init from onCreate, so getGameHandler returns null before the activity is
	 * created.
	 */
	private static Handler gameHandler;
	/** App启动App的版本号 **/
	public static int versionCode = 0;
	/** App启动App的版本号名称 **/
	public static String versionName = "";
	private LanveriaPhoneStateHelper<Game> bpsh;
	public static Vibrator mVibrator;
	public static Game mgame;
	BatteryReceiver mBatteryRecvr = new BatteryReceiver();
	/**
	 * Holds the ids of pending Lua timeouts, keyed and valued by the same id; an id present here
	 * marks its delayed message as a timeout rather than a command.
	 */
	public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<Integer, Integer>();
	/**
	 * Lock shared by SetTimeout, ClearTimeout and onHandleMessage so adding, cancelling and firing
	 * a timeout do not interleave.
	 */
	public static Object mSyncMsgIds = new Object();

	/**
	 * Timeout ids must satisfy TIMEOUT_MSG_ID_BEGIN <= id < TIMEOUT_MSG_ID_END, so 1000 is
	 * accepted and 2000 is not.
	 */
	public static final int TIMEOUT_MSG_ID_BEGIN = 1000;
	public static final int TIMEOUT_MSG_ID_END = 2000;
	/**
	 * Static gate for foreground and background notices to Lua: cleared when one notice is sent
	 * and set again by callLuaTask three seconds later, so changes inside that window send
	 * nothing.
	 */
	public static boolean isCallLua = true;
	public Timer cLuaTimer;
	public LocationUtil locationUtil;
	public GpsInfo gpsInfo;

	public String code_old = null;

    private boolean isDebug = false;

    private AudioManager maudioManager;

	private boolean isArLang = false;

	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs the base app setup before the volume stream, storage check and init, which rely on
		// the activity being set up.
		super.CreateApp(savedInstanceState);
		// 先初始化lua线程之前要初始化的内容
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Checks storage before init, so the dialog request is posted only if the base handler
		// already exists.
		onBeforeInitGL(savedInstanceState);
		init();
		FacebookUtil.getInstance().onCreate(savedInstanceState, this);
		// Loads each named class by name; any failure, such as the class being absent, is printed
		// and ignored.
		String[] test = new String[] { "android.app.ANRManagerProxy" };
		for (String classPath : test) {
				try {
					Class.forName(classPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		String packageName = getPackageName();
		String arl = "ar";
		// True only when the first occurrence of "ar" is the last two characters: "x.y.ar" gives
		// index 4 = 6 - 2, while "x.ar.y" gives 2, not 4.
		if (packageName.indexOf(arl) == packageName.length() - arl.length()) {
			isArLang = true;
		}
		gpsInfo = new GpsInfo(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls, such as the push ruleId lookup, see
		// the newest launch.
		setIntent(intent);
	}

	public void getLocationData() {
		if (gpsInfo == null) {
			gpsInfo = new GpsInfo(this);
		}

		// TreeMap keeps the keys sorted, so the JSON keys come out in alphabetical order.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("latitude", gpsInfo.latitude);
		map.put("longitude", gpsInfo.longitude);
		map.put("latLongString", gpsInfo.latLongString);
		jsonData = new JsonUtil(map).toString();
		// The GpsInfo is shut down after one reading but kept in the field, so the next call
		// reuses it rather than building a new one.
		gpsInfo.onDestroy();
		// The runnable reads the jsonData field when it runs, not when posted, so it sends
		// whatever the most recent call stored.
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandMachine.luaCallEvent("sendLocation", 0, jsonData);
			}
		});
	}

	private String jsonData;

	/**
	 * Polls DidBecomeActive every 100 ms, starting at once, until the Lua side returns 0. Each
	 * tick only posts to the Lua thread, so more ticks can be queued before the cancel takes
	 * effect. A poll still running is cancelled first.
	 */
	protected void becomeActivityTask() {
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					public void run() {
						if(HandMachine.luaCallEvent("DidBecomeActive", 0, "")==0){
							timer.cancel();
						}
					}
				});
			}
			
		}, 0, 100);
		

	}

	@Override
	protected void onResume() {
		super.onResume();
		Umeng.onResume(this);
		if (isArLang && Adjust.isEnabled()) {
			Adjust.onResume();
		}
		// Registered here and unregistered in onPause, so battery updates reach Lua only while the
		// activity is in the foreground.
		this.registerReceiver(mBatteryRecvr, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		locationUtil.getLocation();
		bpsh.onResume();
		FacebookUtil.getInstance().onResume();
		// If DidBecomeActive returns nonzero, becomeActivityTask keeps polling until Lua accepts
		// it.
		if (isCallLua) {
			isCallLua = false;
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					if(HandMachine.luaCallEvent("DidBecomeActive", 0, "")!=0){
						becomeActivityTask();
					}
				}
			});
			// Re-arms the isCallLua gate three seconds from now.
			callLuaTask();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Umeng.onPause(this);
		if (isArLang && Adjust.isEnabled()) {
			Adjust.onPause();
		}
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is logged and ignored.
		try {
			if (mBatteryRecvr != null)
				unregisterReceiver(mBatteryRecvr);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, " Broadcast Receiver error! ");
		}
		locationUtil.destroy();
		bpsh.onPause();
		FacebookUtil.getInstance().onPause();
		// Example: a pause at 0 s sends WillResignActive; a resume at 1 s sends nothing because
		// the gate is still closed; it reopens at 3 s.
		if (isCallLua) {
			isCallLua = false;
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandMachine.luaCallEvent("WillResignActive", 0, "");
				}
			});
			callLuaTask();
		}
	}

	private void callLuaTask() {
		// Each call replaces cLuaTimer; the task cancels its own timer on its first run, so the
		// 500 ms period never repeats.
		cLuaTimer = new Timer();
		cLuaTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				isCallLua = true;
				cLuaTimer.cancel();
			}
		}, 3000, 500);// 3000毫秒后重新允许通知lua
	}

	private void init() {
		// The static mgame points at the newest instance and is used right away for the vibrator
		// service.
		mgame = this;
		gameHandler = new GameHandler();
		maudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		Umeng.init(this);
		bpsh = new LanveriaPhoneStateHelper<Game>(this);
		locationUtil = new LocationUtil(this);
		mVibrator = (Vibrator) mgame.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** @function SetTimeout 设置计时器 */
	/*
	 * msg_id 计时器事件的编号，应该在TIMEOUT_MSG_ID_BEGIN -
	 * TIMEOUT_MSG_ID_END之间，不在范围内不处理
	 */
	public static void SetTimeout(int msg_id, long delayMillis) {
		// Ids outside the range are silently dropped: nothing is recorded or scheduled.
		if (msg_id >= TIMEOUT_MSG_ID_BEGIN && msg_id < TIMEOUT_MSG_ID_END) {
			synchronized (mSyncMsgIds) {
				// Recorded before the message is posted so the id is already in the map when
				// onHandleMessage receives it.
				mTimeoutMsgIds.put(msg_id, msg_id);
			}

			// Setting the same id twice posts two messages; the first to arrive removes the entry,
			// so the second is not treated as a timeout.
			AppActivity.getHandler().sendEmptyMessageDelayed(msg_id,
					delayMillis);
		}
	}

	/** @function ClearTimeout 取消计时器 */
	/*
	 * msg_id 计时器事件的编号，应该在TIMEOUT_MSG_ID_BEGIN - TIMEOUT_MSG_ID_END之间
	 */
	public static void ClearTimeout(int msg_id) {
		synchronized (mSyncMsgIds) {
			// Only an id still pending is cancelled; an id that already fired or was never set is
			// ignored.
			if (mTimeoutMsgIds.containsKey(msg_id)) {
				mTimeoutMsgIds.remove(msg_id);
				AppActivity.getHandler().removeMessages(msg_id);
			}
		}
	}

	@Override
	protected void showDialog(String title, String message) {
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Pressing Ok ends the whole process, so this dialog is used for errors
						// the game cannot continue from.
						terminateProcess();
					}
				}).create();
		alertDialog.show();

		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(), 0);
		NotificationManager notifyManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notifyData = new Notification(
				android.R.drawable.stat_notify_chat, message,
				System.currentTimeMillis());
		notifyData.flags |= Notification.FLAG_AUTO_CANCEL;
		notifyData.setLatestEventInfo(this, title, message, contentIntent);
		// Uses notification id 0, cancelling first so each new message replaces the previous one.
		notifyManager.cancel(0);
		notifyManager.notify(0, notifyData); 
	}

	@Override
	protected void OnBeforeLuaLoad() {
		// These values are written into Lua dictionaries before super.OnBeforeLuaLoad loads the
		// Lua code, so they are available when it starts.
		initVersion();
		initNetType();
		initSysImei();
		initChannel();
		initLocation();
		/** 检查SD卡是否可用 */
		if (!SDTools.isExternalStorageWriteable()) {
			// The same storage check also runs from onCreate, so the dialog request can be posted
			// twice.
			showdialog();
		}
		// 加载系统图标到SD卡
		SDTools.batchSaveBmp(this, getImagePath());
		super.OnBeforeLuaLoad();
	}

	@Override
	public void OnAfterLuaLoad() {
		super.OnAfterLuaLoad();
		// Runs after super so the Lua state exists before push registration and the ruleId write.
		MyGcmClient.startRegisterService();
		saveRuleIdToLua(); // 推送消息点击进入游戏传递ruleID
	}

	/**
	 * @Description: 推送消息点击进入游戏传递ruleID
	 */
	private void saveRuleIdToLua() {
		// 消息点击事件进来获取整个消息的信息
		Intent pushIntent = getIntent();
		if (pushIntent != null && pushIntent.getExtras() != null) {
			// Defaults to -1 when the intent has extras but no ruleId, so Lua always receives some
			// value.
			final int ruleId = pushIntent.getIntExtra("ruleId", -1);
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					int result = AppActivity.dict_set_int("gcm_info", "ruleId",
							ruleId);
					Log.d(TAG, "Game save ruleId result: " + result);
				}
			});
		}
	}

	/**
	 * @Description: 初始化位置信息
	 */
	public void initLocation() {
		String lon = GameSetting.getString(GameSetting.LONGITUDE, "");
		String lat = GameSetting.getString(GameSetting.LATITUDE, "");
		Log.d("info", "log = " + lon + ", lat = " + lat);

		/** 提交到lua使用 */
		if (!"".equals(lon)) {
			AppActivity.dict_set_string("system_info", "longitude",
					lon);
		}
		if (!"".equals(lat)) {
			AppActivity.dict_set_string("system_info", "latitude", lat);
		}
	}

	@Override
	protected void onBeforeKillProcess() {
		// Delayed analytics tasks run before the kill notice and before super ends the process.
		Umeng.runDelayTasks();
		Umeng.onKillProcess(this);
		super.onBeforeKillProcess();
	}

	/*
	 * 当无法访问外存存储时，返回提示
	 */
	protected void showdialog() {
		// Posts a HANDLER_SHOW_DIALOG message with a DialogMessage payload; if the base handler is
		// null, no dialog is requested.
		if (AppActivity.getHandler() != null) {
			Message msg = new Message();
			msg.what = HANDLER_SHOW_DIALOG;
			String title = getResources().getString(R.string.app_name);
			String information = getResources().getString(R.string.no_sd_card);
			DialogMessage data = new DialogMessage(title, information);
			msg.obj = data;
			AppActivity.getHandler().sendMessage(msg);
		}
	}

	public void sendCount() {
		Counter counter = new Counter(this);
		counter.countInstallInfo();
	}
	
	public void setIsDebug(boolean boo) {
		isDebug = boo;
	}
	
	public boolean isDebug(){
		return isDebug;
	}
	
	public void showToast(String msg){
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}

	private final String systemVolume = "SystemVolume";
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends the predicted volume, current value plus or minus one, before the system applies
		// the key; it is not clamped, so a down press at 0 sends -1.
		int mvolume = maudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mvolume--;
			sendVolumeToLua(mvolume);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mvolume++;
			sendVolumeToLua(mvolume);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void sendVolumeToLua(int mvolume) {
		TreeMap<String,Integer> voMap;
		String strVo;
		voMap = new TreeMap<String, Integer>();
		voMap.put("volume", mvolume);
		strVo = new JsonUtil(voMap).toString();
		// strVo is captured by the runnable, so it is effectively final and holds this call's
		// JSON.
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandMachine.getHandMachine().luaCallEvent(systemVolume, strVo);
			}
		});
	}

	public void setSoundVolume(float volume) {
		// Scales a 0 to 1 fraction onto 15 steps with truncation: 0.5 gives 7 and 1.0 gives 15.
		int sv = (int) (15 * volume);
		maudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sv, 0);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		// Timeout messages are checked under the lock first; a fired id is removed and Lua's
		// OSTimeoutCallback is called with it via the OSTimeout dictionary.
		synchronized (mSyncMsgIds) {// 设置计时器的结果通知
			if (mTimeoutMsgIds.containsKey(msg.what)) {
				final int id = msg.what;
				mTimeoutMsgIds.remove(id);
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					public void run() {
						AppActivity.dict_set_int("OSTimeout", "id", id);
						AppActivity.call_lua("OSTimeoutCallback");
					}
				});
			}
		}
		Log.d("Game", "onHandlerMessage, msg.what" + msg.what);
		// Timeout ids still go through this switch, reaching the default branch unless one of the
		// case constants equals them.
		switch (msg.what) {
		case HandMachine.HANDLER_UMENG_EVENT: {// click event to umeng
			Bundle bd = msg.getData();
			String eventId = "";
			try {
				JSONObject json = new JSONObject(bd.getString("data"));
				eventId = json.getString("id");
				// The "msg" field is only read, not used, and a missing one throws after eventId
				// is already set, so the event is still reported.
				json.getString("msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Umeng.eventId(this, eventId);
		}
			break;
		case HandMachine.HANDLER_REPORT_ERROR: {// error report to umeng
			Bundle bundle = msg.getData();
			String error = null;
			String key = null;
			try {
				JSONObject json = new JSONObject(bundle.getString("data"));
				error = json.getString("error");
				key = json.getString("key");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the payload has no "key" or a blank one, the one-argument report is used; a parse
			// failure reports a null error.
			if (key == null || "".equals(key.trim())) {
				Umeng.error(this, error);
			} else {
				Umeng.error(this, error, key);
			}
		}
			break;
		case HandMachine.HANDLER_UPDATE_APK: {
			Bundle bundle = msg.getData();
			String url = "";
			try {
				JSONObject json = new JSONObject(bundle.getString("data"));
				url = json.getString("url");
				// Opens the update URL with whatever app handles ACTION_VIEW for it, usually a
				// browser.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
		case HandMachine.HANDLER_OPEN_WEBVIEW:// embed web view
			try {
				Bundle bundle = msg.getData();
				String param = bundle.getString("data");
				Log.d("Game, param", param);
				EmbedWebView.instance.newWebView(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case HandMachine.HANDLER_HIDE_WEBVIEW:// remove web view
			EmbedWebView.instance.delView(null);
			break;
		case HandMachine.HANDLER_WEBVIEW_CALL_JS:// web view call js
			Bundle bundle = msg.getData();
			String param = bundle.getString("data");
			EmbedWebView.instance.setCallJS(param);
			// Passes the JavaScript to the web view with a fixed argument of 1000.
			EmbedWebView.instance.onJsCall(1000);
			break;
		case HandMachine.HANDLER_SAVE_IMAGE: // 从相册选取图像
			// A new SaveImage replaces any earlier one, so onActivityResult crop steps act on the
			// most recent pick.
			mSaveImage = new SaveImage(this, "uploadImage");
			Bundle bundle2 = msg.getData();
			mSaveImage.doPickPhotoFromGallery((String) bundle2.get("data"));
			break;
		case HandMachine.HANDLER_SHOW_RICHTEXT: // show rich notice text
			Bundle richData = msg.getData();
			String richMsg = richData.getString("data");
			showRichText(richMsg);
			break;
		case HandMachine.HANDLER_HIDE_RICHTEXT: // hide rich notice text
			hideRichText();
			break;
		case HandMachine.HANDLER_SHOW_SYS_MSG: { // show rich notice texts by serveral pieces
			Bundle msgData = msg.getData();
			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append("<div>");
			try {
				JSONArray msgDataJson = new JSONArray(msgData.getString("data"));
				for (int i = 0; i < msgDataJson.length(); i++) {
					JSONObject itemData = new JSONObject(
							msgDataJson.getString(i));
					String content = itemData.getString("content");
					String time = itemData.getString("time");
					int type = itemData.getInt("mtype");

					int icon;
					if (type == 1) {
						// Type 1 items get the info icon and light-coloured content; every other
						// type uses the message icon and default colour.
						icon = R.drawable.info_icon;
					} else {
						icon = R.drawable.msg_icon;
					}
					msgBuffer.append("<img src=\"");
					// The image src is the numeric resource id, which showRichText's ImageGetter
					// parses back into a drawable.
					msgBuffer.append(icon);
					msgBuffer.append("\" />  <font color=\"#662121\">");
					msgBuffer.append(time);
					msgBuffer.append("</font><br />");

					if (type == 1) {
						msgBuffer.append("<font color=\"#fffcd9\">");
						msgBuffer.append(content);
						msgBuffer.append("</font><br /><br />");
					} else {
						msgBuffer.append(content);
						msgBuffer.append("<br /><br />");
					}
				}
				msgBuffer.append("</div>");
				showRichText(msgBuffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case HandMachine.HANDLER_CLOSE_KEYBOARD:// hide virtual keyborad
			closeKeyBoard();
			break;
		case HandMachine.HANDLER_SHOW_TOAST:// show system message
			Bundle bundleToast = msg.getData();
			String message = "";
			try {
				JSONObject msgJson = new JSONObject(
						(String) bundleToast.get("data"));
				try {
					message = msgJson.getString("message");
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			// The toast is shown even when parsing fails, with an empty message.
			showToast(message);
			break;
		default:
			Bundle data = msg.getData();
			// Other ids go to HandMachine with the raw "data" value, which is null for messages
			// sent without data.
			HandMachine.getHandMachine().handle(msg.what, data.get("data"));
			break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) { // 当返回值正确
			switch (requestCode) {
			// The gallery result gives a content URI that goes to the crop step; its result comes
			// back as 1003.
			case 1001:// 从相册中挑选图像
				if (mSaveImage != null)
					mSaveImage.cropPhoto(data.getData()); // 剪切图像
				break;
			case 1002:// 调用照像机
				// The camera result is cropped from the path SaveImage already holds, after a 500
				// ms delay on the game handler.
				getGameHandler().postDelayed(new Runnable() {
					public void run() {
						if (mSaveImage != null)
							mSaveImage.cropPhoto(null); // 剪切图像
					}
				}, 500);
				break;
			case 1003:// 调用系统图像剪切(照相之后)
				if (mSaveImage != null)
					mSaveImage.onCropped(data);
				break;
			case 2060: { // 调用系统照片
				Uri selectImage = data.getData();
				String picturePath = getPath(selectImage);
				// 读取原图,先获取图像的宽和高
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;// 只获取宽和高,不将图像读取到内存
				BitmapFactory.decodeFile(picturePath, opts);
				// 按图像反应到手机上的大小设置缩放比例
				opts.inSampleSize = 2;
				opts.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(picturePath, opts);
				if (bmp != null) {
					// The timestamp name keeps each save distinct; Lua is told the name with
					// ".png" added.
					String imageName = String.valueOf(System
							.currentTimeMillis());
					// 保存图像
					boolean saveSuccess = SDTools.saveBitmap(this,
							AppActivity.mActivity.getImagePath(), imageName, bmp);
					bmp.recycle();
					if (saveSuccess) {
						Map<String, Object> map = new TreeMap<String, Object>();
						map.put("name", imageName + ".png");
						final String strfMap = new JsonUtil(map).toString();
						AppActivity.mActivity.runOnLuaThread(new Runnable() {
							public void run() {
								HandMachine.luaCallEvent("openGallery", strfMap);
							}
						});
					} else {
						// On a failed save Lua still gets an openGallery event, with a null
						// payload; a bitmap that cannot be decoded sends nothing.
						AppActivity.mActivity.runOnLuaThread(new Runnable() {
							public void run() {
								HandMachine.luaCallEvent("openGallery", null);
							}
						});
					}
				}
			}
				break;
			default:
				break;
			}
		}
		// Facebook and the base class see every result that carries data, including results that
		// were not RESULT_OK.
		if (data != null) {
			FacebookUtil.getInstance().onActivityResult(requestCode,
					resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean onHandleKeyDown(final int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// Maps the back and menu keys onto HandMachine message ids so Lua handles them like
			// other commands.
			final int kc = keyCode == KeyEvent.KEYCODE_BACK ? HandMachine.HANDLER_KEY_BACK : HandMachine.HANDLER_KEY_MENU;
			// 调用lua函数
			runOnLuaThread(new Runnable() {
				public void run() {
					// The key's HandMachine message id: HANDLER_KEY_BACK or HANDLER_KEY_MENU.
					HandMachine.getHandMachine().handle(kc, "");
				}
			});
		}
		// Always false, whatever the key.
		return false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The debug menu appears only when setIsDebug(true) has been called before the menu is
		// created.
		if (isDebug) {
			menu.add(Menu.NONE, 1, 1, "146");
			menu.add(Menu.NONE, 2, 2, "NO.3");
			menu.add(Menu.NONE, 3, 3, "正式服务器");
			menu.add(Menu.NONE, 4, 4, "版本切换");
			menu.add(Menu.NONE, 5, 5, "开启随机游客");
			menu.add(Menu.NONE, 6, 6, "关闭随机游客");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (isDebug) {
			switch (item.getItemId()) {
			case 1:
				changeUrl(1);
				break;
			case 2:
				changeUrl(2);
				break;
			case 3:
				changeUrl(3);
				break;
			case 4:
				break;
			case 5:
				randomGuest();
				// Stores the random-guest flag, then restarts, so the flag is read by the new
				// process.
				restartLauncherActivity(this);
				break;
			case 6:
				GameSetting.putBoolean(GameSetting.RANDOMGUESTIDFLAG, false);
				restartLauncherActivity(this);
				break;
			}
		}
		// Returns true whatever the item and whether debug is on.
		return true;
	}

	private void changeUrl(int type) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		// Lua receives the menu item number, 1 to 3, as urlType.
		map.put("urlType", type);
		final String jsonData = new JsonUtil(map).toString();
		runOnLuaThread(new Runnable() {
			public void run() {
				HandMachine.getHandMachine().luaCallEvent("urlChanged", jsonData);
			}
		});
	}

	private void randomGuest() {
		GameSetting.putBoolean(GameSetting.RANDOMGUESTIDFLAG, true);
	}

	public void restartLauncherActivity(Context context) {
		LogUtil.saveLog("restartLauncherActivity, SIG: 9就是从这里发出来的...");
		Intent i = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// The launcher activity is started before this process is killed, so the app comes back as
		// a fresh process.
		context.startActivity(i);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** 显示富文本 */
	public void showRichText(String data) {
		if (data != null) {
			Spanned richText = Html.fromHtml(data, new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					Drawable drawable = null;
					if (source != null) {
						// The src must be a decimal resource id, as the system message list
						// writes; parseInt throws for anything else.
						int rId = Integer.parseInt(source);
						drawable = getResources().getDrawable(rId);
						// Bounds are set to the intrinsic size, since Html draws an image only
						// when its drawable has bounds.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight()); // 设置边界块
					}
					return drawable;
				}
			}, null);
			mRichText.setText(richText);
			mRichText.setVisibility(View.VISIBLE);
		}
	}

	/** 隐藏富文本 */
	public void hideRichText() {
		mRichText.setVisibility(View.GONE);
	}

	/** 软键盘不自动弹出 */
	public void closeKeyBoard() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Umeng.onWindowFocusChanged(hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bpsh != null) {
			bpsh.onDestroy();
		}
		FacebookUtil.getInstance().onDestroy();
	}

	class BatteryReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which fails the check below, so no update is sent.
			final int c_battery = intent.getIntExtra("level", -1);
			int c_scale = intent.getIntExtra("scale", -1);
			float rate = c_battery * 1.0f / c_scale;
			int waterRate = 2;
			if (c_battery >= 0 && c_scale > 0) {
				// Maps the charge fraction to a level from 1 to 5: level 45 of scale 100 gives
				// 0.45, so level 3; 0.95 gives 5.
				if (rate < 0.1f) {
					waterRate = 1;
					callRateToLua(waterRate);
				} else if (rate < 0.3f) {
					waterRate = 2;
					callRateToLua(waterRate);
				} else if (rate < 0.6f) {
					waterRate = 3;
					callRateToLua(waterRate);
				} else if (rate < 0.9f) {
					waterRate = 4;
					callRateToLua(waterRate);
				} else {
					waterRate = 5;
					callRateToLua(waterRate);
				}
			}
		}

		private void callRateToLua(final int rate) {
			TreeMap<String, Object> tmap;
			String strmap;

			tmap = new TreeMap<String, Object>();
			tmap.put("electric", rate);
			strmap = new JsonUtil(tmap).toString();

			runOnLuaThread(new Runnable() {
				public void run() {
					// Stores the level in the Lua dictionary and also raises the electricMsg
					// event, both on the Lua thread.
					AppActivity.dict_set_int("sysElectirc", "sysElectirc", rate);
					HandMachine.getHandMachine().luaCallEvent("electricMsg", strmap);// 调用lua函数
				}
			});
		}
	}

	// 系统信息
	public void initVersion() { // 获取应用名称以及版本信息
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			// Fills the static version fields before SystemInfo.setVersion runs; a missing package
			// leaves them at 0 and "".
			pi = pm.getPackageInfo(AppActivity.mActivity.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;

			SystemInfo systemInfo = new SystemInfo();
			systemInfo.setVersion();
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("", e.toString());
		}
	}

	public void initNetType() { // 设置联网方式 2g 3g wifi
		String netType = APNUtil.getApnName(this);
		dict_set_string("system_info", "sys_net_type", netType);
	}

	public void initSysImei() { // 设置串号
		String ime = PhoneHelper.getInstance().getImei();
		dict_set_string("system_info", "sys_phone_imei", ime);
	}

	public void initChannel() {
		String channel = ChannelUtil.getChannel(this);
		dict_set_string("system_info", "channelNo", channel);
	}

	@Override
	protected void OnLuaCall() {
		LuaCallManager.getInstance().startLuaCall();
	}

	public static Handler getGameHandler() {
		return gameHandler;
	}

	public class GameHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Routes every message on the game handler through the same dispatcher as the base
			// handler's messages.
			onHandleMessage(msg);
		}
	}

	private void onBeforeInitGL(Bundle savedInstanceState) {
		if (!SDTools.isExternalStorageWriteable()) {
			showdialog();
		}
	}

	/**
	 * 
	 * @Dec 创建快捷方式 保存图标是否已经创建，（如果已经创建过了就不再创建）
	 */
	private void createDesktopShortcut() {
		// The flag is stored before the broadcast, so the shortcut is requested at most once per
		// stored setting.
		boolean shortcuted = GameSetting.getBoolean(GameSetting.CREATE_SHORTCUT,
				false);
		if (!shortcuted) {
			GameSetting.putBoolean(GameSetting.CREATE_SHORTCUT, true);
			Intent shortcutInt = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutInt.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
					.getString(R.string.app_name));
			shortcutInt.putExtra("duplicate", false);
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
					R.drawable.push);
			shortcutInt.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			shortcutInt.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
					getApplicationContext(), this.getClass()));
			sendBroadcast(shortcutInt);
		}
	}

	public void saveImageToGallery(String fileName) {
		// The file path is getImagePath() joined directly to fileName.
		String imageName = getImagePath() + fileName;
		try {
			String url = MediaStore.Images.Media.insertImage(
					getContentResolver(), imageName, fileName, "my code");
			// The insert gives the picture's content URI, or null when it failed; the scan is
			// of the file it wrote.
			String path = getPath(url == null ? null : Uri.parse(url));
			if (path == null)
				return;
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(path));
			intent.setData(uri);
			sendBroadcast(intent);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookUtil.getInstance().onSaveInstanceState(outState);
	}

	private String getPath(Uri uri) {
		if (uri == null)
			return null;
		String path = null;
		Cursor cursor = null;
		try {
			// Asks the content provider for the file path column of the image.
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, projection, null, null,
					null);
			if (cursor == null) {
				path = uri.toString();
				path = path.replace("file://", "");
			} else {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// Reads the first row only.
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}
		} catch (SecurityException e) {

		} catch (IllegalArgumentException e) {

		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	public class FaceBookCallBack implements ICallBackListener {

		@Override
		public void onSucceed() {

		}

		@Override
		public void onFailed() {

		}

		@Override
		public void onAbort(String reason) {

		}

		@Override
		public void onJsonError(String reason) {

		}

		@Override
		public void onNetWorkError(String reason) {

		}

		@Override
		public void onUserDefineError(int errorCode, String reason) {

		}

	}

}
