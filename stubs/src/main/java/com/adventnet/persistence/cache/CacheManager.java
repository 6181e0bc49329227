// Stand-in for the host's cache: values kept in memory by key, each with the tables it was read
// from; a store write to one of those tables drops the value.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
	private static final CacheRepository REPOSITORY = new CacheRepository();

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}

	public static class CacheRepository {
		private final Map<Object, Object> cache = new ConcurrentHashMap<>();
		private final Map<Object, Collection<?>> tables = new ConcurrentHashMap<>();

		public Object getFromCache(Object key, Object tableNames, boolean cloneValue) {
			return cache.get(key);
		}

		public void addToCache(Object key, Object value, Object tableNames) {
			cache.put(key, value);
			tables.put(key, (Collection<?>) tableNames);
		}

		/** Drops the values cached for the table, which has just been written. */
		public void tableWritten(String tableName) {
			tables.forEach((key, names) -> {
				if (names.stream().anyMatch(name -> tableName.equalsIgnoreCase(String.valueOf(name)))) {
					tables.remove(key);
					cache.remove(key);
				}
			});
		}

		public void clear() {
			cache.clear();
			tables.clear();
		}
	}
}
