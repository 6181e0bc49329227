/*
 * Classifies MSP users by their AaaUser row and the technician check.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users of the MSP edition: requesters of the accounts and the technicians who serve them.
 */
public class MSPUserAdminUtil {
	private static MSPUserAdminUtil util = null;

	public static MSPUserAdminUtil getInstance() {
		if (util == null) {
			util = new MSPUserAdminUtil();
		}
		return util;
	}

	/** A known user who is not a technician. */
	public boolean isRequester(Long userId) throws Exception {
		// The lookup only proves the user exists. An id with no row gives false without the
		// technician check being made.
		Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");// No I18N
		return user != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}
}
