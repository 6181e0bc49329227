// Stand-in for the host's core utilities: the store reads and writes the layer calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DataAccessUtil {
	private static DataAccessUtil instance = null;

	public static DataAccessUtil getInstance() {
		if (instance == null) {
			instance = new DataAccessUtil();
		}
		return instance;
	}

	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception {
		return DataAccess.update(dataObject);
	}

	public int delete(Criteria criteria) throws Exception {
		return DataAccess.delete(criteria);
	}
}
