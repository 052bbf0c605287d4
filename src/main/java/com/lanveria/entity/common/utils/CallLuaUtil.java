/*
 * Sends results to Lua. Both call overloads serialize their parameters to JSON with JsonUtil on
 * the calling thread, then post HandMachine.luaCallEvent to the Lua thread with the event name,
 * result code and that text.
 */
package com.lanveria.entity.common.utils;

import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import java.util.TreeMap;

/**
 * 调用Lua工具类，封装调用lua代码
 * 
 */
public class CallLuaUtil {

	public CallLuaUtil() {

	}

	/**
	 * 调用Lua接口方法
	 * 
	 * @param key
	 *            事件名称
	 * @param callResult
	 *            调用结果
	 * @param keys
	 *            传参字段
	 * @param values
	 *            传参值
	 * */
	public static void call(final String key, final int callResult,
			final String[] keys, final Object[] values) {
		// A null name or array drops the call without notice.
		if (key == null || keys == null || values == null) {
			return;
		}
		// TreeMap orders the fields by key, and a repeated key keeps the value given last.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		// keys and values are paired by index; values shorter than keys throws
		// ArrayIndexOutOfBoundsException, and extra values are ignored.
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], values[i]);
		}
		JsonUtil json = new JsonUtil(map);
		final String strfMap = json.toString();

		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandMachine.luaCallEvent(key, callResult, strfMap);
			}
		});
	}

	/**
	 * 调用Lua接口方法
	 * 
	 * @param key
	 *            事件名称
	 * @param callResult
	 *            调用结果
	 * @param map
	 *            传参字段,及值
	 * */
	public static void call(final String key, final int callResult,
			TreeMap<String, Object> map) {
		JsonUtil json = new JsonUtil(map);
		final String strfMap = json.toString();

		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandMachine.luaCallEvent(key, callResult, strfMap);
			}
		});
	}

}
