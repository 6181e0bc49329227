// Stand-in for the host's timesheets: the timesheet a worklog is in, and whether it is submitted or approved.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class TimesheetUtil {
	private static TimesheetUtil instance = null;

	public static TimesheetUtil getInstance() {
		if (instance == null) {
			instance = new TimesheetUtil();
		}
		return instance;
	}

	public Long getWorklogTimesheetId(Long worklogId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("TimesheetToCharge", new Criteria(Column.getColumn("TimesheetToCharge", "CHARGEID"), worklogId, QueryConstants.EQUAL), "TIMESHEETID");
	}

	public boolean checkIsTimesheetSubmittedOrApproved(Long timesheetId) throws Exception {
		Object status = timesheetId == null ? null : DBUtilities.getInstance().getResultObject("Timesheet", new Criteria(Column.getColumn("Timesheet", "TIMESHEETID"), timesheetId, QueryConstants.EQUAL), "STATUS");
		return "Submitted".equals(status) || "Approved".equals(status);
	}
}
