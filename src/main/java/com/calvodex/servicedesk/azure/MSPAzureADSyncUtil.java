/*
 * Puts the thread's account into the user data the base sync builds, as {"account":{"id":...}}.
 * With no account on the thread, the data is returned as the base class made it.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

import org.json.JSONObject;

/**
 * Azure AD sync of the MSP edition: users are imported under the account on the thread.
 */
public class MSPAzureADSyncUtil extends SDPAzureADSyncUtil {

	@Override
	public JSONObject getUserData(String userName) throws Exception {
		JSONObject userData = super.getUserData(userName);
		Long accId = MSPThreadLocal.getAccountId();
		if (accId != null) {
			userData.put("account", new JSONObject().put("id", accId));
		}
		return userData;
	}
}
