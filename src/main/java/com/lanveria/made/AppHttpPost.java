/*
 * Sends one HTTP POST on behalf of Lua and reports the result back to it. execute reads the
 * request id from the HttpPost table, then reads url, data and timeout from the table
 * httppost_request_<id>. If an argument is bad it answers at once with an argument error;
 * otherwise it starts a thread that runs post and then callLua. post fills responseCode and
 * responseData, and callLua writes them into the same request table on the Lua thread before
 * calling event_httpPost_response.
 */
package com.lanveria.made;

import android.webkit.URLUtil;

import com.lanveria.common.CommonEvent;
import com.lanveria.common.DownloadFile;
import com.lanveria.entity.file.FileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Lua的HTTP POST请求（LuaEvent.HttpPost），每个实例在自己的线程中发一个请求。
 * 与DownloadFile的dict约定相同：请求id在表HttpPost的id下，参数（url、data、timeout毫秒）和结果
 * （code、ret）在以id命名的请求表中，回调event_httpPost_response前id写入响应表httpPost_response。
 * code取DownloadFile的结果码，ret为服务器应答的内容。
 */
public class AppHttpPost implements Runnable {

	public static final String CALLBACK = "event_httpPost_response";
	public static final String RESPONSE = "httpPost_response";
	public static final String TAG = "AppHttpPost";

	private static final String kRequest = "HttpPost";
	private static final String kId = "id";
	private static final String kUrl = "url";
	private static final String kData = "data";
	private static final String kTimeout = "timeout";
	private static final String kCode = "code";
	private static final String kRet = "ret";

	private int mRequestId;
	private String mKey;
	private String mUrl;
	private String mData;
	private int mTimeout;
	/**
	 * Starts as FAILED, so a request that never gets a usable server answer reports failure.
	 * responseData stays empty unless a 2xx body was read.
	 */
	private int responseCode = DownloadFile.RESPONSE_CODE_FAILED;
	private String responseData = "";

	public void execute() {
		// An id of 0 or below means there is no request table to answer into, so nothing is called
		// back. 0 is also the value when the id is absent.
		mRequestId = AppActivity.dict_get_int(kRequest, kId, 0);
		CommonEvent.Log.i(TAG, "mRequestId:" + mRequestId);
		if (mRequestId <= 0) {
			// 没有请求表，无法回调
			CommonEvent.Log.e(TAG, "Error mRequestId :" + mRequestId);
			return;
		}
		// Example: id 7 gives the table httppost_request_7, which holds the arguments now and gets
		// code and ret later.
		mKey = "httppost_request_" + mRequestId;

		mUrl = AppActivity.dict_get_string(mKey, kUrl);
		mData = AppActivity.dict_get_string(mKey, kData);
		String timeout = AppActivity.dict_get_string(mKey, kTimeout);
		try {
			// The timeout arrives as a string in milliseconds. A non-number such as "abc" becomes
			// 0 and is rejected below.
			mTimeout = Integer.parseInt(timeout);
		} catch (NumberFormatException e) {
			mTimeout = 0;
		}
		// Only http and https URLs with a positive timeout go on. The argument-error answer is
		// sent without starting a thread, still by way of the Lua thread.
		if (!(URLUtil.isHttpUrl(mUrl) || URLUtil.isHttpsUrl(mUrl)) || mTimeout <= 0) {
			responseCode = DownloadFile.RESPONSE_CODE_ARG_ERROR;
			callLua();
			return;
		}
		// A missing data value posts an empty body instead of failing in getBytes.
		if (mData == null) {
			mData = "";
		}
		new Thread(this).start();
	}

	@Override
	public void run() {
		post();
		callLua();
	}

	private void post() {
		HttpURLConnection conn = null;
		try {
			CommonEvent.Log.i(TAG, "请求url:" + mUrl);
			byte[] body = mData.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// The same millisecond value bounds both connecting and waiting on reads. When either
			// runs out, SocketTimeoutException gives the timeout code below.
			conn.setConnectTimeout(mTimeout);
			conn.setReadTimeout(mTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// Content-Length is the UTF-8 byte count, not the character count: "a=é" is 3
			// characters but 4 bytes.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int code = conn.getResponseCode();
			// Any status from 200 to 299 counts as success and its body becomes ret. 502 gets its
			// own code. Others, such as 404, give FAILED with an empty ret.
			if (code / 100 == 2) {
				responseData = FileUtil.readAll(conn.getInputStream());
				responseCode = DownloadFile.RESPONSE_CODE_SUCCESS;
			} else if (code == HttpURLConnection.HTTP_BAD_GATEWAY) {
				responseCode = DownloadFile.RESPONSE_CODE_BAD_GATEWAY;
			} else {
				CommonEvent.Log.e(TAG, "http code:" + code);
				responseCode = DownloadFile.RESPONSE_CODE_FAILED;
			}
		} catch (SocketTimeoutException e) {
			CommonEvent.Log.e(TAG, e.toString());
			responseCode = DownloadFile.RESPONSE_CODE_SOCKET_TIMEOUT;
		} catch (Exception e) {
			CommonEvent.Log.e(TAG, e.toString());
			responseCode = DownloadFile.RESPONSE_CODE_FAILED;
		} finally {
			if (conn != null) {
				// Runs on every path, including write and read failures, so the connection is
				// released before Lua is told.
				conn.disconnect();
			}
		}
	}

	private void callLua() {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				CommonEvent.Log.i(TAG, "call_lua:" + CALLBACK + " requestID: " + mRequestId);
				// The id goes into httpPost_response so the Lua callback can find which request
				// table holds code and ret.
				AppActivity.dict_set_int(RESPONSE, kId, mRequestId);
				AppActivity.dict_set_int(mKey, kCode, responseCode);
				AppActivity.dict_set_string(mKey, kRet, responseData);
				AppActivity.call_lua(CALLBACK);
			}
		});
	}
}
