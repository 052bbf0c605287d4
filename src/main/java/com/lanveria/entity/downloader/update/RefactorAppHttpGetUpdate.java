/*
 * Downloads one update file per request for the Lua side, reporting progress and a final result
 * code through the dict and Lua callbacks. execute reads the request id and its arguments from the
 * dict. It either reports an argument error at once, or registers the instance in sRunning and
 * starts a thread that runs download and then callLua. cancelUpdateDownloadById marks a running
 * instance as canceled and disconnects its connection. download checks that flag before
 * connecting, between reads and after failures, and deletes the target file for any result other
 * than success.
 */
package com.lanveria.entity.downloader.update;

import android.webkit.URLUtil;

import com.lanveria.common.CommonEvent;
import com.lanveria.common.DownloadFile;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载更新文件（LuaEvent.HttpGetUpdate），每个实例在自己的线程中下载一个请求。
 * 与DownloadFile的dict约定相同：请求id在表HttpGetUpdate的id下，参数和结果在以id命名的请求表中，
 * 回调前id写入响应表；取消（LuaEvent.CancelUpdate）的id在表CancelUpdate的id下。
 */
public class RefactorAppHttpGetUpdate implements Runnable {

	public static final String CALLBACK = "event_httpGetUpdate_response";
	public static final String UPDATINGCALLBACK = "event_httpGetUpdating_response";
	public static final String RESPONSE = "httpGetUpdate_response";
	public static final String TAG = "RefactorAppHttpGetUpdate";

	// 其余结果码同DownloadFile
	public static final int RESPONSE_CODE_CANCELED = 1008;

	private static final String kRequest = "HttpGetUpdate";
	private static final String kCancel = "CancelUpdate";
	private static final String kId = "id";
	private static final String kUrl = "url";
	private static final String kFolder = "folder";
	private static final String kName = "name";
	private static final String kTimeout = "timeout";
	private static final String kCode = "code";
	private static final String kPoint = "point";
	private static final String kSize = "size";

	// 正在下载的请求，按id取消
	private static final ConcurrentHashMap<Integer, RefactorAppHttpGetUpdate> sRunning = new ConcurrentHashMap<Integer, RefactorAppHttpGetUpdate>();

	private int mRequestId;
	private String mKey;
	private String mUrl;
	private String mFolder;
	private String mName;
	private int mTimeout;
	/**
	 * The starting value; both the argument check and every branch of download overwrite it before
	 * callLua reads it.
	 */
	private int responseCode = DownloadFile.RESPONSE_CODE_FAILED;
	/**
	 * volatile because cancelUpdateDownloadById sets it on a different thread from the one reading
	 * it in download.
	 */
	private volatile boolean mCanceled = false;
	/**
	 * Published before the response is awaited, so a cancel can disconnect a connection that is
	 * blocked.
	 */
	private volatile HttpURLConnection mConn;

	public void execute() {
		mRequestId = AppActivity.dict_get_int(kRequest, kId, 0);
		CommonEvent.Log.i(TAG, "mRequestId:" + mRequestId);
		// 0 is also the default when the table has no id, so only positive ids are valid.
		if (mRequestId <= 0) {
			// 没有请求表，无法回调
			CommonEvent.Log.e(TAG, "Error mRequestId :" + mRequestId);
			return;
		}
		// The request table name is a fixed prefix plus the id; e.g. id 7 reads
		// httpgetupdate_request_7.
		mKey = "httpgetupdate_request_" + mRequestId;

		mUrl = AppActivity.dict_get_string(mKey, kUrl);
		mFolder = AppActivity.dict_get_string(mKey, kFolder);
		mName = AppActivity.dict_get_string(mKey, kName);
		String timeout = AppActivity.dict_get_string(mKey, kTimeout);
		// The timeout arrives as text and is used in milliseconds by setConnectTimeout; a missing
		// or non-numeric value becomes 0 and fails the check below.
		try {
			mTimeout = Integer.parseInt(timeout);
		} catch (NumberFormatException e) {
			mTimeout = 0;
		}
		// Only http and https URLs, a non-empty name and folder, and a positive timeout are
		// accepted; anything else reports RESPONSE_CODE_ARG_ERROR without starting a thread.
		if (!(URLUtil.isHttpUrl(mUrl) || URLUtil.isHttpsUrl(mUrl))
				|| mName == null || mName.length() == 0
				|| mFolder == null || mFolder.length() == 0 || mTimeout <= 0) {
			responseCode = DownloadFile.RESPONSE_CODE_ARG_ERROR;
			callLua();
			return;
		}

		// Registered before the thread starts, so a cancel that arrives right away finds it; a
		// second request with the same id replaces the earlier entry.
		sRunning.put(mRequestId, this);
		new Thread(this).start();
	}

