// Stand-in for the host's cache: values kept in memory by key and table.
package com.adventnet.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
	private static final CacheRepository REPOSITORY = new CacheRepository();

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}

	public static class CacheRepository {
		private final Map<Object, Object> cache = new ConcurrentHashMap<>();

		public Object getFromCache(Object key, Object tableNames, boolean cloneValue) {
			return cache.get(key);
		}

		public void addToCache(Object key, Object value, Object tableNames) {
			cache.put(key, value);
		}

		public void clear() {
			cache.clear();
		}
	}
}
