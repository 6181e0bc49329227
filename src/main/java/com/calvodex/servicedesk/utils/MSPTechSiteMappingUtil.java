/*
 * Narrows the site restriction applied to a technician when that technician holds the
 * SDAccountManager role: both overrides then use AccountUtil's site list for the user in place of
 * the parent's rules. All other users fall through to TechSiteMappingUtil. getInstance returns one
 * shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPTechSiteMappingUtil extends TechSiteMappingUtil{
	private static Logger logger = Logger.getLogger(MSPTechSiteMappingUtil.class.getName());
	
	/**
	 * The holder's field is set when the nested class is first initialized, and Java class
	 * initialization runs only once, so that happens on the first getInstance call.
	 */
	private static class ObjectHolder {
		public static MSPTechSiteMappingUtil instance = new MSPTechSiteMappingUtil();
	}

	public static MSPTechSiteMappingUtil getInstance() {
		return ObjectHolder.instance;
	}
	
	@Override
	public Criteria getSiteRestrictedCriteria(final Long techID, final String tableName, final String columnName) throws Exception{
		// Builds an IN criterion on the given column using the account manager's sites. The role
		// is checked for techID, not for the current session user.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", techID)){
			ArrayList userSites = AccountUtil.getInstance().getUserSites(techID);
			return new Criteria(Column.getColumn(tableName, columnName), userSites.toArray(new Object[userSites.size()]), QueryConstants.IN);
		}
		return super.getSiteRestrictedCriteria(techID, tableName, columnName);
	}
	
	@Override
	public ArrayList<Long> getAssociatedAndReferencedSites(Long techID) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", techID)) {
			return AccountUtil.getInstance().getUserSites(techID);
		}
		return super.getAssociatedAndReferencedSites(techID);
	}
}
