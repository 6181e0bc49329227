/*
 * Checks a user's approval status as stored in AaaUser.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Users as the MSP edition's API sees them.
 */
public class MSPUserAPIUtil {
	private static MSPUserAPIUtil util = null;

	public static MSPUserAPIUtil getInstance() {
		if (util == null) {
			util = new MSPUserAPIUtil();
		}
		return util;
	}

	/** A user who signed up and still waits for approval (status UNAPPROVED). */
	public boolean isUnApprovedUser(Long userId) throws Exception {
		// The constant is on the left of equals, so an unknown user or a null STATUS gives false
		// instead of throwing. The match is case-sensitive.
		return "UNAPPROVED".equals(DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "STATUS"));// No I18N
	}
}
