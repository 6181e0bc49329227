// Stand-in for the host's persistence layer: renders a select to SQL for the store.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public List<Join> getJoins() {
		return joins;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join join : joins) {
			tables.add(join.getReferencedTable());
		}
		return tables;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	/** The SQL text with '?' for each value added to params; allColumns selects every column of every table. */
	public String toSQL(List<Object> params, boolean allColumns) {
		StringBuilder sb = new StringBuilder("SELECT ");
		List<String> cols = new ArrayList<>();
		if (allColumns || selectColumns.isEmpty()) {
			for (Table table : getTableList()) {
				cols.add(table.getTableAlias() + ".*");
			}
		} else {
			for (Column column : selectColumns) {
				cols.add("*".equals(column.getColumnName()) ? column.getTableAlias() + ".*" : column.toSQL());
			}
		}
		sb.append(String.join(", ", cols)).append(" FROM ").append(baseTable.getTableName());
		if (!baseTable.getTableName().equals(baseTable.getTableAlias())) {
			sb.append(' ').append(baseTable.getTableAlias());
		}
		for (Join join : joins) {
			sb.append(join.toSQL(params));
		}
		if (criteria != null) {
			sb.append(" WHERE ").append(criteria.toSQL(params));
		}
		List<String> sorts = new ArrayList<>();
		for (SortColumn sort : sortColumns) {
			sorts.add(sort.toSQL());
		}
		if (!sorts.isEmpty()) {
			sb.append(" ORDER BY ").append(String.join(", ", sorts));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		List<Object> params = new ArrayList<>();
		return toSQL(params, false) + " " + params;
	}
}
