/*
 * Keeps one account map per thread, created empty on a thread's first get. set installs a map,
 * while set(null) discards it so the next get starts empty again. getAccountId reads the id under
 * key "1".
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The account map of the current thread: key "1" holds the current account id as text.
 */
public class MSPThreadLocal {
	private static final ThreadLocal<HashMap> ACCOUNT_MAP = ThreadLocal.withInitial(HashMap::new);

	/** The thread's account map; an empty one when none was set. */
	public static HashMap get() {
		return ACCOUNT_MAP.get();
	}

	public static void set(HashMap map) {
		if (map == null) {
			ACCOUNT_MAP.remove();
		} else {
			ACCOUNT_MAP.set(map);
		}
	}

	/** The current account id, or null when none is set. */
	public static Long getAccountId() {
		HashMap map = get();
		// The value is trimmed before parsing, so " 42 " gives 42. Text that is not a whole number
		// makes Long.valueOf throw NumberFormatException.
		return map == null || map.get("1") == null ? null : Long.valueOf(map.get("1").toString().trim());
	}
}
