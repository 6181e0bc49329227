// Stand-in for the host's billing timer: where the next worklog of a request starts.
package com.adventnet.servicedesk.workorder.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class BillingTimerUtil {
	private static BillingTimerUtil instance = null;

	public static BillingTimerUtil getInstance() {
		if (instance == null) {
			instance = new BillingTimerUtil();
		}
		return instance;
	}

	/** The latest end of the request's other worklogs; the request's creation when it has none. */
	public Long getLastWorkLogTime(Long requestId, Long worklogId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		sq.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), requestId, QueryConstants.EQUAL);
		sq.setCriteria(worklogId == null ? crit : crit.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.NOT_EQUAL)));
		Long last = null;
		Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("ChargesTable");
		while (rows.hasNext()) {
			Long end = ((Row) rows.next()).getLong("ENDTIME");
			last = end != null && (last == null || end > last) ? end : last;
		}
		return last != null ? last : (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL), "CREATEDTIME");
	}
}
