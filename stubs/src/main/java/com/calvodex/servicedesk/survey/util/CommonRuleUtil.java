// Stand-in for the host's survey rule utilities: the work-order query rules run on, the field a
// criteria names, and the values a rule may pick.
package com.calvodex.servicedesk.survey.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class CommonRuleUtil {
	public SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		return sql;
	}

	/** The field a criteria is on: its column's name in lower case. */
	public String getSelectValue(Criteria crit) throws Exception {
		return crit.getColumn().getColumnName().toLowerCase();
	}

	/** {"value", "name"} of each row of the table whose id is among the values (matching the criteria, when given). */
	public JSONArray getCriteriaValues(String tableName, Criteria criteria, String idColumn, String nameColumn, ArrayList values) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(tableName, idColumn), values.toArray(), 8).and(criteria);
		JSONArray result = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(tableName, crit).getRows(tableName);
		while (rows.hasNext()) {
			Row row = rows.next();
			result.put(new JSONObject().put("value", row.getString(idColumn)).put("name", row.get(nameColumn)));
		}
		return result;
	}
}
