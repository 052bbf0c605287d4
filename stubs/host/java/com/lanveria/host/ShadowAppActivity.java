// Stand-in for the engine's JNI entry points that AppActivity declares native.
package com.lanveria.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the engine's JNI entry points that AppActivity declares native: they read and
 * write the engine stand-in's dict ({@link Engine}) and record what reaches Lua.
 */
@Implements(className = "com.lanveria.made.AppActivity")
public class ShadowAppActivity extends ShadowActivity {

	@Implementation
	protected static void dict_set_string(String table, String key, String value) {
		Engine.set(table, key, value);
	}

	@Implementation
	protected static int dict_set_int(String table, String key, int value) {
		Engine.set(table, key, value);
		return 0;
	}

	@Implementation
	protected static String dict_get_string(String table, String key) {
		Object v = Engine.get(table, key);
		return v == null ? "" : v.toString();
	}

	@Implementation
	protected static int dict_get_int(String table, String key, int defaultValue) {
		Object v = Engine.get(table, key);
		if (v instanceof Integer) {
			return (Integer) v;
		}
		try {
			return Integer.parseInt(String.valueOf(v));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Implementation
	protected static int call_lua(String function) {
		return Engine.call(function);
	}

	@Implementation
	protected static void sys_set_int(String key, int value) {
		Engine.set("sys", key, value);
	}

	@Implementation
	protected static void nativeCloseIme(byte[] text, int done) {
		Engine.set("nativeCloseIme", "text", new String(text));
		Engine.set("nativeCloseIme", "done", done);
		Engine.call("nativeCloseIme");
	}
}
