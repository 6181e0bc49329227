// Stand-in for the host's admin home page: the ids of the host's own admin settings, listed in
// the host's settings file (admin.settings); an entry is given by its id.
package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AdminSettingsUtil {
	private static AdminSettingsUtil instance = null;

	/** The class the joining data names for "AdminSettingsUtil", else this one. */
	public static AdminSettingsUtil getInstance() {
		if (instance == null) {
			instance = (AdminSettingsUtil) ServiceDeskUtil.getUtilClassInstance("AdminSettingsUtil", new AdminSettingsUtil());
		}
		return instance;
	}

	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
		JSONArray configList = new JSONArray();
		for (String id : ServiceDeskUtil.getHostSetting("admin.settings", "").split(",")) {
			if (!id.isBlank()) {
				configList.put(constructConfig(id, "/app#/admin/" + id, id));
			}
		}
		return new JSONObject().put("admin_settings", configList);
	}

	protected String constructConfig(String configName, String configUrl, String id) throws Exception {
		return id;
	}
}
