/*
 * Finds the account that owns a project by reading ACCOUNTID from the ProjectAccountMapping row
 * whose PROJECTID equals the given id.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The accounts projects are kept for.
 */
public class MSPProjectConfigUtil {
	private static MSPProjectConfigUtil util = null;

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static MSPProjectConfigUtil getInstance() {
		if (util == null) {
			util = new MSPProjectConfigUtil();
		}
		return util;
	}

	/** The account the project belongs to (ProjectAccountMapping), or null. */
	public Long getProjectAccountID(Long projectId) throws Exception {
		// The EQUAL criteria on PROJECTID selects the mapping row. The cast needs the ACCOUNTID
		// value to come back as a Long.
		return (Long) DBUtilities.getInstance().getResultObject("ProjectAccountMapping", new Criteria(Column.getColumn("ProjectAccountMapping", "PROJECTID"), projectId, QueryConstants.EQUAL), "ACCOUNTID");// No I18N
	}
}
