// Stand-in for the host's data sync: the entities it syncs come from the host's settings file.
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

public class DataSyncUtil {
	private static DataSyncUtil instance = null;

	/** The class the joining data names for "DataSyncUtil", else this one. */
	public static DataSyncUtil getInstance() {
		if (instance == null) {
			instance = (DataSyncUtil) ServiceDeskUtil.getUtilClassInstance("DataSyncUtil", new DataSyncUtil());
		}
		return instance;
	}

	public ArrayList getAllowedEntites() throws Exception {
		return new ArrayList<>(Arrays.asList(ServiceDeskUtil.getHostSetting("datasync.entities", "").split(",")));
	}

	/** Queues an entity's write that happened (no failure) for sync (DataSyncQueue) when data sync allows the entity. */
	public void handleModuleCRUDListener(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception {
		String module = event.request.entity.getName();
		if (getAllowedEntites().contains(module) && !event.getEntityMessages().hasFailure()) {
			Long id = event.new_beanobj != null ? event.new_beanobj.getId() : event.old_ro_beanobj == null ? event.request.entityId : event.old_ro_beanobj.getId();
			com.adventnet.persistence.Store.insert("DataSyncQueue", "MODULE", module, "ENTITYID", id, "OPERATION", event.getType().name());// No I18N
		}
	}

	public boolean isReqFromDataSync(APIRequest req) {
		return req.requestPolicy.fromDataSync;
	}
}
