/*
 * Gates the DC dashboards on the current user's roles, read without any user id argument.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * UEM (DC) helpers of the MSP edition.
 */
public class MSPDCCommonUtil {
	/** SDAdmin users and users with the ViewDCDashboard role may view the DC dashboards. */
	public static boolean isUserPermittedToViewDcDashBoard() throws Exception {
		// Either role is enough, and ViewDCDashboard is checked only without SDAdmin.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewDCDashboard");// No I18N
	}
}
