// Stand-in for the game's engine (native, not rebuilt): its dict in memory and a record of call_lua.
package com.lanveria.host;

import com.lanveria.made.LuaEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's engine (the native library that runs the Lua scripts), which is not
 * rebuilt here. It keeps the engine's shared dict in memory (table -> key -> value), records every
 * call_lua with the dict as it was at that moment, and answers 0 unless an answer was queued.
 * Lua's calls into Java are played with {@link #lua}.
 */
public final class Engine {
	private static final Map<String, Map<String, Object>> dict = new HashMap<String, Map<String, Object>>();
	private static final List<Call> calls = new ArrayList<Call>();
	private static final Map<String, Deque<Integer>> answers = new HashMap<String, Deque<Integer>>();

	/** One call_lua (or nativeCloseIme) as the engine received it. */
	public static final class Call {
		public final String function;
		/** HandMachine's event name for call_lua("event_call"), else the function itself */
		public final String event;
		public final Map<String, Map<String, Object>> dict;

		Call(String function, String event, Map<String, Map<String, Object>> dict) {
			this.function = function;
			this.event = event;
			this.dict = dict;
		}

		public Object get(String table, String key) {
			Map<String, Object> t = dict.get(table);
			return t == null ? null : t.get(key);
		}

		/** The event's result text: its _result on success, its _error on failure. */
		public String result() {
			Object r = get(event, event + (callResult() == 0 ? "_result" : "_error"));
			return r == null ? null : r.toString();
		}

		public int callResult() {
			Object r = get(event, "CallResult");
			return r == null ? -1 : ((Integer) r).intValue();
		}

		@Override
		public String toString() {
			Map<String, Object> values = dict.get(event);
			return event + (values == null ? "" : " " + values);
		}
	}

	private Engine() {
	}

	public static synchronized void reset() {
		dict.clear();
		calls.clear();
		answers.clear();
	}

	public static synchronized void set(String table, String key, Object value) {
		Map<String, Object> t = dict.get(table);
		if (t == null) {
			t = new LinkedHashMap<String, Object>();
			dict.put(table, t);
		}
		t.put(key, value);
	}

	public static synchronized Object get(String table, String key) {
		Map<String, Object> t = dict.get(table);
		return t == null ? null : t.get(key);
	}

	public static synchronized Map<String, Object> table(String table) {
		Map<String, Object> t = dict.get(table);
		return t == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(t);
	}

	/** What the engine answers to the next call_lua of this event (then 0 again). */
	public static synchronized void answer(String event, int... results) {
		Deque<Integer> q = new ArrayDeque<Integer>();
		for (int r : results) {
			q.add(r);
		}
		answers.put(event, q);
	}

	static synchronized int call(String function) {
		String event = function;
		if ("event_call".equals(function)) {
			Object e = get("LuaEventCall", "LuaEventCall");
			event = e == null ? function : e.toString();
		}
		Map<String, Map<String, Object>> snapshot = new HashMap<String, Map<String, Object>>();
		for (Map.Entry<String, Map<String, Object>> t : dict.entrySet()) {
			snapshot.put(t.getKey(), new LinkedHashMap<String, Object>(t.getValue()));
		}
		calls.add(new Call(function, event, snapshot));
		Deque<Integer> q = answers.get(event);
		return q == null || q.isEmpty() ? 0 : q.poll();
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	/** The newest call of the event, or null. */
	public static synchronized Call last(String event) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).event.equals(event)) {
				return calls.get(i);
			}
		}
		return null;
	}

	/** Lua calls Java by name, as the engine does: the name and its parameter go into the dict. */
	public static void lua(String method, String param) {
		if (param != null) {
			set(method, method + "_parm", param);
		}
		set("LuaCallEvent", "LuaCallEvent", method);
		LuaEvent.OnLuaCall();
	}
}
