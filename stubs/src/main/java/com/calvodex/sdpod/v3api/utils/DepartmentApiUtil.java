// Stand-in for the host's v3 API framework: departments and their sites (DepartmentDefinition).
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class DepartmentApiUtil {
	private static DepartmentApiUtil instance = null;

	public static DepartmentApiUtil getInstance() {
		if (instance == null) {
			instance = new DepartmentApiUtil();
		}
		return instance;
	}

	public Long getSite(Long deptId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID");
	}
}
