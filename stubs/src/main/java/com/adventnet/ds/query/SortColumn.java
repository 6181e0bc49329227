// Stand-in for the host's persistence layer: an ORDER BY column.
package com.adventnet.ds.query;

public class SortColumn {
	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public Column getColumn() {
		return column;
	}

	String toSQL() {
		return column.toSQL() + (ascending ? " ASC" : " DESC");
	}
}
