/*
 * Lists the account groups flagged global as small JSON objects, reading the AccountGroup table
 * through DataAccessUtil; the one instance has no state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account groups: named sets of accounts; a global group takes in every account.
 */
public class MSPAccountGroupUtil {
	private static MSPAccountGroupUtil util = null;

	public static MSPAccountGroupUtil getInstance() {
		if (util == null) {
			util = new MSPAccountGroupUtil();
		}
		return util;
	}

	/** The global account groups, each as {"id", "name"}. */
	public JSONArray getGlobalAGs() throws Exception {
		JSONArray groups = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("AccountGroup", new Criteria(Column.getColumn("AccountGroup", "ISGLOBAL"), Boolean.TRUE, QueryConstants.EQUAL)).getRows("AccountGroup");// No I18N
		while (rows.hasNext()) {
			Row row = rows.next();
			// Each group becomes {"id": GROUPID, "name": GROUPNAME}. An empty array is returned
			// when no group is global.
			groups.put(new JSONObject().put("id", row.get("GROUPID")).put("name", row.get("GROUPNAME")));// No I18N
		}
		return groups;
	}
}
