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

	/** The ids of the module's records already made into CIs (CILinkedInstance), as a sub-query. */
	public com.adventnet.ds.query.DerivedColumn getLinkedEntityCriteria(String entityName) throws Exception {
		com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CILinkedInstance"));
		sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CILinkedInstance", "INSTANCEID"));
		sq.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CILinkedInstance", "ENTITYNAME"), entityName, 0));
		return new com.adventnet.ds.query.DerivedColumn("INSTANCEID", sq);
	}
}
