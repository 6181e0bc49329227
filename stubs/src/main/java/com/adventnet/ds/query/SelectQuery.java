// Stand-in for the host's persistence layer: a select over the store's tables.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	List<Table> getTableList();

	void addSortColumn(SortColumn sortColumn);
}
