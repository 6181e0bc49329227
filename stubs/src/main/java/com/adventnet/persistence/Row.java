// Stand-in for the host's persistence layer: one row of a store table.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	Map<String, Object> original;

	/** A new row; a generated key column gets its value at once. */
	public Row(String tableName) {
		this.tableName = tableName;
		Store.assignGeneratedKey(this);
	}

	Row(String tableName, Map<String, Object> loaded) {
		this.tableName = tableName;
		values.putAll(loaded);
		original = new LinkedHashMap<>(loaded);
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	public Long getLong(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Long ? (Long) value : Long.valueOf(value.toString());
	}

	public String getString(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Integer getInt(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Integer ? (Integer) value : Integer.valueOf(value.toString());
	}

	public Boolean getBoolean(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	public List<String> getColumns() {
		return List.copyOf(values.keySet());
	}

	boolean isNew() {
		return original == null;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
