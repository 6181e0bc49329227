// Stand-in for the host's persistence layer: a sub-query used as a criteria value.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
	private final Query subQuery;

	public DerivedColumn(String columnName, Query subQuery) {
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public Query getSubQuery() {
		return subQuery;
	}
}
