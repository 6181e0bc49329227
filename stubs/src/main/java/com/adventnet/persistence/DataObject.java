// Stand-in for the host's persistence layer: rows of several tables, read from the store
// (each joined record kept, so a criteria on one table can pick rows of another) or added here.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Criteria;

public class DataObject {
	final Map<String, List<Row>> rows = new LinkedHashMap<>();
	final List<Map<String, Row>> records = new ArrayList<>();
	final List<Row> deleted = new ArrayList<>();

	public void addRow(Row row) {
		rows.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<>()).add(row);
	}

	void addRecord(Map<String, Row> record) {
		records.add(record);
	}

	public void updateRow(Row row) {
		List<Row> list = rows.get(row.getTableName().toUpperCase());
		if (list == null || !list.contains(row)) {
			addRow(row);
		}
	}

	public boolean containsTable(String tableName) {
		List<Row> list = rows.get(tableName.toUpperCase());
		return list != null && !list.isEmpty();
	}

	public boolean isEmpty() {
		for (List<Row> list : rows.values()) {
			if (!list.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public int size(String tableName) {
		List<Row> list = rows.get(tableName.toUpperCase());
		return list == null ? 0 : list.size();
	}

	public Iterator getRows(String tableName) {
		return rowList(tableName, null).iterator();
	}

	public Iterator getRows(String tableName, Criteria criteria) {
		return rowList(tableName, criteria).iterator();
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria) {
		List<Row> list = rowList(tableName, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	public Row getFirstRow(String tableName) {
		List<Row> list = rows.get(tableName.toUpperCase());
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public void deleteRow(Row row) {
		List<Row> list = rows.get(row.getTableName().toUpperCase());
		if (list != null && list.remove(row) && !row.isNew()) {
			deleted.add(row);
		}
	}

	public void deleteRows(String tableName, Criteria criteria) {
		for (Row row : rowList(tableName, criteria)) {
			deleteRow(row);
		}
	}

	private List<Row> rowList(String tableName, Criteria criteria) {
		List<Row> list = rows.get(tableName.toUpperCase());
		List<Row> result = new ArrayList<>();
		if (list == null) {
			return result;
		}
		for (Row row : list) {
			if (criteria == null || criteria.matches(row) || matchesRecord(row, criteria)) {
				result.add(row);
			}
		}
		return result;
	}

	private boolean matchesRecord(Row row, Criteria criteria) {
		for (Map<String, Row> record : records) {
			if (record.get(row.getTableName().toUpperCase()) == row && criteria.matches(record)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return rows.toString();
	}
}
