/*
 * Answers whether an API user may see every account's data, by that user's SDAdmin role alone.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Admin rules of the MSP edition's API.
 */
public class MSPAPIAdminUtil {
	private static MSPAPIAdminUtil util = null;

	public static MSPAPIAdminUtil getInstance() {
		if (util == null) {
			util = new MSPAPIAdminUtil();
		}
		return util;
	}

	/** Only SDAdmin users see the data of every account; others see their own accounts'. */
	public boolean canUserViewAll(Long userId) throws Exception {
		// Technicians without SDAdmin get false here, whatever other roles they hold.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);// No I18N
	}
}
