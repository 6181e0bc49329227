// Stand-in for the host's task utilities: whether requesters may view the tasks of each request
// template, read from RequestTemplateTaskView rows of the thread's account ("1" in MSPThreadLocal);
// user-based templates only while the isUserBasedTemplatesNeeded flag is set.
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class TaskReqUtil {
	private static TaskReqUtil instance = null;

	public static TaskReqUtil getInstance() {
		if (instance == null) {
			instance = (TaskReqUtil) ServiceDeskUtil.getUtilClassInstance("TaskReqUtil", new TaskReqUtil());
		}
		return instance;
	}

	public HashMap<Long, Boolean> getCanRequesterViewTasksMap() {
		HashMap<Long, Boolean> map = new HashMap<>();
		try {
			Object account = MSPThreadLocal.get() == null ? null : MSPThreadLocal.get().get("1");
			Criteria crit = new Criteria(Column.getColumn("RequestTemplateTaskView", "ACCOUNTID"), account, QueryConstants.EQUAL);
			if (!Boolean.TRUE.equals(MSPCustomThreadLocal.get("isUserBasedTemplatesNeeded"))) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplateTaskView", "ISUSERBASED"), false, QueryConstants.EQUAL));
			}
			Iterator rows = DataAccessUtil.getInstance().get("RequestTemplateTaskView", crit).getRows("RequestTemplateTaskView");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				map.put(row.getLong("TEMPLATEID"), row.getBoolean("REQUESTERCANVIEW"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return map;
	}
}
