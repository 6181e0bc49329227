package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPReleaseTemplateHandlerTest extends StoreTestSupport {

	@BeforeEach
	void templates() throws Exception {
		Store.insert("ReleaseTemplate", "TEMPLATEID", 1L, "NAME", "Minor");
		Store.insert("ReleaseTemplate", "TEMPLATEID", 2L, "NAME", "Emergency");
		Store.insert("ReleaseTemplate", "TEMPLATEID", 3L, "NAME", "Major");
		Store.insert("ReleaseTemplateAccMapping", "TEMPLATEID", 2L, "ACCOUNTID", 7L);
		Store.insert("ReleaseTemplateAccMapping", "TEMPLATEID", 3L, "ACCOUNTID", 8L);
		Store.insert("TechnicianAccountMapping", "USERID", 2L, "ACCOUNTID", 7L);
	}

	private static MSPReleaseTemplateHandler handler() throws Exception {
		return (MSPReleaseTemplateHandler) Entity.getByName("release_template").getHandlerInstance();
	}

	private static APIRequest request(EntityOperation op, Long id, Object accounts) throws Exception {
		JSONObject template = new JSONObject().put("name", "Patch");
		if (accounts != null) {
			template.put("accounts", accounts);
		}
		return new APIRequest("release_template", op, id, null, new JSONObject().put("release_template", template));
	}

	private static JSONArray accounts(long... ids) {
		JSONArray arr = new JSONArray();
		for (long id : ids) {
			arr.put(new JSONObject().put("id", id));
		}
		return arr;
	}

	private static Set<Long> mappedAccounts(Object templateId) throws Exception {
		return ids(DataAccess.get("ReleaseTemplateAccMapping", new Criteria(Column.getColumn("ReleaseTemplateAccMapping", "TEMPLATEID"), templateId, 0)), "ReleaseTemplateAccMapping", "ACCOUNTID");
	}

	@Test
	void addAndEditKeepTheTemplatesAccounts() throws Exception {
		callAs(1, "SDAdmin");
		DataObject added = DataAccess.add(handler().convertToDO(request(EntityOperation.ADD, null, accounts(7, 8))));
		Object id = added.getFirstValue("ReleaseTemplate", "TEMPLATEID");
		assertEquals(Set.of(7L, 8L), mappedAccounts(id));
		DataObject stored = DataAccess.get("ReleaseTemplate", new Criteria(Column.getColumn("ReleaseTemplate", "TEMPLATEID"), id, 0));
		handler().updateDOForEdit(request(EntityOperation.UPDATE, (Long) id, accounts(8)), stored);
		DataAccess.update(stored);
		assertEquals(Set.of(8L), mappedAccounts(id));
		handler().updateDOForEdit(request(EntityOperation.UPDATE, (Long) id, accounts()), stored);
		DataAccess.update(stored);
		assertTrue(mappedAccounts(id).isEmpty());
	}

	private static Set<Long> listed(JSONObject listInfo) throws Exception {
		SelectQuery sq = handler().getSelectQueryWithoutSelectColumns();
		sq.setCriteria(handler().getSearchCriteria(new ListInfo(listInfo), sq));
		return ids(DataAccess.get(sq), "ReleaseTemplate", "TEMPLATEID");
	}

	@Test
	void theListShowsTheTemplatesOfTheListsAccountOrTheUsersAccounts() throws Exception {
		callAs(2);
		assertEquals(Set.of(1L, 2L), listed(new JSONObject()));
		callAs(1, "SDAdmin");
		assertEquals(Set.of(1L, 3L), listed(new JSONObject().put("account", new JSONObject().put("id", 8))));
		assertEquals("8", MSPThreadLocal.get().get("1"));
		MSPThreadLocal.set(null);
		callAs(3);
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> listed(new JSONObject().put("account", new JSONObject().put("id", 8)))).getStatusCode());
	}

	private static boolean authorized(APIRequest request, Long templateId) throws Exception {
		EntityBeanObject eob = templateId == null ? null : new EntityBeanObject("release_template", new JSONObject().put("id", templateId));
		return handler().isAuthorized(request.authInfo, new JSONArray(), eob, request);
	}

	@Test
	void onlyTemplatesAndAccountsOfTheUserAreAuthorized() throws Exception {
		callAs(2);
		assertTrue(authorized(request(EntityOperation.UPDATE, null, accounts(7)), 2L));
		assertFalse(authorized(request(EntityOperation.GET, null, null), 3L));
		assertFalse(authorized(request(EntityOperation.ADD, null, accounts(7, 8)), null));
		callAs(1, "SDAdmin");
		assertTrue(authorized(request(EntityOperation.UPDATE, null, accounts(8)), 3L));
	}

	@Test
	void theEntityDataIsEveryTemplateByName() throws Exception {
		APIRequest request = request(EntityOperation.GET, null, null);
		APIContext.setAPIRequest(request);
		List<String> names = new ArrayList<>();
		handler().getEntityDOForMSP().getRows("ReleaseTemplate").forEachRemaining(r -> names.add(((Row) r).getString("NAME")));
		assertEquals(List.of("Emergency", "Major", "Minor"), names);
		assertEquals(true, request.getTransientValue("FOR_CACHING"));
		APIContext.setAPIRequest(null);
	}
}
