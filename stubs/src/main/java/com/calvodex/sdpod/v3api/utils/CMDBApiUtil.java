// Stand-in for the host's CMDB utilities: the entities that may be marked as CI come from the
// host's settings file; the plain host lets every linked instance be viewed.
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class CMDBApiUtil {
	private static CMDBApiUtil instance = null;

	public static CMDBApiUtil getInstance() throws Exception {
		if (instance == null) {
			instance = (CMDBApiUtil) ServiceDeskUtil.getUtilClassInstance("CMDBApiUtil", new CMDBApiUtil());
		}
		return instance;
	}

	public ArrayList<Long> getAllowedEntityForMarkAsCI(Long userId, APIRequest req) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		for (String name : ServiceDeskUtil.getHostSetting("cmdb.markasci.entities", "").split(",")) {
			Long id = CustomModuleUtil.getEntityID(name);
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	public boolean canViewAssociatedInstance(JSONObject linkedInstanceData, Long linkedEntityId) throws Exception {
		return true;
	}
}
