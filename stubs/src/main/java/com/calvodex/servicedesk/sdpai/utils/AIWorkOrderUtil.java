// Stand-in for the host's AI work-order utilities: the query of the work orders an AI module
// learns from (every WorkOrder row here).
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;

public class AIWorkOrderUtil {
	private static AIWorkOrderUtil instance = null;

	protected AIWorkOrderUtil() {
	}

	/** The class the joining data names for "AIWORKORDER_UTIL", else this one. */
	public static AIWorkOrderUtil getInstance() {
		if (instance == null) {
			instance = (AIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", new AIWorkOrderUtil());
		}
		return instance;
	}

	protected SelectQueryImpl getQuery(QueryInfo info, ZiaPredictionModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		return sq;
	}

	/** The work orders the AI module learns from, as the edition's query selects them. */
	public DataObject getWorkOrders(QueryInfo info, ZiaPredictionModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
		return DataAccessUtil.getInstance().get(getQuery(info, aimodule, operation, isDataSetRequired));
	}
}
