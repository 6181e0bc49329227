// Stand-in for the host's persistence layer: a column of a table in the store.
package com.adventnet.ds.query;

public class Column {
	private final String tableAlias;
	private final String columnName;
	private String columnAlias;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		Column column = new Column(tableAlias, columnName);
		column.setColumnAlias(columnAlias);
		return column;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	String toSQL() {
		return tableAlias == null ? columnName : tableAlias + "." + columnName;
	}

	@Override
	public String toString() {
		return toSQL();
	}
}
