/*
 * Serializes a Map to JSON text through toString. appendValue recurses over nested maps and
 * collections, and appendString quotes and escapes keys and string values. Any value that is not
 * null, a map, a collection, a number or a boolean is written as its toString in quotes.
 */
package com.lanveria.entity.common.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 把Map转成JSON字符串(传给Lua)，字段顺序与Map一致。
 * 值可以是字符串、数字、布尔、null、List以及嵌套的Map。
 */
public class JsonUtil {
	private Map<String, ?> map;

	public JsonUtil(Map<String, ?> map) {
		this.map = map;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendValue(sb, map);
		return sb.toString();
	}

	private static void appendValue(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> entry = it.next();
				// Keys go through String.valueOf, so a null key becomes "null" and an Integer key
				// 5 becomes "5".
				appendString(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				appendValue(sb, entry.getValue());
				// The comma is written only when another entry follows, so there is no trailing
				// comma, and an empty map gives {}.
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			Iterator<?> it = ((Collection<?>) value).iterator();
			while (it.hasNext()) {
				appendValue(sb, it.next());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			// Numbers and booleans are written unquoted as their toString, e.g. 3.5 and true.
			sb.append(value.toString());
		} else {
			// Anything else, such as an array or another object, becomes its toString in quotes.
			appendString(sb, value.toString());
		}
	}

	private static void appendString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				// Other control characters below 0x20 are written as a backslash-u escape with
				// four hex digits, e.g. 0x01 becomes backslash-u0001.
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
