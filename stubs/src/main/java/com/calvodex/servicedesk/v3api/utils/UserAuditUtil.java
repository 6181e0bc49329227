// Stand-in for the host's user audit: each entry is a row of the store.
package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class UserAuditUtil {
	private static UserAuditUtil instance = null;

	public static UserAuditUtil getInstance() {
		if (instance == null) {
			instance = new UserAuditUtil();
		}
		return instance;
	}

	public void addUserAuditLogs(JSONObject auditObject, Long userId) throws Exception {
		Store.insert("UserAudit", "USERID", userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId, "MODULE", auditObject.optString("module"), "ENTITYID", auditObject.opt("entityId"), "ACTION", auditObject.optString("action"), "AUDITTIME", System.currentTimeMillis());
	}
}
