// Stand-in for the host's Azure AD sync (Azure AD stays outside): the data a user is imported with.
package com.calvodex.servicedesk.azure;

import org.json.JSONObject;

public class SDPAzureADSyncUtil {
	public JSONObject getUserData(String userName) throws Exception {
		return new JSONObject().put("login_name", userName);
	}
}
