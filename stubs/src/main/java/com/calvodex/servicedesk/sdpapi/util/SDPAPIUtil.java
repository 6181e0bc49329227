// Stand-in for the host's API utilities: users by login name and domain (AaaLogin).
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class SDPAPIUtil {
	private static SDPAPIUtil instance = null;

	public static SDPAPIUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIUtil();
		}
		return instance;
	}

	/**
	 * The user with the login name in the domain (none: a login without one), any case; with an
	 * account, only a requester or technician of that account. Null when there is none.
	 */
	public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		Iterator<Row> rows = DataAccessUtil.getInstance().get("AaaLogin", crit).getRows("AaaLogin");
		while (rows.hasNext()) {
			Long userId = rows.next().getLong("USER_ID");
			if (accountId == null) {
				return userId;
			}
			for (String table : new String[] { "RequesterAccountMapping", "TechnicianAccountMapping" }) {
				Criteria accCrit = new Criteria(Column.getColumn(table, "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "ACCOUNTID"), accountId, QueryConstants.EQUAL));
				if (!DataAccessUtil.getInstance().get(table, accCrit).isEmpty()) {
					return userId;
				}
			}
		}
		return null;
	}
}
