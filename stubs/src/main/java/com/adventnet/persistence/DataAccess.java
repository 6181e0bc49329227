// Stand-in for the host's persistence layer: reads and writes the store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class DataAccess {
	public static DataObject constructDataObject() {
		return new DataObject();
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		return Store.select((SelectQueryImpl) query);
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException {
		Store.write(dataObject);
		return dataObject;
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		Store.write(dataObject);
		return dataObject;
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		Criteria leaf = criteria;
		while (leaf.getColumn() == null) {
			leaf = leaf.getLeftCriteria();
		}
		return delete(leaf.getColumn().getTableAlias(), criteria);
	}

	public static int delete(String tableName, Criteria criteria) throws DataAccessException {
		return Store.delete(tableName, criteria);
	}
}
