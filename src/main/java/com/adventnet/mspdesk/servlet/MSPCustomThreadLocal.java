/*
 * Keeps a map of named values for each thread, so code that runs later on the same thread can read
 * back by key what earlier code set.
 */
package com.adventnet.mspdesk.servlet;

import java.util.HashMap;

/**
 * Named values that MSP code sets for the rest of the current thread's request.
 */
public class MSPCustomThreadLocal {
	/**
	 * Each thread gets its own empty map the first time it calls set or get, and a value stays in
	 * it until the same key is set again.
	 */
	private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static void set(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}
}
