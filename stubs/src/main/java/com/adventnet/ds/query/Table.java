// Stand-in for the host's persistence layer: a table of the in-memory store.
package com.adventnet.ds.query;

import java.util.Objects;

public class Table {
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Table && tableName.equalsIgnoreCase(((Table) obj).tableName) && tableAlias.equalsIgnoreCase(((Table) obj).tableAlias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName.toUpperCase(), tableAlias.toUpperCase());
	}

	@Override
	public String toString() {
		return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
