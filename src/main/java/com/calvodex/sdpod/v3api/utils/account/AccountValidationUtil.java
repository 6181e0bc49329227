/*
 * Looks for an email domain among the stored AccountEmailDomains rows, optionally ignoring one
 * account's own rows, to tell whether the domain is already taken.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Checks of account values against the accounts already kept.
 */
public class AccountValidationUtil {
	private static AccountValidationUtil util = null;

	public static AccountValidationUtil getInstance() {
		if (util == null) {
			util = new AccountValidationUtil();
		}
		return util;
	}

	/** Whether another account (any account when accountId is null) already has the email domain. */
	public boolean checkExistingDomainName(String domainName, Long accountId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AccountEmailDomains", "DOMAINNAME"), domainName, QueryConstants.EQUAL);// No I18N
		if (accountId != null) {
			// Excluding the account's own rows lets an update keep its domain. For account 5,
			// "a.com" stored only on 5 gives false, but the same domain also stored on account 6
			// gives true.
			crit = crit.and(new Criteria(Column.getColumn("AccountEmailDomains", "ACCOUNTID"), accountId, QueryConstants.NOT_EQUAL));// No I18N
		}
		// Any single matching row makes the domain taken.
		return !DataAccessUtil.getInstance().get("AccountEmailDomains", crit).isEmpty();// No I18N
	}
}
