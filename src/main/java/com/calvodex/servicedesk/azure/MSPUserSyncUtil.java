/*
 * Adapts the Azure user sync to a multi-account setup. It finds the account an Azure domain is
 * mapped to and stores that account id in MSPThreadLocal under key "1" before the parent's
 * one-time import runs. It also strips department and reporting-to values from user input when the
 * target is outside what a portal technician may set. setAccountInThreadLocalForAzureImport uses
 * the lazily created singleton from getInstance to do the domain lookup.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPUserSyncUtil extends UserSyncUtil {
	
	private static final Logger LOGGER = Logger.getLogger(MSPUserSyncUtil.class.getName());
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static MSPUserSyncUtil userSyncUtil = null;
	public static MSPUserSyncUtil getInstance() throws Exception {
		if(userSyncUtil == null) {
			userSyncUtil = new MSPUserSyncUtil();
		}
		return userSyncUtil;
	}
	/**
	 * Supplies the MSP-specific Azure AD sync helper, building a new MSPAzureADSyncUtil on each
	 * call.
	 */
	protected SDPAzureADSyncUtil getSDPAzureADSyncUtil() throws Exception {
		return new MSPAzureADSyncUtil();

	}
	/**
	 * Reads AzureDomainAccountMapping for the domain and returns ACCOUNTID from the first matching
	 * row. It returns null when domainId is null or no row matches.
	 */
	public Long getAzureDomainAccountId(Long domainId) throws Exception {
		if(domainId != null) {
			Criteria criteria = new Criteria(Column.getColumn("AzureDomainAccountMapping", "DOMAINID"), domainId, QueryConstants.EQUAL);
			DataObject domainDO = DataAccessUtil.getInstance().get("AzureDomainAccountMapping", criteria);
			if(domainDO.containsTable("AzureDomainAccountMapping")) {
				Row row = domainDO.getFirstRow("AzureDomainAccountMapping");
				return row.getLong("ACCOUNTID");
			}
		}
		return null;
	}
	/**
	 * Accepts either a wrapper holding get_access_token.azure_domain or the domain object itself.
	 * An embedded account.id wins; otherwise the domain id goes through the mapping table. For
	 * example, {"get_access_token":{"azure_domain":{"id":5}}} with no account leads to
	 * getAzureDomainAccountId(5).
	 */
	protected Long getAzureDomainAccountIdForMSP(JSONObject domainData) throws Exception {
		JSONObject domainObj = domainData;
		if(domainData.has("get_access_token") && !domainData.isNull("get_access_token") && domainData.getJSONObject("get_access_token").has("azure_domain") && !domainData.getJSONObject("get_access_token").isNull("azure_domain")) {
			domainObj = domainData.getJSONObject("get_access_token").getJSONObject("azure_domain");
		}
		if(domainObj.has("account") && !domainObj.isNull("account")) {
			JSONObject accObj = domainObj.getJSONObject("account");
			if(accObj.has("id") && !accObj.isNull("id")) {
				return accObj.getLong("id");
			}
		}
		if(domainObj.has("id") && !domainObj.isNull("id")) {
			return getAzureDomainAccountId(domainObj.getLong("id"));
		}
		return null;
	}
	@Override
	public JSONObject azureOneTimeImport(Long domainID, String userNames) throws Exception {
		// The account is put into the thread local first, so the parent import already sees it
		// when it runs.
		setAccountInThreadLocalForAzureImport(domainID);		
		return super.azureOneTimeImport(domainID, userNames);
	}
	/**
	 * If the domain id is null or has no mapped account, the thread-local map is left unchanged.
	 */
	public void setAccountInThreadLocalForAzureImport(Long domainID) throws Exception {		
		if(domainID != null) {
			Long accId = MSPUserSyncUtil.getInstance().getAzureDomainAccountId(domainID);
			if(accId != null) {
				HashMap map = MSPThreadLocal.get();
				// Key "1" holds the current account id as a string; MSPContractUtil reads and
				// writes the same key.
				map.put("1", accId.toString());
				MSPThreadLocal.set(map);
			}
		}		
	}
	/**
	 * Only portal technicians of the default helpdesk are filtered; anyone else's input is
	 * returned untouched. The same JSONObject is changed in place and returned.
	 */
	public JSONObject handleInputDataForMSP(JSONObject userInputData, Long userId) throws Exception {
		if(!MDHUsers.getInstance().isPortalTechnician(userId, MDHSettings.getInstance().getDefaultHelpdeskId())){
			return userInputData;
		}
		if(userInputData.has("department") && !userInputData.isNull("department")) {
			// The department is kept only when it differs from the user's current one and its site
			// belongs to the MSP organization account. It is removed in every other case: missing
			// id, unchanged department (user in 10 sends 10), site with no account, or another
			// account.
			boolean removeDept = true;
			JSONObject deptJson = userInputData.getJSONObject("department");
			if(deptJson.has("id") && !deptJson.isNull("id")) {
				long deptId = deptJson.getLong("id");
				Long preDeptId = UserAdminUtil.getInstance().getUserDepartment(userId);
				if(!Long.valueOf(deptId).equals(preDeptId)) {
					Long siteId = DepartmentApiUtil.getInstance().getSite(deptId);
					if(siteId != null) {
						Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
						if(accId != null && accId.equals(AccountUtil.getInstance().getMSPOrganization())) {
							removeDept = false;
						}
					}
				}
			}
			if(removeDept) {
				userInputData.remove("department");
			}
		}
		if(userInputData.has("reporting_to") && !userInputData.isNull("reporting_to")) {
			// reporting_to survives only when the referenced user is also a portal technician; a
			// missing id also removes it.
			boolean removeReportingTo = true;
			JSONObject reportingToJson = userInputData.getJSONObject("reporting_to");
			if(reportingToJson.has("id") && !reportingToJson.isNull("id")) {
				long repToId = reportingToJson.getLong("id");
				if(MDHUsers.getInstance().isPortalTechnician(repToId, MDHSettings.getInstance().getDefaultHelpdeskId())) {
					removeReportingTo = false;
				}
			}
			if(removeReportingTo) {
				userInputData.remove("reporting_to");
			}
		}
		return userInputData;		
	}
}
