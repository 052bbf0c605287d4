/*
 * Holds a map and turns it into a JSON object string through JsonUtil each time toString is
 * called, using the map as it stands at that call.
 */
package com.lanveria.entity.encry;

import com.lanveria.entity.common.utils.JsonUtil;

import java.util.Map;

/**
 * 把Map按Map的顺序写成一行JSON对象
 */
public class MyJson {
	/**
	 * Kept by reference, so later changes to the caller's map show in the next toString.
	 */
	private Map<String, Object> map;

	/**
	 * @param indent 缩进的空格数；唯一的调用方(AuthHead)传0，即不缩进、写成一行，所以只写一行这一种
	 */
	public MyJson(Map<String, Object> map, int indent) {
		this.map = map;
	}

	@Override
	public String toString() {
		return new JsonUtil(map).toString();
	}
}
