/*
 * Tests whether a URL answers a plain GET with status 200, allowing five seconds to connect and
 * five to read.
 */
package com.lanveria.entity.php;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查服务器地址能否访问
 */
public class HttpErrorHelper {
	// 连接和读取超时，毫秒
	private static final int kTimeout = 5 * 1000;

	/**
	 * 向url发一个GET请求，在调用线程中阻塞到应答或超时。
	 * 
	 * @return 服务器以HTTP 200应答时为true；连不上、超时、地址无效或其他状态码为false
	 */
	public boolean ping(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(kTimeout);
			conn.setReadTimeout(kTimeout);
			conn.setRequestMethod("GET");
			// Only the status line is awaited; a malformed url throws MalformedURLException, an
			// IOException, so it also yields false.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
