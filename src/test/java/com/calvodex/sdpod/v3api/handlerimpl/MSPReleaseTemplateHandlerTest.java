/*
 * Covers release templates tied to accounts through ReleaseTemplateAccMapping. Add and edit
 * rewrite a template's mapping, and listing is scoped to the list's account or to the user's
 * accounts. Authorization checks both the template and the requested accounts. getEntityDOForMSP
 * returns every template by name. Template 1 has no account, 2 belongs to 7 and 3 to 8, and
 * technician 2 is in account 7.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.json.*;
import org.junit.jupiter.api.*;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPReleaseTemplateHandlerTest extends StoreTestSupport {

	@BeforeEach
	void templates() throws Exception {
		for (Object[] t : new Object[][] { { 1L, "Minor" }, { 2L, "Emergency" }, { 3L, "Major" } }) {
			Store.insert("ReleaseTemplate", "TEMPLATEID", t[0], "NAME", t[1]);
		}
		rows("ReleaseTemplateAccMapping", "TEMPLATEID", "ACCOUNTID", 2L, 7L, 3L, 8L);
		Store.insert("TechnicianAccountMapping", "USERID", 2L, "ACCOUNTID", 7L);
	}

	private static MSPReleaseTemplateHandler handler() throws Exception {
		return (MSPReleaseTemplateHandler) Entity.getByName("release_template").getHandlerInstance();
	}

	/**
	 * Builds a request named "Patch" whose accounts array holds one {id} object per given account.
	 */
	private static APIRequest request(EntityOperation op, Long id, long... accounts) throws Exception {
		JSONArray array = new JSONArray();
		for (long account : accounts) {
			array.put(new JSONObject().put("id", account));
		}
		return new APIRequest("release_template", op, id, null, new JSONObject().put("release_template", new JSONObject().put("name", "Patch").put("accounts", array)));
	}

	private static Object served(APIRequest request) throws Exception {
		handler().handleAPICall(request);
		return request.result.er.getData();
	}

	private static Set<Long> mappedAccounts(Object templateId) throws Exception {
		return ids(DataAccess.get("ReleaseTemplateAccMapping", new Criteria(Column.getColumn("ReleaseTemplateAccMapping", "TEMPLATEID"), templateId, 0)), "ReleaseTemplateAccMapping", "ACCOUNTID");
	}

	private static Set<Long> listed(JSONObject listInfo) throws Exception {
		Set<Long> ids = new TreeSet<>();
		((JSONArray) served(new APIRequest("release_template", EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo)))).forEach(t -> ids.add(((JSONObject) t).getLong("id")));
		return ids;
	}

	/**
	 * Calls isAuthorized with an empty array and a bean that holds only the template id, which is
	 * null for a new template.
	 */
	private static boolean authorized(APIRequest request, Long templateId) throws Exception {
		return handler().isAuthorized(request.authInfo, new JSONArray(), new EntityBeanObject("release_template", new JSONObject().put("id", templateId)), request);
	}

	@Test
	void addAndEditKeepTheTemplatesAccounts() throws Exception {
		callAs(1, "SDAdmin");
		Long id = ((JSONObject) served(request(EntityOperation.ADD, null, 7, 8))).getLong("id");
		assertEquals(Set.of(7L, 8L), mappedAccounts(id));
		// Editing with only 8 drops the mapping to 7, so the list replaces the mapping rather than
		// adding to it.
		served(request(EntityOperation.UPDATE, id, 8));
		assertEquals(Set.of(8L), mappedAccounts(id));
	}

	@Test
	void theListShowsTheTemplatesOfTheListsAccountOrTheUsersAccounts() throws Exception {
		callAs(2);
		// User 2 sees template 1, which has no account, and template 2 of account 7.
		assertEquals(Set.of(1L, 2L), listed(new JSONObject()));
		callAs(1, "SDAdmin");
		JSONObject ofAccount8 = new JSONObject().put("account", new JSONObject().put("id", 8));
		// Even with account 8 named, the admin's list includes template 1, which has no account.
		assertEquals(Set.of(1L, 3L), listed(ofAccount8));
		assertEquals(Set.of(1L, 2L, 3L), listed(new JSONObject()));
		callAs(3);
		// User 3 has no accounts, and asking for account 8 fails with 4001.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> listed(ofAccount8)).getStatusCode());
	}

	@Test
	void onlyTemplatesAndAccountsOfTheUserAreAuthorized() throws Exception {
		callAs(2);
		// User 2 may edit template 2 with account 7. Reading template 3 is refused because it
		// belongs to account 8, and an ADD naming account 8 is refused as well.
		assertTrue(authorized(request(EntityOperation.UPDATE, null, 7), 2L));
		assertFalse(authorized(request(EntityOperation.GET, null), 3L));
		assertFalse(authorized(request(EntityOperation.ADD, null, 7, 8), null));
		callAs(1, "SDAdmin");
		assertTrue(authorized(request(EntityOperation.UPDATE, null, 8), 3L));
	}

	@Test
	void theEntityDataIsEveryTemplateByName() throws Exception {
		APIRequest request = request(EntityOperation.GET, null);
		// The request is set in APIContext before the call and cleared at the end.
		APIContext.setAPIRequest(request);
		List<String> names = new ArrayList<>();
		handler().getEntityDOForMSP().getRows("ReleaseTemplate").forEachRemaining(r -> names.add(((Row) r).getString("NAME")));
		// The rows come back sorted by name, and the request is marked FOR_CACHING.
		assertEquals(List.of("Emergency", "Major", "Minor"), names);
		assertEquals(true, request.getTransientValue("FOR_CACHING"));
		APIContext.setAPIRequest(null);
	}
}
