/*
 * Tests the account_advisory handler reached under an account. It covers which advisories each
 * kind of user may see, how history is served to requesters, and that deletes are blocked for
 * inactive accounts. IS_REQUESTERS_ADVISORY_ENABLED is a static flag, so every test that turns it
 * on resets it in finally to keep later tests unaffected.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.json.*;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.test.StoreTestSupport;

class AccountAdvisoryHandlerTest extends StoreTestSupport {
	private static AccountAdvisoryHandler handler() throws Exception {
		return (AccountAdvisoryHandler) Entity.getByName("account_advisory").getHandlerInstance();
	}

	/**
	 * A GET for one advisory, or for all when id is null, under the given account as navigation.
	 */
	private static APIRequest request(Long id, long accountId) throws Exception {
		APIRequest request = new APIRequest("account_advisory", EntityOperation.GET, id, null, null);
		request.navigationInfo = new NavigationInfo(Entity.getByName("account"), accountId);
		return request;
	}

	private static JSONArray served(APIRequest request) throws Exception {
		handler().handleAPICall(request);
		return (JSONArray) request.result.er.getData();
	}

	/**
	 * The ids listed for account 5, kept in a TreeSet so comparisons ignore response order.
	 */
	private static Set<Long> listed() throws Exception {
		Set<Long> ids = new TreeSet<>();
		served(request(null, 5)).forEach(a -> ids.add(((JSONObject) a).getLong("id")));
		return ids;
	}

	@Test
	void advisoriesAreScopedToWhatTheUserMaySee() throws Exception {
		// Advisory 1 is enabled and technician-only, 2 is disabled and shown to requesters, and 3
		// belongs to account 6.
		Store.insert("AccountAdvisory", "ADVISORYID", 1L, "ACCOUNTID", 5L, "ISENABLED", true, "SHOWTOREQUESTER", false);
		Store.insert("AccountAdvisory", "ADVISORYID", 2L, "ACCOUNTID", 5L, "ISENABLED", false, "SHOWTOREQUESTER", true);
		Store.insert("AccountAdvisory", "ADVISORYID", 3L, "ACCOUNTID", 6L, "ISENABLED", true, "SHOWTOREQUESTER", true);
		Store.insert("AaaUser", "USER_ID", 1L, "ISTECHNICIAN", true);
		Store.insert("TechnicianAccountMapping", "USERID", 1L, "ACCOUNTID", 5L);
		// User 1 is a technician mapped to account 5 with no extra role: disabled advisory 2 is
		// not found by id, and the list holds only 1.
		MDHThreadLocal.setUserId(1L);
		assertNull(handler().getEntity(request(2L, 5)));
		assertEquals(Set.of(1L), listed());
		// With ViewAccounts, the disabled advisory is visible both by id and in the list.
		Store.insert("UserRoles", "USER_ID", 1L, "ROLE_NAME", "ViewAccounts");
		assertNotNull(handler().getEntity(request(2L, 5)));
		assertEquals(Set.of(1L, 2L), listed());
		// The input gives no account, so accountid 5 in the result comes from the navigation.
		APIRequest add = new APIRequest("account_advisory", EntityOperation.ADD, null, null, new JSONObject("{account_advisory:{show_to_requester:false}}"));
		add.navigationInfo = new NavigationInfo(Entity.getByName("account"), 5L);
		handler().handleAPICall(add);
		JSONObject added = (JSONObject) add.result.er.getData();
		assertEquals(List.of(5L, false), List.of(added.get("accountid"), added.get("show_to_requester")));
		// User 3 has no role and no mapping to account 5, so listing gives 4002. Once mapped as
		// its requester with the feature on, only advisory 2, the one shown to requesters, is
		// listed even though it is disabled.
		callAs(3);
		assertEquals(4002, assertThrows(SDPAPIException.class, AccountAdvisoryHandlerTest::listed).getStatusCode());
		Store.insert("RequesterAccountMapping", "USERID", 3L, "ACCOUNTID", 5L);
		FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED = true;
		try {
			assertEquals(Set.of(2L), listed());
		} finally {
			FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED = false;
		}
	}

	@Test
	void requestersNeedTheFeatureAndTheirOwnAccount() throws Exception {
		callAs(3);
		Store.insert("RequesterAccountMapping", "USERID", 3L, "ACCOUNTID", 5L);
		// Two edit entries for the same advisory, one for each spelling of the show-to-requester
		// field.
		for (String field : new String[] { "show_to_requester", "SHOWTOREQUESTER" }) {
			Store.insert("EntityHistory", "ENTITYNAME", "account_advisory", "ENTITYID", 1L, "OPERATION", "edit", "FIELDNAME", field);
		}
		APIRequest history = request(1L, 5);
		// Setting _history as the convenience operation makes this GET serve the advisory's
		// history.
		history.convenienceOperationName = "_history";
		// The requester is refused while the feature is off. With it on, they pass only under
		// their own account 5.
		assertFalse(handler().isAuthorized(null, null, null, request(1L, 5)));
		FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED = true;
		try {
			assertTrue(handler().isAuthorized(null, null, null, request(1L, 5)));
			assertFalse(handler().isAuthorized(null, null, null, request(1L, 6)));
			// Both history entries come back with the feature on. With it off, the same request
			// gives an empty list and no exception.
			assertEquals(2, served(history).length());
		} finally {
			FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED = false;
		}
		assertTrue(served(history).isEmpty());
	}

	@Test
	void advisoriesOfInactiveAccountsAreNotDeleted() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 5L, "INACTIVE", true);
		Store.insert("AccountAdvisory", "ADVISORYID", 1L, "ACCOUNTID", 5L);
		Store.insert("AccountAdvisory", "ADVISORYID", 2L, "ACCOUNTID", 6L, "ISENABLED", true);
		// Account 5 is inactive, so deleting its advisory gives 4007. Advisory 2 of account 6 is
		// deleted, leaving only 1.
		assertEquals(4007, assertThrows(SDPAPIException.class, () -> handler().handleDelete(DataAccess.get("AccountAdvisory", null), request(1L, 5), null)).getStatusCode());
		handler().handleDelete(DataAccess.get(handler().getSelectQueryForEntityGet(2L)), request(2L, 6), null);
		assertEquals(Set.of(1L), ids(DataAccess.get("AccountAdvisory", null), "AccountAdvisory", "ADVISORYID"));
	}
}
