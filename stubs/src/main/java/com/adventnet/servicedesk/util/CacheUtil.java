// Stand-in for the host's cache utilities: named values, optionally per id, in the host's cache.
package com.adventnet.servicedesk.util;

import java.util.List;

import com.adventnet.persistence.cache.CacheManager;

public class CacheUtil {
	public static Object getFromCache(String name) {
		return CacheManager.getCacheRepository().getFromCache(name, null, false);
	}

	public static Object getFromCache(String name, Object id) {
		return getFromCache(name + ":" + id);
	}

	public static void addToCache(String name, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(name, value, tableNames);
	}

	public static void addToCache(String name, Object id, Object value, List tableNames) {
		addToCache(name + ":" + id, value, tableNames);
	}
}
