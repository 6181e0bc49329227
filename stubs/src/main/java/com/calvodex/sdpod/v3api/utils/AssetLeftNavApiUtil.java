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

	protected boolean isKeyExcluded(String key, JSONObject obj) throws Exception {
		return false;
	}
}
