/*
 * Downloads an XML document on a background AsyncTask, saves it in the XML directory given by
 * FileUtil, converts it to JSON and passes the result to Lua as the "systemXml" event.
 * systemXmlToJson only builds the URL and starts the task, and a malformed URL is printed with
 * nothing started. doInBackground saves the file before computing its MD5 and reading it back, so
 * the MD5 describes the saved bytes.
 */
package com.lanveria.entity.common.utils;

import android.os.AsyncTask;

import com.lanveria.entity.core.HandMachine;
import com.lanveria.entity.file.FileUtil;
import com.lanveria.made.AppActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class SystemXmlUtil {
	public static void systemXmlToJson(String strUrl) {
		URL url = null;
		try {
			url = new URL(strUrl);
			DownLoadTask task = new DownLoadTask();
			task.execute(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	static class DownLoadTask extends AsyncTask<URL, Void, Void> {

		@Override
		protected Void doInBackground(URL... params) {
			InputStream is = null;
			URL url = params[0];
			HttpURLConnection httpConnection = null;
			try {
				// The connection is cast to HttpURLConnection, so the URL must use http or https.
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(10 * 1000);

				httpConnection = (HttpURLConnection) connection;
				httpConnection.setDoInput(true);
				try {
					is = new BufferedInputStream(httpConnection.getInputStream());
					FileUtil fileUtil = new FileUtil();
					String path = fileUtil.getXmlDir();
					String urlFile = url.getFile();
					// Keeps only the last path segment as the file name, so "/conf/system.xml"
					// becomes "system.xml". When the only slash is at index 0, as in
					// "/system.xml", the > 0 test fails and the name keeps that slash.
					if(urlFile.lastIndexOf("/") > 0){
						urlFile = urlFile.substring(urlFile.lastIndexOf("/") + 1);
					}
					File f = fileUtil.write2SDFromInput(path, urlFile, is);
					String md5 = fileUtil.getFileMD5(f);
					String xml = fileUtil.getFile2Str(f);
					try {
						String json = XML.toJSONObject(xml).toString();
						TreeMap<String, String> map = new TreeMap<String,String>();
						map.put("md5", md5);
						map.put("json_data", json);
						JSONObject jsonHq = new JSONObject(map);
						final String jsonStr = jsonHq.toString();
						AppActivity.mActivity.runOnLuaThread(new Runnable() {
							@Override
							public void run() {
								HandMachine.getHandMachine().luaCallEvent("systemXml", jsonStr);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} finally {
					httpConnection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
