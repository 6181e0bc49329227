// Stand-in for the host's survey rule utilities: the work-order query rules run on (with the
// request's products and its requester's postal address), the requests a rule picks, the field a
// criteria names, and the values a rule may pick.
package com.calvodex.servicedesk.survey.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class CommonRuleUtil {
	private static CommonRuleUtil instance = null;

	/** The class the joining data names for "CommonRuleUtil", else this one. */
	public static CommonRuleUtil getInstance() throws Exception {
		if (instance == null) {
			instance = (CommonRuleUtil) ServiceDeskUtil.getUtilClassInstance("CommonRuleUtil", new CommonRuleUtil());
		}
		return instance;
	}

	/** The requests a rule picks: its column against the comma-separated values (a "Boolean" rule through getCritForPOC); null for an unknown code. */
	public DataObject getRequestsForRule(int prop, String criteriaValue) throws Exception {
		Object[] ruleCrit = getRuleCrit(prop);
		if (ruleCrit == null) {
			return null;
		}
		Column column = (Column) ruleCrit[0];
		Object[] values = criteriaValue.split(",");
		if ("int".equals(ruleCrit[1])) {
			values = java.util.Arrays.stream(values).map(value -> Long.valueOf((String) value)).toArray();
		}
		SelectQueryImpl sql = createSelectQuery();
		sql.setCriteria("Boolean".equals(ruleCrit[1]) ? getCritForPOC(criteriaValue, column) : new Criteria(column, values, QueryConstants.IN));
		return DataAccess.get(sql);
	}

	/** No rule codes of its own: {column, type name} of none. */
	public Object[] getRuleCrit(int prop) throws Exception {
		return null;
	}

	/** No "Boolean" rules of its own. */
	public Criteria getCritForPOC(String criteriaValue, Column column) throws Exception {
		return null;
	}

	public SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addJoin(new Join("WorkOrder", "WorkOrder_Product", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("WorkOrder", "AaaPostalAddress", new String[] { "REQUESTERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		return sql;
	}

	/** The field a criteria is on: its column's name in lower case. */
	public String getSelectValue(Criteria crit) throws Exception {
		return crit.getColumn().getColumnName().toLowerCase();
	}

	/** {"value", "name"} of each row of the table whose id is among the values (matching the criteria, when given). */
	public JSONArray getCriteriaValues(String tableName, Criteria criteria, String idColumn, String nameColumn, ArrayList values) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(tableName, idColumn), values.toArray(), QueryConstants.IN).and(criteria);
		JSONArray result = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(tableName, crit).getRows(tableName);
		while (rows.hasNext()) {
			Row row = rows.next();
			result.put(new JSONObject().put("value", row.getString(idColumn)).put("name", row.get(nameColumn)));
		}
		return result;
	}
}
