// Stand-in for the host's persistence layer: a join between two tables of the store.
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final Criteria criteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.joinType = joinType;
		Criteria crit = null;
		for (int i = 0; i < baseColumns.length; i++) {
			Criteria c = new Criteria(Column.getColumn(baseTable.getTableAlias(), baseColumns[i]), Column.getColumn(referencedTable.getTableAlias(), referencedColumns[i]), QueryConstants.EQUAL);
			crit = crit == null ? c : crit.and(c);
		}
		this.criteria = crit;
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	String toSQL(java.util.List<Object> params) {
		String table = referencedTable.getTableName() + (referencedTable.getTableName().equals(referencedTable.getTableAlias()) ? "" : " " + referencedTable.getTableAlias());
		return (joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + table + " ON " + criteria.toSQL(params);
	}
}