	/**
	 * 取消表CancelUpdate中id所指的正在进行的下载，它以RESPONSE_CODE_CANCELED回调
	 */
	public static void cancelUpdateDownloadById() {
		int id = AppActivity.dict_get_int(kCancel, kId, 0);
		RefactorAppHttpGetUpdate update = sRunning.get(id);
		CommonEvent.Log.i(TAG, "cancel id:" + id + (update == null ? " not running" : ""));
		if (update != null) {
			// The flag is set before the disconnect, so a read that fails because of the
			// disconnect is reported as canceled rather than failed.
			update.mCanceled = true;
			HttpURLConnection conn = update.mConn;
			if (conn != null) {
				// 中断阻塞中的读取
				conn.disconnect();
			}
		}
	}

	@Override
	public void run() {
		try {
			download();
		} finally {
			// remove(key, value) drops only this instance, so a newer request that reuses the id
			// stays registered.
			sRunning.remove(mRequestId, this);
		}
		// callLua runs after the removal, so a cancel for a request that has finished finds
		// nothing.
		callLua();
	}

	private void download() {
		File folder = new File(mFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, mName);
		try {
			// A cancel that arrives before the thread connects ends here without sending any
			// request.
			if (mCanceled) {
				responseCode = RESPONSE_CODE_CANCELED;
				return;
			}
			CommonEvent.Log.i(TAG, "请求url:" + mUrl);
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			mConn = conn;
			conn.setConnectTimeout(mTimeout);
			conn.setReadTimeout(mTimeout);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				CommonEvent.Log.e(TAG, "http code:" + code);
				conn.disconnect();
				responseCode = DownloadFile.RESPONSE_CODE_FAILED;
				return;
			}
			// size is -1 when the length is unknown; progress then reports -1, and the final check
			// accepts whatever arrived.
			int size = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			int point = 0;
			long t1 = System.currentTimeMillis();
			try {
				byte[] buf = new byte[8 * 1024];
				int len;
				// The flag is checked before each read, so a cancel stops the loop at the next
				// buffer even if the read itself was not interrupted.
				while (!mCanceled && (len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
					point += len;
					long t2 = System.currentTimeMillis();
					// 进度最多约每100ms一次，下载完时再一次
					if (t2 - t1 > 100 || point == size) {
						callLuaUpdating(point, size);
						t1 = t2;
					}
				}
			} finally {
				out.close();
				is.close();
				conn.disconnect();
			}
			if (mCanceled) {
				responseCode = RESPONSE_CODE_CANCELED;
			} else if (size == -1 || point == size) {
				responseCode = DownloadFile.RESPONSE_CODE_SUCCESS;
			} else {
				responseCode = DownloadFile.RESPONSE_CODE_FAILED;
			}
		} catch (Exception e) {
			CommonEvent.Log.e(TAG, e.toString());
			// A disconnect from cancelUpdateDownloadById shows up as an exception, and the flag
			// turns it into RESPONSE_CODE_CANCELED.
			if (mCanceled) {
				responseCode = RESPONSE_CODE_CANCELED;
			} else if (e instanceof SocketTimeoutException) {
				responseCode = DownloadFile.RESPONSE_CODE_SOCKET_TIMEOUT;
			} else {
				responseCode = DownloadFile.RESPONSE_CODE_FAILED;
			}
		}
		if (responseCode != DownloadFile.RESPONSE_CODE_SUCCESS) {
			// 不留下不完整的更新文件
			file.delete();
		}
	}

	private void callLua() {
		// The code is copied into a final local because the runnable runs later on the Lua thread.
		final int code = responseCode;
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				CommonEvent.Log.i(TAG, "call_lua:" + CALLBACK + " requestID:" + mRequestId + " code:" + code);
				// The id and the code are both in the dict before call_lua runs, all on the same
				// Lua thread.
				AppActivity.dict_set_int(RESPONSE, kId, mRequestId);
				AppActivity.dict_set_int(mKey, kCode, code);
				AppActivity.call_lua(CALLBACK);
			}
		});
	}

	private void callLuaUpdating(final int point, final int size) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				// Progress uses the same response id and request table as the final result, with
				// point and size counted in bytes.
				AppActivity.dict_set_int(RESPONSE, kId, mRequestId);
				AppActivity.dict_set_int(mKey, kPoint, point);
				AppActivity.dict_set_int(mKey, kSize, size);
				AppActivity.call_lua(UPDATINGCALLBACK);
			}
		});
	}
}
