/*
 * Holds desk-wide MSP rules. handleTechAccMappings keeps technician-to-account mappings in step
 * with a site's technicians setting, using the private helpers to list a site's technicians, build
 * the mapping criteria, and check a technician's other sites of the account. Permission checks all
 * go through hasPermission, and boolean settings go through getGlobalconfigBooleanValue. The rest
 * are lookups of asset sharing, request and asset accounts, and worklog time rounding. The one
 * instance keeps no state, apart from the static flag set by setMspEnableCallMadeForECMSP.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Desk-wide rules of the MSP edition.
 */
public class MSPDeskUtil {
	private static MSPDeskUtil util = null;

	public static MSPDeskUtil getInstance() {
		if (util == null) {
			util = new MSPDeskUtil();
		}
		return util;
	}

	/**
	 * Keeps the technician-account mappings of a site's account in step with the site's technicians
	 * setting: the technicians of the site it takes them from (referSiteID; the site itself when it
	 * does not refer) are mapped to the account. On "update", the technicians of the site it took
	 * them from before (the old SiteConfigSettings rows) lose the mapping, unless they are among the
	 * new ones or serve another site of the account.
	 */
	public void handleTechAccMappings(Long siteId, DataObject oldSiteConfSettingDO, Long referSiteID, String operation, boolean isRefer) throws Exception {
		// A site with no account has no mappings to keep, so nothing changes.
		Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
		if (accId == null) {
			return;
		}
		// A null referSiteID gives an empty list, so no technician is added.
		List<Long> techs = getSiteTechnicians(referSiteID);
		if ("update".equals(operation) && oldSiteConfSettingDO != null) {// No I18N
			// The old technicians are those of the site named in the old "technicians" row's
			// REFERSITEID. With no such row, the old list is empty and nothing is removed.
			Row old = oldSiteConfSettingDO.getRow("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "SETTING"), "technicians", QueryConstants.EQUAL));// No I18N
			for (Long techId : getSiteTechnicians(old == null ? null : old.getLong("REFERSITEID"))) {
				// Example: site 4 of account 9 moves from refer site 2 (technicians 11 and 12) to
				// refer site 3 (12 and 13). Technician 11 loses the account 9 mapping unless
				// another site of account 9 lists him; 12 is kept.
				if (!techs.contains(techId) && !servesOtherSiteOfAccount(techId, accId, siteId)) {
					DataAccessUtil.getInstance().delete(techAccCriteria(techId, accId));
				}
			}
		}
		for (Long techId : techs) {
			// A mapping row is added only when none exists, so running this twice creates no
			// duplicates.
			if (DataAccessUtil.getInstance().get("TechnicianAccountMapping", techAccCriteria(techId, accId)).isEmpty()) {// No I18N
				Row row = new Row("TechnicianAccountMapping");// No I18N
				row.set("USERID", techId);
				row.set("ACCOUNTID", accId);
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				dobj.addRow(row);
				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}

	private Criteria techAccCriteria(Long techId, Long accId) {
		return new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), techId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));// No I18N
	}

