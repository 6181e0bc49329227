// Stand-in for the host's UEM (DC) bundling: the configured API key, and technicians added as
// users of the UEM server.
package com.calvodex.servicedesk.asset.util;

import java.util.HashMap;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

public class DCBundlingUtil {
	public static final String DC_USER_AGENT = "ServiceDesk";
	private static DCBundlingUtil instance = null;

	/** The class the joining data names for "DCBundlingUtil", else this one. */
	public static DCBundlingUtil getInstance() {
		if (instance == null) {
			instance = (DCBundlingUtil) ServiceDeskUtil.getUtilClassInstance("DCBundlingUtil", new DCBundlingUtil());
		}
		return instance;
	}

	public static String getDCAPIKey() throws Exception {
		return DCCommonUtil.getInstance().getDCApiKey();
	}

	/** Adds the technician (login name and domain) as a user of the UEM server; whether the server took it. */
	public boolean syncTechToDC(Long userId) throws Exception {
		Object loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
		if (loginName == null) {
			return false;
		}
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", getDCAPIKey());
		headers.put("User-Agent", DC_USER_AGENT);
		String domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
		// A local user ("_" or "-") goes without a domain, as the channel asks for its key.
		JSONObject user = new JSONObject().put("user", loginName).put("domain", "_".equals(domain) || "-".equals(domain) ? null : domain);
		JSONObject response = (JSONObject) DCAPIChannel.getInstance().performHttpPost("/api/1.4/userManagement/users/addSDPUser", headers, null, new StringEntity(user.toString(), ContentType.APPLICATION_JSON));
		return "success".equals(response.optString("status"));
	}
}
