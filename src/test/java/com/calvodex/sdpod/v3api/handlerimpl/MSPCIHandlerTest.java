/*
 * Drives the CI handler through GET requests. Allowed values for the accounts field offer only
 * accounts linked as CIs. The account field is dropped from metainfo in the SYNC_RULE context but
 * kept in the form context.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPCIHandlerTest extends StoreTestSupport {

	/** The data of a CI request to the operation, with the URL parameters (name, value, ...). */
	private static Object serve(String operation, String... params) throws Exception {
		// Always a GET with no id and no input body, and the params go in as name and value pairs.
		APIRequest request = new APIRequest("ci", EntityOperation.GET, null, operation, null);
		for (int i = 0; i < params.length; i += 2) {
			request.inputData.getParams().put(params[i], new String[] { params[i + 1] });
		}
		request.entity.getHandlerInstance().handleAPICall(request);
		return request.result.er.getData();
	}

	@Test
	void onlyAccountsMadeIntoCIsAreOffered() throws Exception {
		for (long id = 7; id <= 9; id++) {
			Store.insert("AccountDefinition", "ORG_ID", id, "ORG_NAME", "account" + id);
		}
		Store.insert("CILinkedInstance", "CIID", 1L, "ENTITYNAME", "account", "INSTANCEID", 8L);
		// The link row with instance 9 names the asset entity, so account 9 is not offered. The
		// entity name must match, not just the instance id.
		Store.insert("CILinkedInstance", "CIID", 2L, "ENTITYNAME", "asset", "INSTANCEID", 9L);
		assertEquals("[8]", serve("allowed_values", "field", "accounts", "refer_entity", "account").toString());
	}

	@Test
	void theAccountFieldIsLeftOutOfTheSyncRuleMetaInfo() throws Exception {
		assertNull(((JSONObject) serve("metainfo", "context", "SYNC_RULE")).query("/metainfo/fields/account"));
		assertNotNull(((JSONObject) serve("metainfo", "context", "form")).query("/metainfo/fields/account"));
	}
}
