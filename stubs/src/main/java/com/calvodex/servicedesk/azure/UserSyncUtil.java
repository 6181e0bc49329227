// Stand-in for the host's user sync. Azure AD stays outside: a one-time import reports the users
// it would import, with the data its Azure AD sync util gives each, and writes nothing.
package com.calvodex.servicedesk.azure;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class UserSyncUtil {
	private static UserSyncUtil instance = null;

	/** The class the joining data names for "UserSyncUtil", else this one. */
	public static UserSyncUtil getInstance() throws Exception {
		if (instance == null) {
			instance = (UserSyncUtil) ServiceDeskUtil.getUtilClassInstance("UserSyncUtil", new UserSyncUtil());
		}
		return instance;
	}

	protected SDPAzureADSyncUtil getSDPAzureADSyncUtil() throws Exception {
		return new SDPAzureADSyncUtil();
	}

	/** The id of the account a domain's data (the domain, or a token answer holding it) belongs to, or null. */
	public Long getDomainAccountId(JSONObject domainData) throws Exception {
		return getAzureDomainAccountIdForMSP(domainData);
	}

	/** No account of its own. */
	protected Long getAzureDomainAccountIdForMSP(JSONObject domainData) throws Exception {
		return null;
	}

	/** The users (comma separated names) a one-time import from the domain would bring in. */
	public JSONObject azureOneTimeImport(Long domainID, String userNames) throws Exception {
		JSONArray users = new JSONArray();
		for (String name : userNames.split(",")) {
			if (!name.isBlank()) {
				users.put(getSDPAzureADSyncUtil().getUserData(name.trim()));
			}
		}
		return new JSONObject().put("domain_id", domainID).put("users", users);
	}
}
