/*
 * Checks two CMDB permission rules: which entity ids may be marked as CI, and when an account
 * linked to a CI may be viewed. The BeforeEach maps entity ids 10, 20 and 30 to asset, account and
 * request. Throughout, 20 is therefore the account entity, 10 the asset entity and 30 the request
 * entity.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPCMDBApiUtilTest extends StoreTestSupport {

	@BeforeEach
	void entities() throws Exception {
		rows("EntityDefinition", "ENTITY_ID", "API_NAME", 10L, "asset", 20L, "account", 30L, "request");
	}

	@Test
	void accountModuleForAdminsDataSyncBySystemUserAndSkippedValidation() throws Exception {
		CMDBApiUtil util = CMDBApiUtil.getInstance();
		Long admin = callAs(1, "SDAdmin");
		// An admin may mark assets and accounts. A technician adding a CI gets only assets, and
		// still only assets when the request comes from data sync.
		assertEquals(List.of(10L, 20L), util.getAllowedEntityForMarkAsCI(admin, null));
		Long tech = callAs(2, "SDTechnician");
		APIRequest req = new APIRequest("ci", EntityOperation.ADD, null, null, null);
		assertEquals(List.of(10L), util.getAllowedEntityForMarkAsCI(tech, req));
		req.requestPolicy.fromDataSync = true;
		assertEquals(List.of(10L), util.getAllowedEntityForMarkAsCI(tech, req));
		// User 99, who was never set up with callAs, gets both entities under data sync. Skipping
		// basic validation also gives the technician both.
		assertEquals(List.of(10L, 20L), util.getAllowedEntityForMarkAsCI(99L, req));
		req.requestPolicy.fromDataSync = false;
		req.requestPolicy.skipBasicValidation = true;
		assertEquals(List.of(10L, 20L), util.getAllowedEntityForMarkAsCI(tech, req));
	}

	@Test
	void aLinkedAccountNeedsViewAccountsAndAccessToThatAccount() throws Exception {
		CMDBApiUtil util = CMDBApiUtil.getInstance();
		callAs(2, "ViewAccounts");
		Store.insert("TechnicianAccountMapping", "USERID", 2L, "ACCOUNTID", 5L);
		// With ViewAccounts and a mapping to account 5, account 5 is visible and account 6 is not.
		// For entity 30 the account check does not apply. User 4 has no role and is refused even
		// with a mapping.
		assertTrue(util.canViewAssociatedInstance(new JSONObject().put("id", 5), 20L));
		assertFalse(util.canViewAssociatedInstance(new JSONObject().put("id", 6), 20L));
		assertTrue(util.canViewAssociatedInstance(new JSONObject().put("id", 6), 30L));
		callAs(4);
		Store.insert("TechnicianAccountMapping", "USERID", 4L, "ACCOUNTID", 5L);
		assertFalse(util.canViewAssociatedInstance(new JSONObject().put("id", 5), 20L));
	}
}
