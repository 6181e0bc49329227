/*
 * Checks two site behaviours. First, a site transformed while the thread's account is 0 gets its
 * account's name appended. Second, a blank or missing created time is stored as zero. shownName
 * puts the account id under key "1" of the MSPThreadLocal map and transforms site 20 named HQ. The
 * first test registers a client GET for site 20 in APIContext, and the AfterEach clears it.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPSiteEntityTransformerTest extends StoreTestSupport {

	@AfterEach
	void clearRequest() {
		APIContext.setAPIRequest(null);
	}

	private static String shownName(String account) throws Exception {
		// A new map is set on every call, so each call replaces the account value left by the
		// previous one.
		MSPThreadLocal.set(new HashMap<>(Map.of("1", account)));
		EntityBeanObject bean = new EntityBeanObject("site", new JSONObject().put("id", 20L).put("name", "HQ"));
		Entity.getByName("site").getTransformerInstance().transformEntityJSON(bean, null, null, null);
		return bean.getString("name");
	}

	@Test
	void aSiteSeenAcrossAllAccountsCarriesItsAccountName() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "Acme");
		Store.insert("AccountSiteMapping", "ACCOUNTID", 5L, "SITEID", 20L);
		APIRequest request = new APIRequest("site", EntityOperation.GET, 20L, null, null);
		request.requestPolicy.fromClient = true;
		APIContext.setAPIRequest(request);
		// Under account "0" the name becomes HQ (Acme), with Acme found through site 20's
		// AccountSiteMapping. Under account 5 the name stays plain. Setting the transient
		// appendAccNameToSite to "false" turns the suffix off even under account 0.
		assertEquals("HQ (Acme)", shownName("0"));
		assertEquals("HQ", shownName("5"));
		request.setTransientValue("appendAccNameToSite", "false");
		assertEquals("HQ", shownName("0"));
	}

	private static Object createdTimeStored(String site) throws Exception {
		// Each add carries own-mode technicians settings, and the stored created_time is read back
		// from the response data.
		APIRequest request = new APIRequest("site", EntityOperation.ADD, null, null, new JSONObject().put("site", new JSONObject(site).put("settings", new JSONObject("{technicians:{mode:'own'}}"))));
		request.entity.getHandlerInstance().handleAPICall(request);
		return ((JSONObject) request.result.er.getData()).get("created_time");
	}

	@Test
	void aBlankCreatedTimeIsStoredAsZero() throws Exception {
		callAs(1, "SDAdmin");
		// A blank string and a missing value both give 0. The string "12" gives 12 as a long.
		assertEquals(0L, createdTimeStored("{name:'East',created_time:' '}"));
		assertEquals(0L, createdTimeStored("{name:'West'}"));
		assertEquals(12L, createdTimeStored("{name:'North',created_time:'12'}"));
	}
}
