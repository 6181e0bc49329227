// Stand-in for the host's user administration: a user's department (AaaUser.DEPTID).
package com.adventnet.servicedesk.setup.util;


public class UserAdminUtil {
	private static UserAdminUtil instance = null;

	public static UserAdminUtil getInstance() {
		if (instance == null) {
			instance = new UserAdminUtil();
		}
		return instance;
	}

	public Long getUserDepartment(Long userId) throws Exception {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserDeptID(userId);
	}
}
