// Stand-in for the host's asset left navigation: the plain host excludes no key.
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AssetLeftNavApiUtil {
	private static AssetLeftNavApiUtil instance = null;

	public static AssetLeftNavApiUtil getInstance() {
		if (instance == null) {
			instance = (AssetLeftNavApiUtil) ServiceDeskUtil.getUtilClassInstance("AssetLeftNavApiUtil", new AssetLeftNavApiUtil());
		}
		return instance;
	}

	/** The asset left navigation's entries (key to entry) that the calling user keeps. */
	public JSONObject getLeftNavDetails(JSONObject leftNav) throws Exception {
		JSONObject kept = new JSONObject();
		for (String key : leftNav.keySet()) {
			if (!isKeyExcluded(key, leftNav.getJSONObject(key))) {
				kept.put(key, leftNav.get(key));
			}
		}
		return kept;
	}

	protected boolean isKeyExcluded(String key, JSONObject obj) throws Exception {
		return false;
	}
}
