package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPAttachmentHandlerTest extends StoreTestSupport {

	private static final Criteria APPROVED = new Criteria(Column.getColumn("AaaUser", "STATUS"), "APPROVED", 0);

	private static MSPAttachmentHandler handler() throws Exception {
		return (MSPAttachmentHandler) Entity.getByName("attachment").getHandlerInstance();
	}

	private static APIRequest underParent(String parent, EntityOperation operation, JSONObject input) throws Exception {
		APIRequest request = new APIRequest("attachment", operation, 1L, null, input);
		request.navigationInfo = new NavigationInfo(Entity.getByName(parent), 7L);
		return request;
	}

	private static boolean mayViewHidden(APIRequest request) throws Exception {
		return handler().isAuthorized(request.authInfo, null, new EntityBeanObject("attachment", new JSONObject().put("visibility_status", false)), request);
	}

	private static int listed(APIRequest request) throws Exception {
		SelectQuery query = handler().getSelectQueryWithoutSelectColumns();
		handler().applyScopingRulesForSelectQuery(query, request);
		return DataAccess.get(query).size("SDeskAttachment");
	}

	private static Criteria attachedBy(long userId, EntityOperation operation) throws Exception {
		return handler().modifyCriteriaForReferEntityAllowedValues(APPROVED, Entity.getByName("orguser"), null, new Field("attached_by", "SDeskAttachment", "ATTACHEDBY"), new JSONObject().put("id", userId), null, underParent("account", operation, null));
	}

	@Test
	void hiddenAttachmentsOfAnAccountAreForTechniciansOnly() throws Exception {
		Store.insert("SDeskAttachment", "ATTACHMENTID", 1L, "VISIBILITY_STATUS", true);
		Store.insert("SDeskAttachment", "ATTACHMENTID", 2L, "VISIBILITY_STATUS", false);
		callAs(3);
		APIRequest requester = underParent("account", EntityOperation.GET, null);
		assertFalse(mayViewHidden(requester));
		assertEquals(1, listed(requester));
		assertEquals(2, listed(underParent("request", EntityOperation.GET, null)));
		Store.insert("AaaUser", "USER_ID", 4L, "ISTECHNICIAN", true);
		MDHThreadLocal.setUserId(4L);
		APIRequest technician = underParent("account", EntityOperation.GET, null);
		assertTrue(mayViewHidden(technician));
		assertEquals(2, listed(technician));
	}

	@Test
	void anEditUnderAnAccountCarriesTheAccountBean() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme");
		Store.insert("SDeskAttachment", "ATTACHMENTID", 1L, "VISIBILITY_STATUS", true);
		APIRequest request = underParent("account", EntityOperation.UPDATE, new JSONObject().put("attachment", new JSONObject().put("visibility_status", false)));
		DataObject attachDO = DataAccess.get("SDeskAttachment", null);
		handler().updateDOForEdit(request, attachDO);
		assertEquals("Acme", ((EntityBeanObject) request.getTransientValue("parentBean")).getString("org_name"));
		assertEquals(false, attachDO.getFirstRow("SDeskAttachment").get("VISIBILITY_STATUS"));
		APIRequest other = underParent("request", EntityOperation.UPDATE, new JSONObject());
		handler().updateDOForEdit(other, attachDO);
		assertNull(other.getTransientValue("parentBean"));
	}

	@Test
	void anUnapprovedUserMayBeAttachedByOnAddOnly() throws Exception {
		Store.insert("AaaUser", "USER_ID", 9L, "STATUS", "UNAPPROVED");
		Store.insert("AaaUser", "USER_ID", 10L, "STATUS", "APPROVED");
		assertEquals(9L, DataAccess.get("AaaUser", attachedBy(9, EntityOperation.ADD)).getFirstValue("AaaUser", "USER_ID"));
		assertSame(APPROVED, attachedBy(10, EntityOperation.ADD));
		assertSame(APPROVED, attachedBy(9, EntityOperation.UPDATE));
	}
}
