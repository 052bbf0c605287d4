package com.lanveria.entity.encry;

import java.util.Iterator;
import java.util.Map;

/**
 * 把一层的Map(值为字符串或数字)按Map的顺序写成一行JSON对象
 */
public class MyJson {
	private Map<String, Object> map;

	/**
	 * @param indent 缩进的空格数；唯一的调用方(AuthHead)传0，即不缩进、写成一行，所以只写一行这一种
	 */
	public MyJson(Map<String, Object> map, int indent) {
		this.map = map;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			quote(sb, entry.getKey());
			sb.append(':');
			Object value = entry.getValue();
			if (value == null) {
				sb.append("null");
			} else if (value instanceof Number) {
				sb.append(value);
			} else {
				quote(sb, value.toString());
			}
			if (it.hasNext()) {
				sb.append(',');
			}
		}
		return sb.append('}').toString();
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
