/*
 * Adds CIs through the ci handler to check how the account, accounts and site are filled in,
 * either from a linked account or from a given site.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPCIValidatorTest extends StoreTestSupport {

	/**
	 * Runs a full ADD and returns the stored CI as the response gives it.
	 */
	private static JSONObject add(JSONObject ci) throws Exception {
		APIRequest request = new APIRequest("ci", EntityOperation.ADD, null, null, new JSONObject().put("ci", ci));
		request.entity.getHandlerInstance().handleAPICall(request);
		return (JSONObject) request.result.er.getData();
	}

	@Test
	void aCIOfAnAccountTakesItsDefaultSiteAndTheSitesAccount() throws Exception {
		// Account 7 has default site 30, and AccountSiteMapping ties site 31 to account 8 and site
		// 30 to account 7.
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme", "DEFAULTSITEID", 30L);
		Store.insert("AccountDefinition", "ORG_ID", 8L, "ORG_NAME", "Globex");
		rows("AccountSiteMapping", "ACCOUNTID", "SITEID", 8L, 31L, 7L, 30L);
		// The CI is linked to account 7 but names account 8. The linked account wins, giving
		// accounts 7, site 30 from its default, and account 7.
		JSONObject ci = add(new JSONObject().put("linked_instance", new JSONObject().put("module", "account").put("id", 7)).put("account", new JSONObject().put("id", 8)));
		assertEquals(7L, ci.getJSONObject("accounts").getLong("id"));
		assertEquals(30L, ci.getJSONObject("site").getLong("id"));
		assertEquals(7L, ci.getJSONObject("account").getLong("id"));
		// Given site 31 and account 7, the account is taken from the site's mapping, so it comes
		// back as 8.
		JSONObject other = add(new JSONObject().put("site", new JSONObject().put("id", 31)).put("account", new JSONObject().put("id", 7)));
		assertEquals(8L, other.getJSONObject("account").getLong("id"));
	}
}
