/*
 * Bridges a page in the embedded web view and the native side. addJSInterface registers a
 * JavaScriptInterface under INTERFACE_TAG, and page scripts call its call method with a JSON
 * string whose type field selects the action. Type CMD_CLOSE hides the view or goes back in its
 * history, and 1000 goes to the view's onJsCall. Every other type, including the other CMD_
 * values, is forwarded whole to Lua on the Lua thread. In the other direction, doJsFunction and
 * adJsFunction run script in the page through javascript: URLs.
 */
package com.lanveria.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHandler {

	/**
	 * js交互接口标识
	 */
	public static final String INTERFACE_TAG = "ipoker_interface";


	public static final int CMD_CLOSE = 0; // 关闭活动
	public static final int CMD_PLAY_NOW = 1; // 立即参赛
	public static final int CMD_OPEN_SHOP = 2; // 打开商场
	public static final int CMD_SHOW_ACT_WHEEL = 3; // 点击转盘
	public static final int CMD_GO_GAME_ROOM = 4; // 进入游戏
	public static final int CMD_NORMAL_HALL = 5; // 普通场大厅
	public static final int CMD_SNG_HALL = 7; // SNG比赛大厅
	public static final int CMD_MTT_HALL = 8; //MTT大厅
	public static final int CMD_PROMOTION_HALL = 9;  //升级比赛大厅
	public static final int CMD_OPEN_GIFT = 10;  //打开礼包购买界面
	public static final int CMD_OPEN_TICKET = 11;  //打开门票礼包界面
	public static final int CMD_OPEN_INVITE_FRIENDS = 12;  //打开邀请好友赢大奖界面
	public static final int CMD_OPEN_NEW_ACT_WHEEL = 14;  //打开新版的转盘界面
	public static final int CMD_BLINDS_ROOM = 15;  //超级盲注场大厅
	
	public static final int CMD_DIAMOND_WINNER = 17;  //幸运钻石赛大厅
	public static final int CMD_OPEN_FANS_CODE = 18;  //手机验证，领取baby粉码
	public static final int CMD_OPEN_PENALTIES = 19;  //打开点球的webview
	public static final int CMD_OPEN_GOLDEN_KEY = 20;
	
	public static final int CMD_OPEN_TASK = 22;  //合并活动页面
	public static final int CMD_OPEN_FRIENDS = 23;  //社交关系
	public static final int CMD_CHECK_NEXT_HTML = 24;  //检查继续打开的html
	public static final int CMD_OPEN_WEBVIEW = 25;

	public JavaScriptInterface mJs;
	private Context mContext;
	private EmbedWebView mWebView;

	public WebHandler(Context context, EmbedWebView webview) {
		mContext = context;
		mWebView = webview;
	}

	/**
	 * With an empty param the function text is run as given, so it must already be a full
	 * expression such as f(). Otherwise it is called with param quoted as one JS string; e.g.
	 * function cb and param a"b give javascript:cb("a\"b").
	 */
	public void doJsFunction(String function, String param) {
		if (mWebView != null) {
			WebView v = mWebView.getWebView();
			if (v != null) {
				if (TextUtils.isEmpty(param))
					v.loadUrl("javascript:" + function);
				else
					// 参数转义为JS字符串字面量
					v.loadUrl("javascript:" + function + "(" + JSONObject.quote(param) + ")");
			}
		}
	}

	/**
	 * Runs the text exactly as given, with no quoting, and does nothing when the view or its
	 * WebView is absent.
	 */
	public void adJsFunction(String function) {
		if (mWebView != null) {
			WebView v = mWebView.getWebView();
			if (v != null)
				v.loadUrl("javascript:" + function);
		}
	}

	/**
	 * Creates the interface on first use and then reuses it, so getJSInterface and addJSInterface
	 * share one instance.
	 */
	public JavaScriptInterface getJSInterface() {
		if (mJs == null)
			mJs = new JavaScriptInterface();
		return mJs;
	}

	public void addJSInterface() {
		if (mJs == null)
			mJs = new JavaScriptInterface();
		addJSInterface(mJs, INTERFACE_TAG);
	}

	/**
	 * Does nothing when the embedded view or its WebView is missing, so the interface is
	 * registered only once a WebView exists.
	 */
	public void addJSInterface(Object jsInterface, String interfaceName) {
		if (mWebView != null) {
			WebView v = mWebView.getWebView();
			if (v != null)
				v.addJavascriptInterface(jsInterface, interfaceName);
		}
	}

	public void endJSInterface() {

	}

	/**
	 * The JavascriptInterface annotation makes these methods callable from page scripts; the
	 * WebView calls them on its own thread, not the UI thread.
	 */
	public class JavaScriptInterface {
		/**
		 * 解析json请求中的cmd，目前不返回数据
		 */
		@JavascriptInterface
		public String getData(String data) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				jsonObject.optInt("cmd");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * 调用native功能(set)
		 */
		@JavascriptInterface
		public void call(String data) {
			try {
				JSONObject jo = new JSONObject(data);
				// A missing type gives 0 from optInt, which is the same as CMD_CLOSE.
				int cmd = jo.optInt("type");
				Log.d("WebHandler", "收到js回调, cmd：" + cmd + "jo:" + jo);
				switch (cmd) { 
				case CMD_CLOSE:
					int close = 0;
					// activeClose 1 hides the whole view; any other value, or no opts, goes back
					// one page.
					if (jo.has("opts")){
						JSONObject opts = jo.optJSONObject("opts");
						if (opts.has("activeClose")){
							close = opts.getInt("activeClose");
						}
					}
					if(close == 1){
						mWebView.hideWebView();
					}else
						doWebViewBack();
					break;
				case 1000:// 执行页面设置的回调JS
					mWebView.onJsCall(cmd);
					break;
				default:
					// The whole object, type included, is passed as text to Lua's onWebViewCall
					// event.
					send2Lua(jo);
					break;
				}
			} catch (JSONException e) {
				// Malformed JSON is only logged, and the page receives no error.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posted to the activity's UI thread because WebView navigation has to run there.
	 */
	private void doWebViewBack() {
		AppActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.goBackWebView();
			}
		});
	}

	/**
	 * 转发给lua
	 */
	private void send2Lua(final JSONObject jo) {
		// A null object is ignored; the JSON text is built only when the task runs on the Lua
		// thread.
		if (jo != null) {
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandMachine.luaCallEvent("onWebViewCall",
							jo.toString());
				}
			});
		}
	}
}
