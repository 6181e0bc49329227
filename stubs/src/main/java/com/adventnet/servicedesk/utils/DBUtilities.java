// Stand-in for the host's core utilities: single values read from the store.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;

public class DBUtilities {
	private static DBUtilities instance = null;

	public static DBUtilities getInstance() {
		if (instance == null) {
			instance = new DBUtilities();
		}
		return instance;
	}

	/** The column's value in the first row of the table that matches, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		Row row = DataAccessUtil.getInstance().get(tableName, criteria).getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	/** Runs whole SQL text and gives its first value as text, or null. */
	public String getOneValue(String sql) throws Exception {
		Object value = Store.firstValue(sql);
		return value == null ? null : value.toString();
	}
}
