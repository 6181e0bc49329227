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
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.test.StoreTestSupport;

class MSPSiteEntityTransformerTest extends StoreTestSupport {

	@AfterEach
	void clearRequest() {
		APIContext.setAPIRequest(null);
	}

	private static String shownName(String account) throws Exception {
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
		assertEquals("HQ (Acme)", shownName("0"));
		assertEquals("HQ", shownName("5"));
		request.setTransientValue("appendAccNameToSite", "false");
		assertEquals("HQ", shownName("0"));
	}

	@Test
	void aBlankCreatedTimeIsStoredAsZero() throws Exception {
		DefaultEntityTransformer transformer = Entity.getByName("site").getTransformerInstance();
		assertEquals("0", transformer.getValueToStore(new Field("created_time", null, null), " "));
		assertEquals("0", transformer.getValueToStore(new Field("created_time", null, null), JSONObject.NULL));
		assertEquals("12", transformer.getValueToStore(new Field("created_time", null, null), "12"));
		assertEquals(" ", transformer.getValueToStore(new Field("description", null, null), " "));
	}
}
