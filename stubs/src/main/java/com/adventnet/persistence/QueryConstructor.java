// Stand-in for the host's persistence layer: a select of every column of an entity's tables.
// The entities of this stand-in have one table each, so a query reads the first table.
package com.adventnet.persistence;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor {
	/** A personality is read through its main table, named like it. */
	public static SelectQuery getForPersonality(String personalityName, Criteria criteria) {
		return get(List.of(personalityName), new boolean[1], criteria);
	}

	public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria) {
		String table = (String) tableNames.get(0);
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.setCriteria(criteria);
		return sq;
	}
}
