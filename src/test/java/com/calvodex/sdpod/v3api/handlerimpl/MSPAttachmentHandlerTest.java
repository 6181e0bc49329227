package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPAttachmentHandlerTest extends StoreTestSupport {

	private static APIRequest underParent(String parent, EntityOperation operation, JSONObject input) throws Exception {
		APIRequest request = new APIRequest("attachment", operation, 1L, null, input);
		request.navigationInfo = new NavigationInfo(Entity.getByName(parent), 7L);
		return request;
	}

	private static boolean mayView(APIRequest request, boolean visible) throws Exception {
		return request.entity.getHandlerInstance().isAuthorized(request.authInfo, null, new EntityBeanObject("attachment", new JSONObject().put("visibility_status", visible)), request);
	}

	private static int listed(APIRequest request) throws Exception {
		DefaultEntityHandler handler = request.entity.getHandlerInstance();
		SelectQuery query = handler.getSelectQueryWithoutSelectColumns();
		handler.applyScopingRulesForSelectQuery(query, request);
		return DataAccess.get(query).size("SDeskAttachment");
	}

	@Test
	void hiddenAttachmentsOfAnAccountAreForTechniciansOnly() throws Exception {
		Store.insert("SDeskAttachment", "ATTACHMENTID", 1L, "VISIBILITY_STATUS", true);
		Store.insert("SDeskAttachment", "ATTACHMENTID", 2L, "VISIBILITY_STATUS", false);
		callAs(3);
		APIRequest requester = underParent("account", EntityOperation.GET, null);
		assertFalse(mayView(requester, false));
		assertTrue(mayView(requester, true));
		assertEquals(1, listed(requester));
		assertEquals(2, listed(underParent("request", EntityOperation.GET, null)));

		Store.insert("AaaUser", "USER_ID", 4L, "ISTECHNICIAN", true);
		MDHThreadLocal.setUserId(4L);
		APIRequest technician = underParent("account", EntityOperation.GET, null);
		assertTrue(mayView(technician, false));
		assertEquals(2, listed(technician));
	}

	@Test
	void anEditUnderAnAccountCarriesTheAccountBean() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme");
		Store.insert("SDeskAttachment", "ATTACHMENTID", 1L, "VISIBILITY_STATUS", true);
		APIRequest request = underParent("account", EntityOperation.UPDATE, new JSONObject().put("attachment", new JSONObject().put("visibility_status", false)));
		DataObject attachDO = DataAccess.get("SDeskAttachment", null);
		((MSPAttachmentHandler) request.entity.getHandlerInstance()).updateDOForEdit(request, attachDO);
		assertEquals("Acme", ((EntityBeanObject) request.getTransientValue("parentBean")).getString("org_name"));
		assertEquals(false, attachDO.getFirstRow("SDeskAttachment").get("VISIBILITY_STATUS"));

		APIRequest other = underParent("request", EntityOperation.UPDATE, new JSONObject());
		((MSPAttachmentHandler) other.entity.getHandlerInstance()).updateDOForEdit(other, attachDO);
		assertNull(other.getTransientValue("parentBean"));
	}

	@Test
	void anUnapprovedUserMayBeAttachedByOnAddOnly() throws Exception {
		Store.insert("AaaUser", "USER_ID", 9L, "STATUS", "UNAPPROVED");
		Store.insert("AaaUser", "USER_ID", 10L, "STATUS", "APPROVED");
		Criteria approved = new Criteria(Column.getColumn("AaaUser", "STATUS"), "APPROVED", 0);
		Field attachedBy = new Field("attached_by", "SDeskAttachment", "ATTACHEDBY");
		APIRequest add = underParent("account", EntityOperation.ADD, null);
		MSPAttachmentHandler handler = (MSPAttachmentHandler) add.entity.getHandlerInstance();
		Criteria crit = handler.modifyCriteriaForReferEntityAllowedValues(approved, Entity.getByName("orguser"), null, attachedBy, new JSONObject().put("id", 9L), null, add);
		assertEquals(9L, DataAccess.get("AaaUser", crit).getFirstValue("AaaUser", "USER_ID"));
		assertSame(approved, handler.modifyCriteriaForReferEntityAllowedValues(approved, Entity.getByName("orguser"), null, attachedBy, new JSONObject().put("id", 10L), null, add));
		assertSame(approved, handler.modifyCriteriaForReferEntityAllowedValues(approved, Entity.getByName("orguser"), null, attachedBy, new JSONObject().put("id", 9L), null, underParent("account", EntityOperation.UPDATE, null)));
	}
}
