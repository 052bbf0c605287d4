/*
 * Dispatches the engine's common event: event reads the event name from the dict and starts the
 * matching task. downloadFile is the only name handled, and unknown names are only logged. The
 * nested Log forwards to android.util.Log.
 */
package com.lanveria.common;

import com.lanveria.made.AppActivity;

/**
 * 引擎的通用事件入口（LuaEvent.CommonEvent）：事件名放在dict表CommonEvent的同名键下，
 * 按名字启动本包中由dict传参的任务。
 */
public class CommonEvent {

	public static final String TAG = "CommonEvent";
	private static final String kEvent = "CommonEvent";

	private static final String kDownloadFile = "downloadFile";

	public static void event() {
		// The table and the key are both named CommonEvent.
		String name = AppActivity.dict_get_string(kEvent, kEvent);
		Log.i(TAG, "event:" + name);
		if (kDownloadFile.equals(name)) {
			// 参数在dict表downloadFile及其请求表中，结果经DownloadFile的回调送回lua
			new DownloadFile().downloadFile();
		} else {
			Log.e(TAG, "unknown event:" + name);
		}
	}

	/**
	 * 本包的日志输出，转给android.util.Log
	 */
	public static class Log {

		public static void i(String tag, String msg) {
			android.util.Log.i(tag, msg);
		}

		public static void e(String tag, String msg) {
			android.util.Log.e(tag, msg);
		}
	}
}
