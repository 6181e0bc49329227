package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.test.StoreTestSupport;

class MSPCIHandlerTest extends StoreTestSupport {

	private static CIHandler handler() throws Exception {
		return (CIHandler) Entity.getByName("ci").getHandlerInstance();
	}

	@Test
	void accountsAlreadyMadeIntoCIsAreNotOffered() throws Exception {
		for (long id = 7; id <= 9; id++) {
			Store.insert("AccountDefinition", "ORG_ID", id, "ORG_NAME", "account" + id);
		}
		Store.insert("CILinkedInstance", "CIID", 1L, "ENTITYNAME", "account", "INSTANCEID", 8L);
		Store.insert("CILinkedInstance", "CIID", 2L, "ENTITYNAME", "asset", "INSTANCEID", 9L);
		Criteria crit = handler().modifyCriteriaForReferEntityAllowedValues(null, Entity.getByName("account"), null, new Field("accounts", "CI", "ACCOUNTS"), null, null, new ArrayList<>(), null);
		List<Long> ids = new ArrayList<>();
		DataAccess.get("AccountDefinition", crit).getRows("AccountDefinition").forEachRemaining(r -> ids.add(((Row) r).getLong("ORG_ID")));
		assertEquals(List.of(7L, 9L), ids);
	}

	@Test
	void theAccountFieldIsLeftOutOfTheSyncRuleMetaInfo() throws Exception {
		APIRequest request = new APIRequest("ci", EntityOperation.GET, null, null, null);
		request.inputData.setParams(Map.of("context", new String[] { "SYNC_RULE" }));
		assertFalse(handler().getMetaDataFor(request).getJSONObject("metainfo").getJSONObject("fields").has("account"));
		request.inputData.setParams(Map.of("context", new String[] { "form" }));
		assertTrue(handler().getMetaDataFor(request).getJSONObject("metainfo").getJSONObject("fields").has("account"));
	}
}
