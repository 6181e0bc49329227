// Stand-in for the host's user administration: a user's department (AaaUser.DEPTID).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

public class UserAdminUtil {
	private static UserAdminUtil instance = null;

	public static UserAdminUtil getInstance() {
		if (instance == null) {
			instance = new UserAdminUtil();
		}
		return instance;
	}

	public Long getUserDepartment(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0), "DEPTID");
	}
}
