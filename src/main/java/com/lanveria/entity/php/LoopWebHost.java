/*
 * Pings each URL in turn on a background task, times every ping, keeps the fastest one that
 * answered 200 and raises chooseBestUrl on the Lua thread. The winner passes from onThreadRun to
 * onAfterUIRun through the task's bestUrl field.
 */
package com.lanveria.entity.php;

import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从若干服务器地址中选出应答最快的一个，以chooseBestUrl事件交给Lua：{"url":最快的地址}；
 * 没有一个能访问时Lua收到该事件的错误结果。
 */
public class LoopWebHost {

	/**
	 * 在工作线程中依次ping每个地址（HttpErrorHelper.ping），计时，取能访问且用时最短的。
	 * 
	 * @param urls
	 *            地址的JSON数组
	 */
	public void loop(final JSONArray urls) {
		ThreadTask.start(null, null, false, new OnThreadTask() {
			private String bestUrl = null;

			@Override
			public void onUIBackPressed() {
			}

			@Override
			public void onThreadRun() {
				HttpErrorHelper httpError = new HttpErrorHelper();
				// Starting at Long.MAX_VALUE lets the first reachable URL win its comparison.
				long bestTime = Long.MAX_VALUE;
				for (int i = 0; i < urls.length(); i++) {
					// optString gives an empty string for a missing or null entry, which ping then
					// rejects as a bad URL.
					String url = urls.optString(i);
					long start = System.nanoTime();
					if (httpError.ping(url)) {
						// The time covers the whole ping, connecting included; 120 ms beats 300
						// ms, and on a tie the earlier URL stays because only a strictly smaller
						// time replaces it.
						long time = System.nanoTime() - start;
						if (time < bestTime) {
							bestTime = time;
							bestUrl = url;
						}
					}
				}
			}

			@Override
			public void onAfterUIRun() {
				String result = null;
				// With no reachable URL the result stays null and Lua gets the failure result.
				if (bestUrl != null) {
					TreeMap<String, String> map = new TreeMap<String, String>();
					map.put("url", bestUrl);
					result = new JSONObject(map).toString();
				}
				final String strCont = result;
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandMachine.luaCallEvent(HandMachine.kChooseBestUrl, strCont);
					}
				});
			}
		});
	}
}
