/*
 * Checks that the asset transformer fills department.account from the department's site. A live
 * site is looked up through AccountSiteMapping and a deleted site through
 * DeletedSiteAccountMapping; a site in neither table gets no account. departmentOut builds an
 * asset whose department names only a site id, transforms it and returns the department.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPAssetTransformerTest extends StoreTestSupport {

	private static JSONObject departmentOut(long siteId) throws Exception {
		EntityBeanObject asset = new EntityBeanObject("asset", new JSONObject().put("department", new JSONObject().put("site", new JSONObject().put("id", siteId))));
		Entity.getByName("asset").getTransformerInstance().transformEntityJSON(asset, null, null, null);
		return asset.getJSONObject("department");
	}

	@Test
	void theDepartmentGetsTheAccountOfItsSiteOrDeletedSite() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme");
		Store.insert("AccountSiteMapping", "ACCOUNTID", 7L, "SITEID", 30L);
		Store.insert("DeletedSiteAccountMapping", "ACCOUNTID", 7L, "SITEID", 31L);
		// Site 30 maps live and gets its name from AccountDefinition. Site 31 maps through the
		// deleted table to id 7. Site 32 is in neither table, so the department gets no account
		// key.
		assertEquals("Acme", departmentOut(30).getJSONObject("account").getString("name"));
		assertEquals(7L, departmentOut(31).getJSONObject("account").getLong("id"));
		assertFalse(departmentOut(32).has("account"));
	}
}
