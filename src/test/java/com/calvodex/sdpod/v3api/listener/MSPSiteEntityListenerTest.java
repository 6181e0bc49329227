package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPSiteEntityListenerTest extends StoreTestSupport {

	private static EntityBeanObject site(Long referSite) {
		JSONObject technicians = referSite == null ? new JSONObject().put("mode", "own") : new JSONObject().put("mode", "refer").put("site", new JSONObject().put("id", referSite));
		return new EntityBeanObject("site", new JSONObject().put("id", 20L).put("deleted", false).put("settings", new JSONObject().put("technicians", technicians)));
	}

	private static int mappings(long techId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), techId, 0).and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), 5L, 0));
		return DataAccess.get("TechnicianAccountMapping", crit).size("TechnicianAccountMapping");
	}

	@Test
	void techniciansOfTheReferredSiteServeTheSiteAccount() throws Exception {
		Store.insert("AccountSiteMapping", "ACCOUNTID", 5L, "SITEID", 20L);
		rows("TechSiteMapping", "TECHNICIANID", "SITEID", 100L, 21L, 200L, 22L);
		EntityListener listener = Entity.getByName("site").getListenerInstance();
		APIRequest add = new APIRequest("site", EntityOperation.ADD, null, null, null);
		listener.afterDBEvent(new EntityEvent(EventType.ADD, add, site(21L), null));
		assertEquals(1, mappings(100));

		Store.insert("SiteConfigSettings", "SITEID", 20L, "SETTING", "technicians", "REFERSITEID", 21L);
		APIRequest update = new APIRequest("site", EntityOperation.UPDATE, 20L, null, null);
		listener.beforeDBEvent(new EntityEvent(EventType.UPDATE, update, site(22L), site(22L)));
		assertEquals(0, mappings(200));
		listener.beforeDBEvent(new EntityEvent(EventType.UPDATE, update, site(22L), site(21L)));
		assertEquals(0, mappings(100));
		assertEquals(1, mappings(200));

		DataAccess.delete("SiteConfigSettings", null);
		Store.insert("SiteConfigSettings", "SITEID", 20L, "SETTING", "technicians", "REFERSITEID", 22L);
		Store.insert("AccountSiteMapping", "ACCOUNTID", 5L, "SITEID", 23L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 200L, "SITEID", 23L);
		listener.beforeDBEvent(new EntityEvent(EventType.UPDATE, update, site(null), site(22L)));
		assertEquals(1, mappings(200));
	}
}
