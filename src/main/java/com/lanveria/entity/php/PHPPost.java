/*
 * Downloads an image with a GET request and fifteen-second timeouts and decodes it into a Bitmap
 * on the calling thread, returning null on any failure.
 */
package com.lanveria.entity.php;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与web服务器的http交互
 */
public class PHPPost {

	private static final String TAG = "PHPPost";
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * 下载url处的图片
	 * 
	 * @return 解码后的图片；请求失败、返回码不是200或数据不是图片时为null
	 */
	public static Bitmap loadPic(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				// decodeStream returns null for data that is not an image, and that null passes
				// straight out.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "loadPic " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path once the connection exists, including the early return for a
				// non-200 status.
				conn.disconnect();
			}
		}
	}
}
