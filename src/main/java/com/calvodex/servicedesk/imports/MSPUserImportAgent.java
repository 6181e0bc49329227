/*
 * User import agent that ties users to an account. Account fields get their own category, and
 * existing users are matched within the account. The account id comes from the input or the
 * mapping, and site names are resolved from an id or a row column. Wizard access depends on
 * whether MDH is set up.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPUserImportAgent extends UserImportAgent  {

	private static final Logger LOGGER = Logger.getLogger(MSPUserImportAgent.class.getName());
	public MSPUserImportAgent(String module) {
		super(module);
	}

	@Override
	protected String getFieldCategory(String fieldName) {
		if("account".equals(fieldName)) {
		  return "accountDetails";
		}
		return super.getFieldCategory(fieldName);
	}

	/**
	 * Looks the user up twice, with and without the account. When only the lookup without an
	 * account finds someone, the import stops with error 4001; otherwise the account-scoped id is
	 * returned, possibly null.
	 */
	protected Long getUserId(String loginName, String domainName, Long accountId)
			throws Exception {
		Long userId = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, domainName, accountId);
		Long userIdWithoutAccount = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, domainName, null);

		if(userId == null && userIdWithoutAccount != null) {
			throw new SDPAPIException("sdp.msp.user.already.exist", 4001); // Existing user under different account
		}
		return userId;
	}

	public Long getAccountId(JSONObject inputJSON) {
		// Gives null when account is absent or JSON null; otherwise returns the id inside the
		// account object.
		return inputJSON.has("account") && !inputJSON.isNull("account") ? Long.valueOf((inputJSON.getJSONObject("account")).getLong("id")) : null;
	}
	
	protected void updateAccountToInputData(JSONObject inputData, Properties mapping) {
		if(!inputData.has("account")) {
			Long accountId = null;
			try {
				// A missing or non-numeric mapping value, such as null or "abc", throws
				// NumberFormatException here and is reported as account not existing.
				accountId = Long.parseLong(mapping.getProperty("account"));
			} catch(NumberFormatException e) {
				throw new RuntimeException(new SDPAPIException("sdp.msp.account.not.exist", 4001));
			}
			inputData.put("account", new JSONObject().put("id", accountId));
		}
	}

	protected String getSiteName(Properties mapping, Vector header,
			Vector rowData) {
		String siteName = null;
		if(mapping.containsKey("site")) {
			String siteValue = mapping.getProperty("site");
			// A numeric value such as "12" is treated as a site id. A non-numeric one such as
			// "Site" is treated as a column header, and the cell under it is read from rowData.
			// Other failures are logged and leave null.
			try {
				Long siteId = Long.parseLong(siteValue);
				siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
			} catch (NumberFormatException e) {
				siteName = ImportUtil.getInstance().getCellValueFromRow(header, siteValue, rowData);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while getting site name for site id "+e.getMessage());
			}
		}
		return siteName;
	}
	
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId)
			throws Exception {
		// Returns true when MDH is set up and the user has SDOrgAdmin, or when MDH is not set up
		// and the user has SDAdmin or SDAccountAdmin; otherwise false.
		if(!(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) && !(!MDHSettings.getInstance().isMDHSetup() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")))) {
			return false;
    	}
		return true;
	}
	
}
