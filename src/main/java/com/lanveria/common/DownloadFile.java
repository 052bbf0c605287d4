/*
 * Downloads one HTTP or HTTPS file requested from Lua, resumes from the length already on disk,
 * and reports progress and a result code back to Lua. downloadFile reads the request id and
 * parameters from the AppActivity dictionary on the calling thread. It then starts a new thread
 * whose run calls download and then callLua. download writes the body with RandomAccessFile, posts
 * progress through callLuaDownloading and leaves its outcome in responseCode. callLua then writes
 * that code into the request's dictionary entry on the Lua thread.
 */
package com.lanveria.common;

import android.net.TrafficStats;
import android.os.Environment;
import android.webkit.URLUtil;

import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadFile implements Runnable {

	/**
	 * CALLBACK fires once after run finishes and DOWNLOADINGCALLBACK fires for each throttled
	 * progress report; both first write the request id into the RESPONSE dictionary.
	 */
	public static final String CALLBACK = "event_downloadFile_response";
	public static final String DOWNLOADINGCALLBACK = "event_downloadingFile_response";
	public static final String RESPONSE = "downloadFile_response";
	public static final String TAG = "DownloadFile";

	/**
	 * Result codes are stored under kCode in the request's dictionary entry and are also returned
	 * by getResult.
	 */
	public static final int RESPONSE_CODE_SUCCESS = 1001;
	public static final int RESPONSE_CODE_FAILED = 1002;
	public static final int RESPONSE_CODE_HTTP_TIMEOUT = 1003;
	public static final int RESPONSE_CODE_ARG_ERROR = 1004;
	public static final int RESPONSE_CODE_SOCKET_TIMEOUT = 1005;
	//502错误，转发服务器问题
	public static final int RESPONSE_CODE_BAD_GATEWAY = 1006;
	//SD卡不存在或不可写
	public static final int RESPONSE_CODE_STORAGE_NOTWRITEABLE = 1007;

	private static final String kDownloading = "downloading";
	private static final String kUrl = "url";
	private static final String kFolder = "folder";
	private static final String kName = "name";
	private static final String kTimeout = "timeout";
	private static final String kCode = "code";
	private static final String kId = "id";
	private static final String kSize = "size";
	private static final String kPoint = "point";

	/**
	 * Dictionary name for this request; parameters are read from it, and code and point are
	 * written back to it.
	 */
	private String mKey;
	private int mRequestId;
	/**
	 * Starts as failed, so a non-2xx, non-502 answer or an exception other than the two timeout
	 * classes reports failure.
	 */
	private int responseCode = RESPONSE_CODE_FAILED;
	/**
	 * Counts 502 answers across the recursive download calls; the second one ends the retries.
	 */
	private int count502 = 0;
	private RequestData data;

	public int getResult() {
		return responseCode;
	}

	public RequestData getData() {
		return data;
	}

	public DownloadFile() {

	}

	// 开始下载
	public void downloadFile() {

		// The id comes from the fixed "downloadFile" dictionary; zero, which is the default when
		// the key is absent, or a negative id stops here and nothing is sent to Lua.
		mRequestId = AppActivity.dict_get_int("downloadFile", kId, 0);
		CommonEvent.Log.i("DownloadFile", "mRequestId:.." + mRequestId);
		if (mRequestId <= 0) {

			CommonEvent.Log.e(TAG, "Error  mReauestId :" + mRequestId);
			return;
		}

		mKey = "downloadfile_request_" + mRequestId;

		// When storage is not mounted, or parseData rejects the arguments, no thread starts, so
		// callLua is not reached and the code can only be read through getResult.
		if (isExternalStorageWriteable()) {
			data = parseData();
			if (data != null) {
				new Thread(this).start();
			}
		} else {

			responseCode = RESPONSE_CODE_STORAGE_NOTWRITEABLE;
		}
	}

	@Override
	public void run() {
		// callLua runs after failures as well, so Lua receives the final code for a download that
		// has started.
		download(data);
		callLua();
	}

	private void download(RequestData data) {
		// parseData accepts only one to nine digits with a value above zero, so this parse cannot
		// overflow; the value sets both the connect and read timeouts in milliseconds.
		int timeout = Integer.valueOf(data.timeout);
		try {
			String url = data.url;
			CommonEvent.Log.i(TAG, "请求url:" + url);
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("GET");
			int size = data.getSize();
			// point is the byte count already on disk and becomes the start of the Range header;
			// for example, a 4096-byte partial file requests bytes=4096-.
			int point = createFile(data.getFolder(), data.getName(), size);

			// 从本地已有长度处续传
			conn.setRequestProperty("Range", "bytes=" + point + "-");

			CommonEvent.Log.i("downloadsize", "size : " + size);
			int code;
			try {
				// Any failure to get a status, including a timeout, ends as RESPONSE_CODE_FAILED
				// here and never reaches the timeout checks below.
				code = conn.getResponseCode();
			} catch (Throwable t) {
				responseCode = RESPONSE_CODE_FAILED;
				return;
			}
			long t1 = System.currentTimeMillis();
			// Accepts 206 for a resumed range as well as 200.
			if (code / 100 == 2) {
				InputStream is = conn.getInputStream();
				File file = new File(data.getFolder(), data.getName());
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				// A server that ignores the range answers 200 with the whole file, so it is
				// written over from the start.
				if (code == HttpURLConnection.HTTP_OK) {
					point = 0;
					raf.setLength(0);
				}
				raf.seek(point);
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					raf.write(buf, 0, len);
					point += len;
					if (data.getDownloading() == 1) {
						long t2 = System.currentTimeMillis();

						// Limits progress to about one report per 100 ms, plus a report when point
						// reaches size; t1 was taken before the first read.
						if (t2 - t1 > 100 || point == size) {
							callLuaDownloading(point);
							t1 = t2;
						}
					}
				}
				raf.close();
				is.close();

				conn.disconnect();

				// A size of -1 means no expected size was given, so any completed stream counts as
				// success; otherwise the byte total must match exactly.
				if (size == -1) {
					responseCode = RESPONSE_CODE_SUCCESS;
				} else if (point == size) {
					responseCode = RESPONSE_CODE_SUCCESS;
				} else {
					responseCode = RESPONSE_CODE_FAILED;
				}
			} else if (code == HttpURLConnection.HTTP_BAD_GATEWAY) {
				// The first 502 calls download again with the same data; the second sets
				// RESPONSE_CODE_BAD_GATEWAY.
				CommonEvent.Log.i(TAG, code + "times:" + ++count502);
				if (count502 == 2) {
					responseCode = RESPONSE_CODE_BAD_GATEWAY;
				} else {
					download(data);
				}
			}

		} catch (Exception e) {
			CommonEvent.Log.e(TAG, e.toString());

			// Compares exact classes, so subclasses of either timeout exception leave responseCode
			// as it was.
			Class<?> cls = e.getClass();
			if (cls.equals(SocketTimeoutException.class)) {

				responseCode = RESPONSE_CODE_SOCKET_TIMEOUT;
			}
			if (cls.equals(ConnectTimeoutException.class)) {
				responseCode = RESPONSE_CODE_HTTP_TIMEOUT;
			}
		}
	}

	private long getTotalRxBytes() {
		return TrafficStats
				.getUidRxBytes(AppActivity.mActivity.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
				: (TrafficStats.getTotalRxBytes() / 1024);// 转为KB
	}

	// 解析参数
	private RequestData parseData() {
		// Sets RESPONSE_CODE_ARG_ERROR and returns null when validation fails; size defaults to -1
		// and downloading to 0 when absent.
		RequestData data = new RequestData();

		String url = AppActivity.dict_get_string(mKey, kUrl);
		String name = AppActivity.dict_get_string(mKey, kName);
		String timeout = AppActivity.dict_get_string(mKey, kTimeout);
		String folder = AppActivity.dict_get_string(mKey, kFolder);
		int downloading = AppActivity.dict_get_int(mKey, kDownloading, 0);
		int size = AppActivity.dict_get_int(mKey, kSize, -1);

		// The regex runs before Integer.valueOf, so the parse only sees one to nine digits.
		if (!(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
				|| name.length() == 0 || !timeout.matches("[0-9]{1,9}") || Integer.valueOf(timeout) <= 0
				|| folder.length() == 0) {
			responseCode = RESPONSE_CODE_ARG_ERROR;
			data = null;
		} else {
			data.setUrl(url);
			data.setName(name);
			data.setTimeout(timeout);
			data.setFolder(folder);
			data.setDownloading(downloading);
			data.setSize(size);
		}

		return data;
	}

	private void callLua() {

		// The runnable reads responseCode when it executes on the Lua thread, after download has
		// returned.
		AppActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				CommonEvent.Log.i(TAG, "call_lua:" + CALLBACK + "requestID:  "
						+ mRequestId);
				AppActivity.dict_set_int(RESPONSE, kId, mRequestId);
				AppActivity.dict_set_int(mKey, kCode, responseCode);
				AppActivity.call_lua(CALLBACK);
			}
		});
	}

	private void callLuaDownloading(final int point) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				CommonEvent.Log.i(TAG, "call_lua:" + DOWNLOADINGCALLBACK + "requestID:  "
						+ mRequestId);
				AppActivity.dict_set_int(RESPONSE, kId, mRequestId);
				AppActivity.dict_set_int(mKey, kPoint, point);
				AppActivity.call_lua(DOWNLOADINGCALLBACK);
			}
		});
	}

	/**
	 * 创建文件，seek写入位置
	 * 
	 * @param folder
	 * @param path
	 * @param size
	 *            服务器文件大小
	 * @return 本地文件大小
	 * @throws IOException
	 */
	private static int createFile(String folder, String path, int size)
			throws IOException {
		// The existing length is measured with available() on a fresh stream; a file already at or
		// past size is emptied and 0 is returned. With size -1, any existing file is recreated, so
		// such downloads start from byte 0.
		int localLength = 0;
		File savePath = new File(folder);
		if (!savePath.exists()) {
			savePath.mkdir();
		}
		File file = new File(savePath, path);
		if (!file.exists()) {
			file.createNewFile();
		} else {
			FileInputStream in = new FileInputStream(file);
			localLength = in.available();
			in.close();
			if (localLength >= size) {
				file.delete();
				file.createNewFile();
				localLength = 0;
			}
		}
		return localLength;
	}

	public static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	// 请求参数数据结构
	private final class RequestData {
		private String url;
		private String name;
		private String folder;
		private String timeout;
		private int downloading;
		private int size;

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public int getDownloading() {
			return downloading;
		}

		public void setDownloading(int downloading) {
			this.downloading = downloading;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFolder() {
			return folder;
		}

		public void setFolder(String folder) {
			this.folder = folder;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getTimeout() {
			return timeout;
		}

		public void setTimeout(String timeout) {

			this.timeout = timeout;
		}

	}

}
