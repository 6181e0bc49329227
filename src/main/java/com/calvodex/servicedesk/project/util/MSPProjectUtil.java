/*
 * Decides account visibility for a user. It asks AccountUtil for the user's accounts or requester
 * account, and ServiceDeskUtil for the SDAdmin role.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Project rules of the MSP edition: who may see the records of an account.
 */
public class MSPProjectUtil {
	private static MSPProjectUtil util = null;

	public static MSPProjectUtil getInstance() {
		if (util == null) {
			util = new MSPProjectUtil();
		}
		return util;
	}

	/**
	 * Whether the user may see the account's records: SDAdmin users and the account's own
	 * requesters; with checkTechnicianAccounts, also the technicians who serve the account.
	 */
	public boolean validateRequesterAndAccount(Long userId, Long accountId, boolean checkTechnicianAccounts) throws Exception {
		// With the flag set, the role is never consulted: only membership in getUserAccounts
		// counts, so an SDAdmin not mapped to the account gets false.
		if (checkTechnicianAccounts) {
			return AccountUtil.getInstance().getUserAccounts(userId).contains(accountId);
		}
		// A null accountId fails the requester branch, so it passes only for SDAdmin users.
		// Calling equals on accountId keeps a null requester account from matching.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || (accountId != null && accountId.equals(AccountUtil.getInstance().getRequesterAccount(userId)));// No I18N
	}
}
