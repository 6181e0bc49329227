/*
 * Tests seed the shared static Store through these helpers and read results back as sorted id
 * sets. Because the store and the thread locals are static, the reset before each test keeps one
 * test's rows and user out of the next.
 */
package com.calvodex.test;

import org.junit.jupiter.api.BeforeEach;

import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;

/** Each test starts on an empty store with no calling user and no account on the thread. */
public abstract class StoreTestSupport {
	@BeforeEach
	void emptyStore() {
		Store.reset();
		MDHThreadLocal.setUserId(null);
		MSPThreadLocal.set(null);
	}

	/** Adds a user with the roles and makes it the calling user. */
	protected static Long callAs(long userId, String... roles) throws Exception {
		Store.insert("AaaUser", "USER_ID", userId, "FIRST_NAME", "user" + userId);
		for (String role : roles) {
			Store.insert("UserRoles", "USER_ID", userId, "ROLE_NAME", role);
		}
		MDHThreadLocal.setUserId(userId);
		return userId;
	}

	/** Adds a row of the two columns for each pair of values. */
	protected static void rows(String table, String first, String second, Object... values) throws Exception {
		// Values alternate between the two columns: rows(t, a, b, 1L, 2L, 3L, 4L) adds (1, 2) and
		// (3, 4). An odd count fails on the last index.
		for (int i = 0; i < values.length; i += 2) {
			Store.insert(table, first, values[i], second, values[i + 1]);
		}
	}

	/** The column's values in the table's rows of a data object. */
	protected static java.util.Set<Long> ids(com.adventnet.persistence.DataObject dobj, String table, String column) {
		// A TreeSet, so ids come back sorted and without duplicates, and compare equal to any Set
		// of the same values.
		java.util.Set<Long> ids = new java.util.TreeSet<>();
		dobj.getRows(table).forEachRemaining(r -> ids.add(((com.adventnet.persistence.Row) r).getLong(column)));
		return ids;
	}
}