	private List<Long> getSiteTechnicians(Long siteId) throws Exception {
		List<Long> techs = new ArrayList<>();
		// A null site gives an empty list without a query.
		if (siteId != null) {
			Iterator<Row> rows = DataAccessUtil.getInstance().get("TechSiteMapping", new Criteria(Column.getColumn("TechSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL)).getRows("TechSiteMapping");// No I18N
			while (rows.hasNext()) {
				techs.add(rows.next().getLong("TECHNICIANID"));
			}
		}
		return techs;
	}

	private boolean servesOtherSiteOfAccount(Long techId, Long accId, Long siteId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TechSiteMapping"));// No I18N
		sq.addJoin(new Join("TechSiteMapping", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));// No I18N
		// The site being changed is left out, so only the technician's other sites of the same
		// account keep the mapping.
		sq.setCriteria(new Criteria(Column.getColumn("TechSiteMapping", "TECHNICIANID"), techId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("TechSiteMapping", "SITEID"), siteId, QueryConstants.NOT_EQUAL)));// No I18N
		return !DataAccessUtil.getInstance().get(sq).isEmpty();
	}

	/** A global setting read as a boolean; the default when it is not set. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
		// Boolean.parseBoolean gives true only for "true" in any case; any other stored text, such
		// as "yes", gives false rather than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	/**
	 * Rounds a time in milliseconds to a block of minutes: up to the next block, or to the
	 * nearest one. No block (null or 0) leaves the time as it is.
	 */
	public Long roundOff(Long timeInMillis, Long blockInMinutes, boolean roundUp) {
		// A zero or negative block, like null, returns the time unchanged.
		if (timeInMillis == null || blockInMinutes == null || blockInMinutes <= 0) {
			return timeInMillis;
		}
		long block = blockInMinutes * 60000;
		// For 7 minutes (420000 ms) and a 5-minute block (300000 ms), rounding up gives (420000 +
		// 299999) / 300000 = 2 blocks, which is 10 minutes. Rounding to the nearest gives (420000
		// + 150000) / 300000 = 1 block, which is 5 minutes.
		long blocks = roundUp ? (timeInMillis + block - 1) / block : (timeInMillis + block / 2) / block;
		return blocks * block;
	}

	/** Admins, and users holding the role named after the permission. */
	private boolean hasPermission(String role) throws Exception {
		// SDAdmin is checked first, so admins pass for every permission whatever roles they hold.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole(role);// No I18N
	}

	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		return hasPermission("ViewBillingContract");// No I18N
	}

	public boolean hasPermissionToMarkAWorklogBilled() throws Exception {
		return hasPermission("MarkWorklogBilled");// No I18N
	}

	public boolean hasPermissionToAssociateContract() throws Exception {
		return hasPermission("AssociateContract");// No I18N
	}

	public boolean canModifyIsBillableWorkLogField() throws Exception {
		return hasPermission("ModifyWorklogBillable");// No I18N
	}

	/** The setting (WorkLog, ChangeContractAtWorklogLevel) that lets a worklog take another contract. */
	public boolean canChangeContractAtWorklogLevel() throws Exception {
		return getGlobalconfigBooleanValue("WorkLog", "ChangeContractAtWorklogLevel", false);// No I18N
	}

	/** Whether adding from this place (WorklogAddition ...) marks the first response by default. */
	public boolean isFirstRespChecked(String place) throws Exception {
		return getGlobalconfigBooleanValue("FirstResponse", place, false);// No I18N
	}

	/** The account that owns an asset (ResourceAccountMapping), or null. */
	public Long getAssetAccountID(Long assetId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ResourceAccountMapping", new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), assetId, QueryConstants.EQUAL), "ACCOUNTID");// No I18N
	}

	/** The assets shared with an account (ShareAssetsToAccountMapping): among the given ones, or all when none are given. */
	public Vector<Long> getSharedAssets(Long accountId, Object[] assetIds) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);// No I18N
		// With null asset ids the criteria covers every asset shared with the account.
		if (assetIds != null) {
			crit = crit.and(new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"), Arrays.asList(assetIds), QueryConstants.IN));// No I18N
		}
		Vector<Long> shared = new Vector<Long>();
		Iterator rows = DataAccessUtil.getInstance().get("ShareAssetsToAccountMapping", crit).getRows("ShareAssetsToAccountMapping");// No I18N
		while (rows.hasNext()) {
			shared.add(((Row) rows.next()).getLong("RESOURCEID"));
		}
		return shared;
	}

	/** Rows of the table (by its alias) whose RESOURCEID is an asset shared with the account. */
	public Criteria getShareAssetCriteria(Long accountId, String tableAlias) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ShareAssetsToAccountMapping"));// No I18N
		sq.addSelectColumn(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"));// No I18N
		sq.setCriteria(new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));// No I18N
		// Nothing is run here: the subquery of shared RESOURCEIDs is evaluated as part of the
		// query that uses this criteria.
		return new Criteria(Column.getColumn(tableAlias, "RESOURCEID"), new com.adventnet.ds.query.DerivedColumn("RESOURCEID", sq), QueryConstants.IN);// No I18N
	}

	/**
	 * Whether v3 API results are scoped to the calling user's accounts: under the MSP licence, for
	 * every user but SDAdmin users, who see every account; for them too when includeAdmins.
	 */
	public boolean isAccountScopingNeededForV3API(boolean includeAdmins) throws Exception {
		// Without the MSP licence the answer is always false. With it, the answer is false only
		// for an SDAdmin user when includeAdmins is false.
		return ServiceDeskUtil.isMSPLicense() && (includeAdmins || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));// No I18N
	}

	/** The account the UEM server is called for: the thread's current account, or null. */
	public Long getCurrentAccountForECMSP() {
		// Reads AccountThreadLocal, which is not the same as the MSPThreadLocal account that the
		// template scoping uses.
		return com.calvodex.servicedesk.utils.AccountThreadLocal.getAccountId();
	}

	/** Whether the call that enables the MSP edition in the UEM server has been made. */
	private static boolean mspEnableCallMadeForECMSP = false;

	public void setMspEnableCallMadeForECMSP(boolean made) {
		mspEnableCallMadeForECMSP = made;
	}

	/** The account of a request (WorkOrderAccountMapping), or null. */
	public Long getWOAccountId(Long woId) throws Exception {
		// A request with no account mapping gives null.
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL), "ACCOUNTID");// No I18N
	}
}
