package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPCIValidatorTest extends StoreTestSupport {

	@Test
	void aCIOfAnAccountTakesItsDefaultSiteAndTheSitesAccount() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme", "DEFAULTSITEID", 30L);
		Store.insert("AccountDefinition", "ORG_ID", 8L, "ORG_NAME", "Globex");
		rows("AccountSiteMapping", "ACCOUNTID", "SITEID", 8L, 31L, 7L, 30L);
		EntityBeanObject ci = new EntityBeanObject("ci", new JSONObject().put("linked_instance", new JSONObject().put("module", "account").put("id", 7)).put("account", new JSONObject().put("id", 8)));
		Entity.getByName("ci").getValidatorInstance().validateAndPreProcess(null, ci);
		assertEquals(7L, ci.getJSONObject("accounts").getLong("id"));
		assertEquals(30L, ci.getJSONObject("site").getLong("id"));
		assertEquals(7L, ci.getJSONObject("account").getLong("id"));
		EntityBeanObject other = new EntityBeanObject("ci", new JSONObject().put("site", new JSONObject().put("id", 31)).put("account", new JSONObject().put("id", 7)));
		Entity.getByName("ci").getValidatorInstance().validateAndPreProcess(null, other);
		assertEquals("Globex", other.getJSONObject("account").getString("name"));
	}
}
