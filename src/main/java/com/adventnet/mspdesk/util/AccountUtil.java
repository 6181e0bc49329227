package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

/**
 * Accounts of the MSP edition: the customers a service desk serves, their users and settings.
 */
public class AccountUtil {
	private static final Logger LOGGER = Logger.getLogger(AccountUtil.class.getName());
	private static AccountUtil util = null;

	public static AccountUtil getInstance() {
		if (util == null) {
			util = new AccountUtil();
		}
		return util;
	}

	/**
	 * SDAdmin users may open every account; others only the accounts they are mapped to as a
	 * technician or a requester.
	 */
	public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		if (userId == null) {
			return false;
		}
		if (sdUtil.isUserContainsRole("SDAdmin")) {// No I18N
			return true;
		}
		Long accId = Long.valueOf(accountId);
		for (String table : new String[] { "TechnicianAccountMapping", "RequesterAccountMapping" }) {// No I18N
			Criteria crit = new Criteria(Column.getColumn(table, "USERID"), userId, 0).and(new Criteria(Column.getColumn(table, "ACCOUNTID"), accId, 0));
			if (!DataAccessUtil.getInstance().get(table, crit).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** The global setting (MSP, ChangeMSPAccount) that lets admins move records across accounts. */
	public boolean isChangeMSPAccountEnabled() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSP", "ChangeMSPAccount");// No I18N
	}
}
